/*
 * Single callback that receives a completion message as a string.
 */
package com.drarovik.timekeeperusls.Interfaces;

public interface StringCompleteListener {
    void onComplete(String successMessage);
}
