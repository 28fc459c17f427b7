/*
 * Requests rest-day work records by POSTing a JSON filter to workon_restday/read/, then converts
 * the returned "records" array into WorkOnRestday objects. onPreExecute checks connectivity first,
 * and doInBackground runs a synchronous POST whose response handler feeds setFields. Any failure
 * sets errorCode and error, then calls cancel(true), which makes the framework call onCancelled
 * rather than onPostExecute. The listener therefore gets onFailure with the code and message, or
 * onSuccess with the complete list, never both.
 */
package com.drarovik.timekeeperusls.httpRequests;

import android.content.Context;
import android.os.AsyncTask;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.drarovik.timekeeperusls.Interfaces.AsyncResponseListener;
import com.drarovik.timekeeperusls.Models.WorkOnRestday;
import com.drarovik.timekeeperusls.Utils.DateStringToDate;
import com.drarovik.timekeeperusls.Utils.HttpProvider;
import com.drarovik.timekeeperusls.Utils.Utility;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadWorkOnRestDayRequestsAsyncTask extends AsyncTask<Void, Void, Void> {

    private ArrayList<WorkOnRestday> workOnRestDayArrayList;

    private AsyncResponseListener asyncResponseListener;
    /**
     * Weakly held, so the task does not prevent the context from being collected. get() may then
     * return null.
     */
    private WeakReference<Context> contextWeakReference;
    private String error;
    /**
     * Reported when an exception, rather than a network or HTTP condition, cancels the task.
     */
    private int errorCode = 1;
    private JSONObject jsonObject;

    public DownloadWorkOnRestDayRequestsAsyncTask(Context context, AsyncResponseListener asyncResponseListener, JSONObject jsonObject){
        workOnRestDayArrayList = new ArrayList<>();
        this.asyncResponseListener = asyncResponseListener;
        this.contextWeakReference = new WeakReference<Context>(context);
        this.jsonObject = jsonObject;
    }

    @Override
    protected void onPreExecute() {
        try {
            if (!Utility.haveNetworkConnection(contextWeakReference.get())){
                errorCode = 2;
                // Cancelling before execution skips doInBackground, and onCancelled reports code 2
                // with a null message.
                cancel(true);
            }
        } catch (Exception e) {
            error = "Error onPreExecute: \n" + e.toString();
            cancel(true);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            Context context = contextWeakReference.get();

            AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject response = new JSONObject(new String(responseBody));
                        // A "records" value that is missing or is not an array throws here and
                        // ends as a code 1 failure.
                        JSONArray records = (JSONArray) response.get("records");
                        setFields(records);
                    } catch (Exception e){
                        error = "Error asyncHttpResponseHandler onSuccess: \n" + e.toString();
                        cancel(true);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        // Status 0 means no HTTP status was received, so code 3 is set and the
                        // message stays null.
                        if (statusCode == 0){
                            errorCode = 3;
                        } else {
                            errorCode = 4;
                            // A null response body throws here, and the catch swaps in its own
                            // message while errorCode stays 4.
                            DownloadWorkOnRestDayRequestsAsyncTask.this.error = new String(responseBody);
                        }
                    } catch (Exception e){
                        DownloadWorkOnRestDayRequestsAsyncTask.this.error = "Error asyncHttpResponseHandler onFailure: \n" + e.toString();
                    }
                    cancel(true);
                }
            };
            HttpProvider.postSync(context, "workon_restday/read/", new StringEntity(jsonObject.toString()), true, asyncHttpResponseHandler);
        } catch (Exception e) {
            error = "Error doInBackground: \n" + e.toString();
            cancel(true);
        }
        return null;
    }

    /**
     * Records are appended in array order, and the first exception cancels the task. For example,
     * if the third of five records lacks "hours", two items are built but never delivered.
     */
    private void setFields(JSONArray workOnRestDayJSONArray){
        try {
            for (int i = 0; i < workOnRestDayJSONArray.length(); i++) {
                JSONObject workOnRestDayJSON = workOnRestDayJSONArray.getJSONObject(i);

                WorkOnRestday workOnRestday = new WorkOnRestday();
                workOnRestday.setId(workOnRestDayJSON.getInt("id"));
                workOnRestday.setEmployeeId(workOnRestDayJSON.getJSONObject("employee").getInt("id"));
                workOnRestday.setEmployeeName(workOnRestDayJSON.getJSONObject("employee").getString("fullname"));
                workOnRestday.setHours(workOnRestDayJSON.getDouble("hours"));
                workOnRestday.setReason(workOnRestDayJSON.getString("reason"));
                // Missing and JSON-null remarks both become an empty string, since isNull returns
                // true in either case.
                workOnRestday.setRemarks(workOnRestDayJSON.isNull("remarks") ? "" : workOnRestDayJSON.getString("remarks"));
                workOnRestday.setDate(DateStringToDate.dbFormat(workOnRestDayJSON.getString("date")));
                workOnRestday.setRequestedDate(DateStringToDate.dateTimeDbFormat(workOnRestDayJSON.getString("requested_date")));

                workOnRestDayArrayList.add(workOnRestday);
            }
        } catch (Exception e) {
            error = "Error setting fields: \n" + e.toString();
            cancel(true);
        }
    }

    @Override
    protected void onCancelled() {
        // The message may be null for codes 2 and 3, because those paths do not assign it.
        asyncResponseListener.onFailure(errorCode, error);
    }

    @Override
    protected void onPostExecute(Void avoid){
        // Runs only when the task was not cancelled, so the list holds every record in the
        // response. That list is empty when "records" was an empty array.
        asyncResponseListener.onSuccess(workOnRestDayArrayList);
    }
}
