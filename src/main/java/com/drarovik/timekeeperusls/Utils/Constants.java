/*
 * Holds the IN and OUT marker strings and two mutable statics shared across the app: a selected
 * Calendar, which is null until something assigns it, and a minute count.
 */
package com.drarovik.timekeeperusls.Utils;

import android.icu.util.Calendar;

public class Constants {
    public static final String IN = "IN";
    public static final String OUT = "OUT";
    public static Calendar selectedDate;
    public static long waitingMinutes = 0;
}
