package com.drarovik.timekeeperusls.Activities;

import com.drarovik.timekeeperusls.Interfaces.HttpRequestListener;

import java.util.ArrayList;

/**
 * Reports each request result of TransactionSyncer in the shape an upload screen overrides:
 * onJobDone("success", 0) or onJobDone(serverMessage, code), or onCompleted with every request
 * that succeeded so far and onFailed with the server's message.
 */
public abstract class RequestListener implements HttpRequestListener {
    private final ArrayList<Request> transactions = new ArrayList<>();

    public void onJobDone(String message, int errCode) {
    }

    public void onCompleted(int syncCount, ArrayList<Request> transactions) {
    }

    /**
     * e is never null; its message names the source of the failed request.
     */
    public void onFailed(Exception e, String msg, int errorCode) {
    }

    @Override
    public void onSuccess(String source, String result) {
        transactions.add(new Request(source, result));
        onJobDone("success", 0);
        onCompleted(transactions.size(), transactions);
    }

    @Override
    public void onFailure(int statusCode, String errorMessage, String source) {
        onJobDone(errorMessage, statusCode);
        onFailed(new Exception(source), errorMessage, statusCode);
    }

    @Override
    public void showSpinner(boolean show, String message) {
    }

    @Override
    public void onStart(String source) {
    }

    @Override
    public void onFinish(String source) {
    }

    @Override
    public void onUpdate(int downloaded, int totalSize, String source) {
    }

    /**
     * One successful request: its source key and the reply text passed with it.
     */
    public static class Request {
        public final String source;
        public final String result;

        Request(String source, String result) {
            this.source = source;
            this.result = result;
        }
    }
}
