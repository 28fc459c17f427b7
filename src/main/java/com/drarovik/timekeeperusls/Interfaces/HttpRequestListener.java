/*
 * Callbacks for a request's lifecycle: spinner, start, success, failure, finish and progress, each
 * tagged with a source string.
 */
package com.drarovik.timekeeperusls.Interfaces;

public interface HttpRequestListener {
    void showSpinner(boolean show, String message);
    void onStart(String source);
    void onSuccess(String result, String source);
    void onFailure(int statusCode, String errorMessage, String source);
    void onFinish(String source);
    void onUpdate(int downloaded, int totalSize, String source);
}
