/*
 * Runs the upload of unsynced employee logs as an Android Service. Each start command launches one
 * UploadLogs task, which calls TransactionSyncer.uploadEmployeeLogs off the main thread and then
 * stops the service for that start id. Failures are only logged through Debugger, and nothing is
 * reported back to whoever started the service.
 */
package com.drarovik.timekeeperusls.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.drarovik.timekeeperusls.Interfaces.HttpRequestListener;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;

/**
 * Uploads the unsynced employee logs (up to 20 per start) in the background, then stops.
 */
public class SyncingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new UploadLogs(startId).execute();
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // retry, so the next upload waits for another start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service is used only through start commands.
        return null;
    }

    private class UploadLogs extends AsyncTask<String, Integer, String> {
        /**
         * Kept for stopSelf(startId), which stops the service only when this is the latest start;
         * a newer start keeps it running until its own task ends.
         */
        private final int startId;

        UploadLogs(int startId) {
            this.startId = startId;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                TransactionSyncer transactionSyncer = new TransactionSyncer(SyncingService.this);
                // Only onFailure does anything, logging the message; the start, progress, spinner
                // and success callbacks are empty.
                transactionSyncer.setOnRequestListener(new HttpRequestListener() {
                    @Override
                    public void onSuccess(String WhatToDo, String message) {

                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg, String WhatToDo) {
                        Debugger.logD("SyncingService " + errorMsg);
                    }

                    @Override
                    public void onUpdate(int itemNumber, int itemCount, String WhatToDo) {

                    }

                    @Override
                    public void onStart(String WhatToDo) {

                    }

                    @Override
                    public void onFinish(String WhatToDo) {

                    }

                    @Override
                    public void showSpinner(boolean isShow, String WhatToDo) {

                    }
                });
                transactionSyncer.uploadEmployeeLogs();
            } catch (Exception e) {
                Debugger.logD("SyncingService " + e.getMessage());
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Also runs after an exception, because doInBackground catches everything and the task
            // is never cancelled.
            stopSelf(startId);
        }
    }
}
