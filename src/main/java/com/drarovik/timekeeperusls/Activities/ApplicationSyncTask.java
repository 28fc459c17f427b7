package com.drarovik.timekeeperusls.Activities;

import android.content.Context;
import android.os.AsyncTask;

import com.drarovik.timekeeperusls.Interfaces.HttpRequestListener;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Toasters;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;

/**
 * The per-employee application lists' sync: uploads the employee's pending rows when asked, then
 * downloads the server's list. The syncer calls return after their listener has run, so message
 * and response hold the outcome of the last call, which onSynced receives on the main thread;
 * once a call has failed, a later success no longer replaces the failure.
 */
abstract class ApplicationSyncTask extends AsyncTask<String, Integer, String> {
    private final Context context;
    private final boolean upload;
    private String message = "";
    private String response;
    private boolean failed = false;

    ApplicationSyncTask(Context context, boolean upload) {
        this.context = context;
        this.upload = upload;
    }

    protected abstract void upload(TransactionSyncer syncer) throws Exception;

    protected abstract void download(TransactionSyncer syncer) throws Exception;

    /** result holds "success" or the failure's message; response the downloaded list. */
    protected abstract void onSynced(String result, String response);

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Toasters.ShowProgressSpinner(context, null, context.getString(R.string.processing), true);
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            TransactionSyncer syncer = new TransactionSyncer(context);
            syncer.setOnRequestListener(new HttpRequestListener() {
                @Override
                public void showSpinner(boolean show, String text) {
                }

                @Override
                public void onStart(String source) {
                }

                @Override
                public void onSuccess(String source, String result) {
                    if (failed) {
                        return;
                    }
                    message = "success";
                    response = result;
                }

                @Override
                public void onFailure(int statusCode, String errorMessage, String source) {
                    failed = true;
                    message = errorMessage;
                }

                @Override
                public void onFinish(String source) {
                }

                @Override
                public void onUpdate(int downloaded, int totalSize, String source) {
                }
            });
            if (upload) {
                upload(syncer);
            }
            download(syncer);
        } catch (Exception e) {
            message = ("success".equals(message) ? "" : message) + " failed " + e.getMessage();
        }
        return message;
    }

    @Override
    protected void onPostExecute(String result) {
        onSynced(result, response);
    }
}
