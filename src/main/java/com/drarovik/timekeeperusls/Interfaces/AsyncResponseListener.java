/*
 * Callback receiving an untyped response on success, or status and message on failure.
 */
package com.drarovik.timekeeperusls.Interfaces;

public interface AsyncResponseListener {
    void onSuccess(Object response);
    void onFailure(int statusCode, String message);
}
