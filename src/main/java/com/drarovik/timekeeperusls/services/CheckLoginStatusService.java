/*
 * Polls the server from a started Android service to learn whether the signed-in account is
 * blocked. onCreate starts a timer that fires at once and then every 300000 ms. On each tick with
 * a network connection and a non-empty token, it runs an AsyncTask that asks TransactionSyncer to
 * check login status. The task's listener records either error text or the response body, and
 * onPostExecute reads them on the main thread. When a check finishes, the service stops itself.
 */
package com.drarovik.timekeeperusls.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.drarovik.timekeeperusls.Interfaces.HttpRequestListener;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class CheckLoginStatusService extends Service {

    private Context context;
    /**
     * The Timer runs its tasks on its own background thread, not on the main thread that onCreate
     * uses.
     */
    private Timer timer = new Timer();
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        Debugger.logD("CheckLoginStatusService");
        // Checks the login status every five minutes while a session token exists
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                String token = UserSession.getToken(context);
                if (Utility.haveNetworkConnection(context) &&
                        token.length() > 0) {
                    // A new task is built on each tick because an AsyncTask instance can be
                    // executed only once.
                    new CheckLoginStatus().execute();
                }
            }
        }, 0, 300000L);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind, so the service works only when started.
        return null;
    }

    private class CheckLoginStatus extends AsyncTask<String, Integer, String> {

        /**
         * Empty means no failure was reported, and onPostExecute then tries to parse returnMsg.
         */
        private String success = "";
        private String returnMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                TransactionSyncer transactionSyncer = new TransactionSyncer(context);
                transactionSyncer.setOnRequestListener(new HttpRequestListener() {
                    @Override
                    public void onSuccess(String WhatToDo, String message) {
                        success = "";
                        returnMsg = message;
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg, String WhatToDo) {
                        // Non-empty error text makes onPostExecute skip the blocked check.
                        success = errorMsg;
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

                transactionSyncer.checkLoginStatus();

            } catch (Exception e) {
                // This appends rather than replaces, so an earlier onFailure message "timeout"
                // becomes "timeoutFAILED". Either way the result is non-empty.
                success += "FAILED";
            }
            return success;

        }

        @Override
        protected void onPostExecute(String msg) {
            try {
                if (msg.equals("") && Utility.isJson(returnMsg)) {
                    JSONObject obj = new JSONObject(returnMsg);

                    // A response without "blocked" leaves the session untouched, and "blocked":
                    // false is only logged.
                    if (obj.has("blocked")) {
                        boolean isAdminAppFrozen = obj.getBoolean("blocked");
                        if (isAdminAppFrozen) {
                            // A blocked account loses its session and the app closes
                            UserSession.clearSession(context);
                            System.exit(0);
                        }
                        Debugger.logD("isBlocked " + isAdminAppFrozen);
                    }
                }
                // This is reached only if nothing above throws. A non-boolean "blocked" value
                // throws, gets logged below, and leaves the service running.
                stopSelf();

            } catch (Exception e) {
                Debugger.logD("onPostExecute " + e.getMessage());
            }
        }
    }
}
