/*
 * Debug helpers: writes messages to logcat under "Debugger" and prints objects.
 */
package com.drarovik.timekeeperusls.Utils;

import android.util.Log;

public class Debugger {

    public static void logD(String message) {
        Log.d("Debugger", String.valueOf(message));
    }

    public static void printO(Object object) {
        DebugTools.printObject(object);
    }
}
