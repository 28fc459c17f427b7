/*
 * Downloads the overtime requests that match a caller-supplied JSON filter and delivers them to
 * AsyncResponseListener as Overtime objects. onPreExecute checks the network. doInBackground posts
 * the filter with a response handler whose callbacks either parse the records through setFields or
 * record an error code and text. AsyncTask then calls onCancelled or onPostExecute, depending on
 * whether any step called cancel. error, errorCode and overtimeArrayList are the state those steps
 * share, and a step that cancels leaves its error behind for onCancelled to report. Like any
 * AsyncTask, an instance can be executed once.
 */
package com.drarovik.timekeeperusls.httpRequests;

import android.content.Context;
import android.os.AsyncTask;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.drarovik.timekeeperusls.Interfaces.AsyncResponseListener;
import com.drarovik.timekeeperusls.Models.Overtime;
import com.drarovik.timekeeperusls.Utils.DateStringToDate;
import com.drarovik.timekeeperusls.Utils.HttpProvider;
import com.drarovik.timekeeperusls.Utils.Utility;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts the filter JSON to overtime_requests/read/ and hands the parsed records to the listener.
 * errorCode is 1 for an exception without a specific code, 2 for no network, 3 for no HTTP
 * response, and 4 for a server error status whose body is kept in error.
 */
public class DownloadOvertimeRequestsAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * Filled only by setFields and handed to onSuccess as it is, so an empty records array gives
     * the listener an empty list.
     */
    private ArrayList<Overtime> overtimeArrayList;

    private AsyncResponseListener asyncResponseListener;
    /**
     * Weak, so the task does not keep the caller's context alive; get() can return null once that
     * context is collected, and the null is passed on as it is.
     */
    private WeakReference<Context> contextWeakReference;
    private String error;
    /**
     * Starts at 1, so every path that only sets error (a thrown exception or a bad reply) reports
     * code 1; only the no-network check and the HTTP failure callback overwrite it.
     */
    private int errorCode = 1;
    private JSONObject jsonObject;

    public DownloadOvertimeRequestsAsyncTask(Context context, AsyncResponseListener asyncResponseListener, JSONObject jsonObject){
        overtimeArrayList = new ArrayList<>();
        this.asyncResponseListener = asyncResponseListener;
        this.contextWeakReference = new WeakReference<Context>(context);
        this.jsonObject = jsonObject;
    }

    /**
     * Cancelling here makes AsyncTask finish through onCancelled instead of onPostExecute. With no
     * connection the listener gets code 2 and a null error; if the check throws, it gets code 1
     * and the exception text.
     */
    @Override
    protected void onPreExecute() {
        try {
            if (!Utility.haveNetworkConnection(contextWeakReference.get())){
                errorCode = 2;
                cancel(true);
            }
        } catch (Exception e) {
            error = "Error onPreExecute: \n" + e.toString();
            cancel(true);
        }
    }

    /**
     * AsyncTask picks onCancelled or onPostExecute after this returns, so a failure is reported
     * only if the handler's callbacks have called cancel by then.
     */
    @Override
    protected Void doInBackground(Void... params) {
        try {
            Context context = contextWeakReference.get();

            AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        // A null body makes new String throw. A reply without a records key, or
                        // with records that is not a JSONArray, also throws. Each of these cases
                        // lands in the catch as code 1.
                        JSONObject response = new JSONObject(new String(responseBody));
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
                        // Status 0 means no HTTP response arrived, which gives code 3 and leaves
                        // error as it was; any other status, for example 500, gives code 4 with
                        // the body text as error.
                        if (statusCode == 0){
                            errorCode = 3;
                        } else {
                            errorCode = 4;
                            // The Throwable parameter is also named error and hides the field, so
                            // the field is reached through the outer instance.
                            DownloadOvertimeRequestsAsyncTask.this.error = new String(responseBody);
                        }
                    } catch (Exception e){
                        // Reached when a non-zero status comes with a null body; errorCode is
                        // already 4 by then, so the listener gets 4 with this message instead of a
                        // body.
                        DownloadOvertimeRequestsAsyncTask.this.error = "Error asyncHttpResponseHandler onFailure: \n" + e.toString();
                    }
                    // Runs after either branch, so every failure callback ends in onCancelled.
                    cancel(true);
                }
            };
            // The filter JSON is sent as the raw request body; an exception while building the
            // entity or making the call lands in the catch below with code 1.
            HttpProvider.postSync(context, "overtime_requests/read/", new StringEntity(jsonObject.toString()), true, asyncHttpResponseHandler);
        } catch (Exception e) {
            error = "Error doInBackground: \n" + e.toString();
            cancel(true);
        }
        return null;
    }

    /**
     * Only "remarks" is optional. One bad record ends parsing, and the listener gets onFailure
     * instead of a partial list.
     */
    private void setFields(JSONArray overtimeJSONArray){
        try {
            for (int i = 0; i < overtimeJSONArray.length(); i++) {
                JSONObject overtimeJSON = overtimeJSONArray.getJSONObject(i);

                Overtime overtime = new Overtime();
                overtime.setId(overtimeJSON.getInt("id"));
                // employee must be a nested object holding both id and fullname; if either is
                // missing, parsing stops.
                overtime.setEmployeeId(overtimeJSON.getJSONObject("employee").getInt("id"));
                overtime.setEmployeeName(overtimeJSON.getJSONObject("employee").getString("fullname"));
                overtime.setHours(overtimeJSON.getDouble("hours"));
                overtime.setReason(overtimeJSON.getString("reason"));
                // isNull is true both for a missing key and for a JSON null, so either becomes an
                // empty string; each of the other getters throws when its key is absent.
                overtime.setRemarks(overtimeJSON.isNull("remarks") ? "" : overtimeJSON.getString("remarks"));
                overtime.setDate(DateStringToDate.dbFormat(overtimeJSON.getString("date")));
                overtime.setRequestedDate(DateStringToDate.dateTimeDbFormat(overtimeJSON.getString("requested_date")));

                overtimeArrayList.add(overtime);
            }
        } catch (Exception e) {
            error = "Error setting fields: \n" + e.toString();
            cancel(true);
        }
    }

    @Override
    protected void onCancelled() {
        // Reports whatever the failing step left behind; error is null for the no-network case and
        // for a status-0 failure.
        asyncResponseListener.onFailure(errorCode, error);
    }

    @Override
    protected void onPostExecute(Void avoid){
        // Reached only when no step cancelled, so the list then holds every record of the reply.
        asyncResponseListener.onSuccess(overtimeArrayList);
    }
}
