/*
 * Formats java.util.Date values into the app's string layouts, each through a fresh Locale.US
 * SimpleDateFormat. As a result, month names and AM/PM markers do not follow the device language,
 * and no formatter is shared between calls. Several of these methods produce the layouts that the
 * matching DateStringToDate parsers read back.
 */
package com.drarovik.timekeeperusls.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateToString {

    private static SimpleDateFormat initializeFormat(String mask) {
        return new SimpleDateFormat(mask, Locale.US);
    }


    /**
     * No zero padding on the month or day, unlike dbQuery's "yyyy-MM-dd".
     * DateStringToDate.dbFormat reads this layout back.
     */
    public static String dbFormat(java.util.Date date) {
        return initializeFormat("yyyy-M-d").format(date);
    }

    public static String dbQuery(java.util.Date date) {
        return initializeFormat("yyyy-MM-dd").format(date);
    }

    public static String displayFormat(java.util.Date date) {
        return initializeFormat("MMM. dd, yyyy").format(date);
    }

    public static String customDisplay(java.util.Date date) {
        return initializeFormat("MMMM dd, yyyy").format(date);
    }

    public static String displayFormat2(java.util.Date date) {
        return initializeFormat("MMM. dd").format(date);
    }

    public static String formFormat(java.util.Date date) {
        return initializeFormat("MM/dd/yy").format(date);
    }

    public static String properFormat(java.util.Date date) {
        return initializeFormat("MM/dd/yyyy").format(date);
    }

    /**
     * The hour and minute are unpadded, so 9:05 gives "9:5".
     */
    public static String timeDbFormat(java.util.Date date) {
        return initializeFormat("H:m").format(date);
    }

    public static String timeDisplayFormat(java.util.Date date) {
        return initializeFormat("h:mm a").format(date);
    }

    public static String timeApiFormat(java.util.Date date) {
        return initializeFormat("HH:mm:ss").format(date);
    }

    /**
     * DateStringToDate.dateTimeDbFormat reads this layout back.
     */
    public static String dateTimeFormat(java.util.Date dateTime) {
        return initializeFormat("yyyy-M-d HH:mm:ss").format(dateTime);
    }

    public static String dateTimeFormat2(java.util.Date dateTime) {
        return initializeFormat("MMM. dd, yyyy hh:mm a").format(dateTime);
    }

}
