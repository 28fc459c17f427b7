/*
 * Base class for JSON POST tasks: a subclass fixes the API path in its constructor and can
 * override parse to turn the reply text into a result object. The flow is the same as in the
 * overtime download task. onPreExecute checks the network, and doInBackground posts the JSON while
 * its handler stores either result or an error code and text. AsyncTask then calls onCancelled or
 * onPostExecute, depending on whether cancel was called before doInBackground returned.
 */
package com.drarovik.timekeeperusls.httpRequests;

import android.content.Context;
import android.os.AsyncTask;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.drarovik.timekeeperusls.Interfaces.AsyncResponseListener;
import com.drarovik.timekeeperusls.Utils.HttpProvider;
import com.drarovik.timekeeperusls.Utils.Utility;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Posts a JSON body to one API path. Any 2xx reply ends in onSuccess with parse(reply text), the
 * text itself unless a subclass parses it. errorCode is 1 for an exception without a specific
 * code, 2 for no network, 3 for no HTTP response, and 4 for a server error status whose body is
 * kept in error.
 */
abstract class PostRequestAsyncTask extends AsyncTask<Void, Void, Void> {

    private AsyncResponseListener asyncResponseListener;
    private WeakReference<Context> contextWeakReference;
    private JSONObject jsonObject;
    private String path;
    /**
     * Set only by the handler's onSuccess and passed to the listener by onPostExecute either way,
     * so it stays null if onSuccess never ran.
     */
    private Object result;
    private String error;
    /**
     * Starts at 1, the code for any exception path, including one thrown by parse.
     */
    private int errorCode = 1;

    PostRequestAsyncTask(Context context, AsyncResponseListener asyncResponseListener, JSONObject jsonObject, String path){
        this.asyncResponseListener = asyncResponseListener;
        this.contextWeakReference = new WeakReference<Context>(context);
        this.jsonObject = jsonObject;
        this.path = path;
    }

    /**
     * Called from inside the handler's onSuccess; whatever it throws becomes code 1 with the
     * exception text, so a subclass can reject a reply by throwing.
     */
    protected Object parse(String response) throws Exception {
        return response;
    }

    /**
     * No connection gives code 2 with a null error; an exception from the check gives code 1 with
     * its text. Either way the task finishes in onCancelled.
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

    @Override
    protected Void doInBackground(Void... params) {
        try {
            Context context = contextWeakReference.get();

            AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        // A 2xx reply with no body is parsed as an empty string instead of
                        // failing.
                        result = parse(responseBody == null ? "" : new String(responseBody));
                    } catch (Exception e){
                        error = "Error asyncHttpResponseHandler onSuccess: \n" + e.toString();
                        cancel(true);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        // Status 0, no HTTP response, gives code 3; any other status, for example
                        // 400, gives code 4 and keeps the body as error.
                        if (statusCode == 0){
                            errorCode = 3;
                        } else {
                            errorCode = 4;
                            // Qualified because the Throwable parameter named error hides the
                            // field.
                            PostRequestAsyncTask.this.error = new String(responseBody);
                        }
                    } catch (Exception e){
                        // Reached when a non-zero status comes with a null body; errorCode is
                        // already 4 at that point.
                        PostRequestAsyncTask.this.error = "Error asyncHttpResponseHandler onFailure: \n" + e.toString();
                    }
                    cancel(true);
                }
            };
            HttpProvider.postSync(context, path, new StringEntity(jsonObject.toString()), true, asyncHttpResponseHandler);
        } catch (Exception e) {
            error = "Error doInBackground: \n" + e.toString();
            cancel(true);
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        // errorCode and error are whatever the failing step left; error is null for no network and
        // for status 0.
        asyncResponseListener.onFailure(errorCode, error);
    }

    @Override
    protected void onPostExecute(Void avoid){
        asyncResponseListener.onSuccess(result);
    }
}
