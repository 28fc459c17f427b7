/*
 * Nests a callback interface that delivers a Bundle of values.
 */
package com.drarovik.timekeeperusls.Interfaces;

import android.os.Bundle;

public interface DialogAlertInterface {
    interface onDataStringListener {
        public void onComplete(Bundle value);
    }
}
