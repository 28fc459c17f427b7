/*
 * Single callback that receives an untyped completion result object.
 */
package com.drarovik.timekeeperusls.Interfaces;

public interface CompleteListener {
    void onComplete(Object successMessage);
}
