/*
 * Posts a JSON filter to the undertime_requests/read/ endpoint and turns the response's "records"
 * array into Undertime objects, then hands them to the listener. onPreExecute checks connectivity,
 * and doInBackground performs a synchronous POST whose handler parses the body through setFields.
 * Every failure path records an errorCode and message, then calls cancel(true). The AsyncTask
 * framework then calls onCancelled instead of onPostExecute, so the listener receives exactly one
 * of onFailure or onSuccess. Error codes are 1 for a parse or other exception (the default), 2 for
 * no network, 3 for no HTTP status, and 4 for an HTTP error carrying a body.
 */
package com.drarovik.timekeeperusls.httpRequests;

import android.content.Context;
import android.os.AsyncTask;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.drarovik.timekeeperusls.Interfaces.AsyncResponseListener;
import com.drarovik.timekeeperusls.Models.Undertime;
import com.drarovik.timekeeperusls.Utils.DateStringToDate;
import com.drarovik.timekeeperusls.Utils.HttpProvider;
import com.drarovik.timekeeperusls.Utils.Utility;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadUnderTimeRequestsAsyncTask extends AsyncTask<Void, Void, Void> {

    private ArrayList<Undertime> underTimeArrayList;

    private AsyncResponseListener asyncResponseListener;
    /**
     * The context is held weakly so the task does not keep it reachable. get() can return null
     * once the context has been collected.
     */
    private WeakReference<Context> contextWeakReference;
    private String error;
    /**
     * Starts at 1, so any failure that does not set a code is reported as 1.
     */
    private int errorCode = 1;
    private JSONObject jsonObject;

    public DownloadUnderTimeRequestsAsyncTask(Context context, AsyncResponseListener asyncResponseListener, JSONObject jsonObject){
        underTimeArrayList = new ArrayList<>();
        this.asyncResponseListener = asyncResponseListener;
        this.contextWeakReference = new WeakReference<Context>(context);
        this.jsonObject = jsonObject;
    }

    @Override
    protected void onPreExecute() {
        try {
            if (!Utility.haveNetworkConnection(contextWeakReference.get())){
                errorCode = 2;
                // Cancelling here means doInBackground does not run, and onCancelled reports code
                // 2. The error message stays null in this case.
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
                        // If "records" is missing or is not an array, get() or the cast throws.
                        // The catch below then reports code 1 with the exception text.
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
                        if (statusCode == 0){
                            errorCode = 3;
                        } else {
                            errorCode = 4;
                            // If the body is null, new String throws. The catch then replaces the
                            // message, but errorCode stays 4. For example, a 500 response with no
                            // body yields code 4 and the text "Error asyncHttpResponseHandler
                            // onFailure: ...".
                            DownloadUnderTimeRequestsAsyncTask.this.error = new String(responseBody);
                        }
                    } catch (Exception e){
                        DownloadUnderTimeRequestsAsyncTask.this.error = "Error asyncHttpResponseHandler onFailure: \n" + e.toString();
                    }
                    cancel(true);
                }
            };
            HttpProvider.postSync(context, "undertime_requests/read/", new StringEntity(jsonObject.toString()), true, asyncHttpResponseHandler);
        } catch (Exception e) {
            error = "Error doInBackground: \n" + e.toString();
            cancel(true);
        }
        return null;
    }

    /**
     * The first malformed record stops the loop and cancels the task, so records already parsed
     * are never delivered. An empty array leaves the list empty, and onSuccess then receives an
     * empty list.
     */
    private void setFields(JSONArray underTimeJSONArray){
        try {
            for (int i = 0; i < underTimeJSONArray.length(); i++) {
                JSONObject underTimeJSON = underTimeJSONArray.getJSONObject(i);

                Undertime undertime = new Undertime();
                undertime.setId(underTimeJSON.getInt("id"));
                undertime.setEmployeeId(underTimeJSON.getJSONObject("employee").getInt("id"));
                undertime.setEmployeeName(underTimeJSON.getJSONObject("employee").getString("fullname"));
                undertime.setHours(underTimeJSON.getDouble("hours"));
                undertime.setReason(underTimeJSON.getString("reason"));
                // isNull is also true for an absent key, so a missing or JSON-null remarks value
                // becomes an empty string.
                undertime.setRemarks(underTimeJSON.isNull("remarks") ? "" : underTimeJSON.getString("remarks"));
                undertime.setDate(DateStringToDate.dbFormat(underTimeJSON.getString("date")));
                undertime.setRequestedDate(DateStringToDate.dateTimeDbFormat(underTimeJSON.getString("requested_date")));

                underTimeArrayList.add(undertime);
            }
        } catch (Exception e) {
            error = "Error setting fields: \n" + e.toString();
            cancel(true);
        }
    }

    @Override
    protected void onCancelled() {
        // For codes 2 and 3, error is null unless an exception message was set earlier.
        asyncResponseListener.onFailure(errorCode, error);
    }

    @Override
    protected void onPostExecute(Void avoid){
        asyncResponseListener.onSuccess(underTimeArrayList);
    }
}
