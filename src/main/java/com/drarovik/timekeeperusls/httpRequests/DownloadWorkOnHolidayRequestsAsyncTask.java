/*
 * Sends a JSON filter to workon_holiday/read/ and builds a WorkOnHoliday list from the "records"
 * array in the reply. onPreExecute cancels with code 2 when there is no network connection.
 * doInBackground logs the request object, then makes a synchronous POST whose handler calls
 * setFields on success or records code 3 or 4 on failure. Every error path calls cancel(true), so
 * the framework calls onCancelled, and the listener's onFailure receives errorCode and error. When
 * nothing was cancelled, onPostExecute passes the filled list to onSuccess.
 */
package com.drarovik.timekeeperusls.httpRequests;

import android.content.Context;
import android.os.AsyncTask;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.drarovik.timekeeperusls.Interfaces.AsyncResponseListener;
import com.drarovik.timekeeperusls.Models.WorkOnHoliday;
import com.drarovik.timekeeperusls.Utils.DateStringToDate;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.HttpProvider;
import com.drarovik.timekeeperusls.Utils.Utility;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadWorkOnHolidayRequestsAsyncTask extends AsyncTask<Void, Void, Void> {

    private ArrayList<WorkOnHoliday> workOnHolidayArrayList;

    private AsyncResponseListener asyncResponseListener;
    /**
     * A weak reference, so this task does not keep the caller's context alive. get() returns null
     * after the context has been collected.
     */
    private WeakReference<Context> contextWeakReference;
    private String error;
    /**
     * The default code, used for exceptions in parsing or in building the request.
     */
    private int errorCode = 1;
    private JSONObject jsonObject;

    public DownloadWorkOnHolidayRequestsAsyncTask(Context context, AsyncResponseListener asyncResponseListener, JSONObject jsonObject){
        workOnHolidayArrayList = new ArrayList<>();
        this.asyncResponseListener = asyncResponseListener;
        this.contextWeakReference = new WeakReference<Context>(context);
        this.jsonObject = jsonObject;
    }

    @Override
    protected void onPreExecute() {
        try {
            if (!Utility.haveNetworkConnection(contextWeakReference.get())){
                errorCode = 2;
                // With the task cancelled before it starts, doInBackground is skipped, and error
                // stays null for this code 2 report.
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
                        // The cast throws when "records" is not a JSONArray, and the catch turns
                        // that into a code 1 failure.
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
                        // A status of 0 means no HTTP status came back, so code 3 is reported with
                        // no body text.
                        if (statusCode == 0){
                            errorCode = 3;
                        } else {
                            errorCode = 4;
                            // A null body makes this constructor throw, and the catch then
                            // supplies the message while errorCode remains 4.
                            DownloadWorkOnHolidayRequestsAsyncTask.this.error = new String(responseBody);
                        }
                    } catch (Exception e){
                        DownloadWorkOnHolidayRequestsAsyncTask.this.error = "Error asyncHttpResponseHandler onFailure: \n" + e.toString();
                    }
                    cancel(true);
                }
            };
            // Prints the request filter, between separator lines, through the project's Debugger
            // before the request is sent.
            Debugger.printO("==========");
            Debugger.printO(jsonObject);
            Debugger.printO("==========");
            // StringEntity can throw on encoding. That exception is caught below and reported as
            // code 1.
            HttpProvider.postSync(context, "workon_holiday/read/", new StringEntity(jsonObject.toString()), true, asyncHttpResponseHandler);
        } catch (Exception e) {
            error = "Error doInBackground: \n" + e.toString();
            cancel(true);
        }
        return null;
    }

    /**
     * Any missing key or bad date in one record aborts the whole parse and cancels the task.
     * Already-added items are then discarded, because onPostExecute will not run.
     */
    private void setFields(JSONArray workOnHolidayJSONArray){
        try {
            for (int i = 0; i < workOnHolidayJSONArray.length(); i++) {
                JSONObject workOnHolidayJSON = workOnHolidayJSONArray.getJSONObject(i);

                WorkOnHoliday workOnHoliday = new WorkOnHoliday();
                workOnHoliday.setId(workOnHolidayJSON.getInt("id"));
                workOnHoliday.setEmployeeId(workOnHolidayJSON.getJSONObject("employee").getInt("id"));
                workOnHoliday.setEmployeeName(workOnHolidayJSON.getJSONObject("employee").getString("fullname"));
                workOnHoliday.setHours(workOnHolidayJSON.getDouble("hours"));
                workOnHoliday.setReason(workOnHolidayJSON.getString("reason"));
                // Both an absent remarks key and a JSON null give an empty string, because isNull
                // covers both cases.
                workOnHoliday.setRemarks(workOnHolidayJSON.isNull("remarks") ? "" : workOnHolidayJSON.getString("remarks"));
                workOnHoliday.setDate(DateStringToDate.dbFormat(workOnHolidayJSON.getString("date")));
                workOnHoliday.setRequestedDate(DateStringToDate.dateTimeDbFormat(workOnHolidayJSON.getString("requested_date")));

                workOnHolidayArrayList.add(workOnHoliday);
            }
        } catch (Exception e) {
            error = "Error setting fields: \n" + e.toString();
            cancel(true);
        }
    }

    @Override
    protected void onCancelled() {
        // error is null for the no-network and no-status cases, since those paths set only the
        // code.
        asyncResponseListener.onFailure(errorCode, error);
    }

    @Override
    protected void onPostExecute(Void avoid){
        asyncResponseListener.onSuccess(workOnHolidayArrayList);
    }
}
