/*
 * Converts between Date objects and the string layouts used across the app: database dates, 12-
 * and 24-hour times, display dates and timestamps. Most methods build a new SimpleDateFormat on
 * each call, using the device's default locale. Most conversions return null on failure instead of
 * throwing. timeDisplay is different: it tries three input layouts in turn and returns a fixed
 * message when none fits.
 */
package com.drarovik.timekeeperusls.Utils;

import android.icu.util.Calendar;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeHandler {


    /**
     * Built once when the class loads, so it keeps the default locale that was in force at that
     * moment.
     */
    static final DateFormat dateFormat =
            DateFormat.getDateInstance(DateFormat.MEDIUM);


    public static String formatCal(Calendar date) {
        return dateFormat.format(date.getTime());
    }

    /**
     * Parses with the Date(String) constructor, which accepts forms such as Date.toString output.
     * It then writes local time without a zone, in the form yyyy-MM-ddTHH:mm:ss.
     */
    public static String formatDate(String str_date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(str_date));
    }

    public static String formatTime(Date date) {
        return new SimpleDateFormat("hh:mm a").format(date);
    }


    /**
     * Converts "yyyy-MM-dd" text to "MM/dd/yyyy". The input must parse, because a null from
     * convertStringtoDate2 goes straight into format.
     */
    public static String formatDateProper(String date) {
        return new SimpleDateFormat("MM/dd/yyyy").format(convertStringtoDate2(date));
    }

    /**
     * The pattern matches the text Date.toString produces: weekday, month, day, time, zone and
     * year. Locale.ENGLISH lets the weekday and month names parse on any device. On failure it
     * prints the exception and returns null.
     */
    public static Date convertStringtoDate(String date) {
        Date dt = null;
        try {
            dt = new SimpleDateFormat("EEE MMM dd kk:mm:ss z yyyy", Locale.ENGLISH).parse(date);
        } catch (Exception e) {
            System.out.println(e);
        }
        return dt;

    }

    public static Date convertStringtoDate2(String date) {
        Date dt = null;
        try {
            dt = new SimpleDateFormat("yyyy-MM-dd").parse(date);
        } catch (Exception e) {
            return null;
        }
        return dt;

    }

    public static Date convertStringtoDate3(String date) {
        Date dt = null;
        try {
            dt = new SimpleDateFormat("MMM. dd, yyyy").parse(date);
        } catch (Exception e) {
            return null;
        }
        return dt;

    }

    /**
     * Converts 12-hour time to 24-hour time, so "02:30 PM" gives "14:30". The AM/PM marker is read
     * in the default locale, and any failure gives null.
     */
    public static String convert12to24(String date) {
        String convdate = null;
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("hh:mm a");
            Date d = inputFormat.parse(date);
            SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm");
            convdate = outputFormat.format(d);
        } catch (Exception e) {
            return null;
        }
        return convdate;
    }

    /**
     * Converts 24-hour time to 12-hour time through formatTime, so "14:30" gives "02:30 PM".
     */
    public static String convert24to12(String date) {
        String convdate = null;
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("HH:mm");
            Date d = inputFormat.parse(date);
            convdate = formatTime(d);
        } catch (Exception e) {
            return null;
        }
        return convdate;
    }


    public static String convertDatetoStringTime(Date date) {
        String convdate = null;
        try {
            convdate = new SimpleDateFormat("HH:mm:ss").format(date);
        } catch (Exception e) {
            return null;
        }
        return convdate;
    }

    public static String convertDatetoStringDate(Date date) {
        String convdate = null;
        try {
            convdate = new SimpleDateFormat("yyyy-MM-dd").format(date);
        } catch (Exception e) {
            return null;
        }
        return convdate;
    }


    public static String getTimeStamp2() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Formats the day first, then strips the dashes, leaving fourteen digits in ddMMyyyyHHmmss
     * order. This ordering differs from getTimeStamp2, which puts the year first.
     */
    public static String getTimeStamp() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss");
        Date date = new Date();
        return dateFormat.format(date).replace("-", "");
    }


    /**
     * Reads the layout that getTimeForError writes, with three spaces between the year and the
     * hour, so the two methods round-trip to the minute.
     */
    public static Date convertStringtoDateForError(String date) {
        Date dt = null;
        try {
            dt = new SimpleDateFormat("MMM dd, yyyy   h:mm a").parse(date);
        } catch (Exception e) {
            return null;
        }
        return dt;

    }

    public static String convertDatetoStringDate1(Date date) {
        String convdate = null;
        try {
            convdate = new SimpleDateFormat("HH:mm:ss").format(date);
        } catch (Exception e) {
            return null;
        }
        return convdate;
    }

    /**
     * Parses "HH:mm" into a Date on the formatter's default day, not the current day, and returns
     * null on failure.
     */
    public static Date convertHourToString(String date) {
        Date dt = null;
        try {
            dt = new SimpleDateFormat("HH:mm").parse(date);
        } catch (Exception e) {
            return null;
        }
        return dt;

    }

    public static String getTimeForError(Date date) {
        String convdate = null;
        try {
            convdate = new SimpleDateFormat("MMM dd, yyyy   h:mm a").format(date);
        } catch (Exception e) {
            return null;
        }
        return convdate;
    }

    public static String getMonthDay(Date date) {
        String convdate = null;
        try {
            convdate = new SimpleDateFormat("MM-dd").format(date);
        } catch (Exception e) {
            return null;
        }
        return convdate;

    }

    /**
     * Turns "yyyy-MM-dd" into "MMM. dd, yyyy". Unparseable input makes convertStringDate log and
     * return null, so the input must parse.
     */
    public static String CustomDateDisplay(String date) {
        return new SimpleDateFormat("MMM. dd, yyyy").format(convertStringDate(date));
    }

    public static Date convertStringDate(String date) {
        Date dt = null;
        try {
            dt = new SimpleDateFormat("yyyy-MM-dd").parse(date);
        } catch (Exception e) {
            Debugger.logD("convertStringDate " +e.getMessage());
            return null;
        }
        return dt;

    }

    /**
     * Tries three layouts in order, each inside the catch of the one before. A plain time in
     * "HH:mm:ss" comes back as "HH:mm", so "14:05:30" gives "14:05". ISO date-times come back as
     * "MMM dd, yyyy  h:mm a".
     */
    public static String timeDisplay(String time) {

        SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm");
        try {

            SimpleDateFormat inputFormat = new SimpleDateFormat("HH:mm:ss");
            Date d = inputFormat.parse(time);
            return outputFormat.format(d);
        } catch (ParseException e) {
            try {
                // Replaces a trailing Z with +00:00, then drops the character at index 22. For
                // text with no fraction of a second, that character is the colon inside the
                // offset, so "...T03:04:05+05:30" becomes "...T03:04:05+0530", which the Z pattern
                // letter can parse. Short input makes substring throw, which moves on to the next
                // attempt.
                String dt = time.replace("Z", "+00:00").substring(0, 22) + time.replace("Z", "+00:00").substring(23);
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                Date d = inputFormat.parse(dt);
                outputFormat = new SimpleDateFormat("MMM dd, yyyy  h:mm a");
                return outputFormat.format(d);
            } catch (Exception ec) {
                try {
                    String date = time.replace("Z", "+00:00").substring(0, 22) + time.replace("Z", "+00:00").substring(23);
                    // The last attempt parses the unmodified input as UTC, with milliseconds and a
                    // literal Z, as in "...T03:04:05.123Z". Text with a fraction of a second ends
                    // up here, because dropping index 22 in the step above cuts into the fraction.
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date d = inputFormat.parse(time);
                    outputFormat = new SimpleDateFormat("MMM dd, yyyy  h:mm a");
                    return outputFormat.format(d);
                } catch (Exception ex) {
                    Debugger.logD("Exception "+ex.getMessage());
                    // All three layouts failed, so the caller receives this fixed text rather than
                    // null.
                    return "Invalid date format";
                }
            }
        }
    }

}
