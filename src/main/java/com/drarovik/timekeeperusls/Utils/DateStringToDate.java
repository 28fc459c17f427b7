/*
 * Parses date and time strings into java.util.Date using fixed Locale.US patterns. On a
 * ParseException every method logs through Debugger and returns the current moment instead of
 * null. Callers therefore never get null, but they cannot tell a failed parse from now.
 */
package com.drarovik.timekeeperusls.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateStringToDate {

    /**
     * Accepts a month and day with or without a leading zero, and reads back what
     * DateToString.dbFormat writes.
     */
    public static java.util.Date dbFormat(String dateStr) {
        SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-M-d", Locale.US);
        java.util.Date date = new java.util.Date();
        try {
            date = dbFormat.parse(dateStr);
        } catch (ParseException e) {
            Debugger.logD(e.toString());
        }
        return date;
    }

    /**
     * Takes 24-hour "H:mm" text and sets that hour and minute on a Calendar for today. It then
     * formats and reparses through "h:mm a", which drops the date and the seconds. For example,
     * "14:05" gives 2:05 PM on the formatter's default epoch day in local time. Text without a
     * colon, or with non-digits, throws instead of falling back.
     */
    public static java.util.Date timeDisplayFormat(String dateTimeStr) {
        SimpleDateFormat timeDisplayFormat = new SimpleDateFormat("h:mm a", Locale.US);
        java.util.Date date = new java.util.Date();
        Calendar calendar = Calendar.getInstance();
        String[] dtStart = dateTimeStr.split(":");
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dtStart[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(dtStart[1]));

        try {
            date = timeDisplayFormat.parse(timeDisplayFormat.format(calendar.getTime()));
        } catch (ParseException e) {
            Debugger.logD(e.toString());
        }
        return date;
    }


    /**
     * Reads back what DateToString.dateTimeFormat writes: a one- or two-digit month and day, then
     * 24-hour time with seconds.
     */
    public static java.util.Date dateTimeDbFormat(String dateTimeStr) {
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-M-d HH:mm:ss", Locale.US);
        java.util.Date date = new java.util.Date();

        try {
            date = dateTimeFormat.parse(dateTimeStr);
        } catch (ParseException e) {
            Debugger.logD(e.toString());
        }
        return date;
    }

    /**
     * Expects a month abbreviation followed by a literal dot, as DateToString.displayFormat writes
     * it.
     */
    public static java.util.Date dateTimeDbFormat2(String dateTimeStr) {
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMM. dd, yyyy", Locale.US);
        java.util.Date date = new java.util.Date();

        try {
            date = dateTimeFormat.parse(dateTimeStr);
        } catch (ParseException e) {
            Debugger.logD(e.toString());
        }
        return date;
    }

}
