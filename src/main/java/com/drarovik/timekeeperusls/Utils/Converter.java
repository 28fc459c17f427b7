/*
 * Reads typed values from an Android Cursor row by column name, and formats numbers and flags for
 * display. Most readers return a default (0, false, an empty string or null) when the stored text
 * does not parse, rather than throwing. ObjectToDate and ObjectToBoolean build on ObjectToString
 * and ObjectInt. ObjectToDate hands the column text to DateTimeHandler.convertStringtoDate.
 */
package com.drarovik.timekeeperusls.Utils;

import android.database.Cursor;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

public class Converter {

    public static double ObjectToDouble(Cursor c, String item) {
        double data = 0;
        try {
            data = c.getDouble(c.getColumnIndex(item));
        } catch (NumberFormatException e) {
            data = 0;
        }
        return data;
    }

    /**
     * Reads the column as text and parses it as a whole number, so "12" gives 12. Null, empty or
     * non-integer text such as "1.5" gives 0.
     */
    public static int ObjectInt(Cursor c, String item) {
        int data = 0;
        try {
            String dt = c.getString(c.getColumnIndex(item));
            if (dt != null && ! dt.isEmpty()) {
                data = Integer.parseInt(dt);
            }
        } catch (NumberFormatException e) {
            data = 0;
        }
        return data;
    }

    /**
     * Any exception while reading leaves the empty-string default in place.
     */
    public static String ObjectToString(Cursor c, String item) {
        String data = "";
        try {
            data = c.getString(c.getColumnIndex(item));
        } catch (Exception e) {

        }
        return data;
    }

    /**
     * Expects the column text in the form that Date.toString produces, which is what
     * DateTimeHandler.convertStringtoDate parses. Text that does not parse gives null.
     */
    public static Date ObjectToDate(Cursor c, String item) {
        Date data = null;
        try {
            data = DateTimeHandler.convertStringtoDate(ObjectToString(c, item));
        } catch (Exception e) {

        }
        return data;
    }

    /**
     * True only when the column text parses to exactly 1. "0", "2", empty text and non-numeric
     * text all give false, because ObjectInt maps bad text to 0.
     */
    public static boolean ObjectToBoolean(Cursor c, String item) {
        boolean data = false;
        try {
            if (ObjectInt(c, item) == 1) {
                data = true;
            }
        } catch (Exception e) {

        }
        return data;
    }

    /**
     * Two decimal places: the digits String.valueOf shows after the point, padded or cut to two,
     * so rounding noise and exponent forms such as 1.25E7 don't add digits. For example, 1234.5
     * builds "#,##0.00" and gives "1,234.50".
     */
    public static String ConvertCurrencyDisplay(double curr) {
        String currVal = String.valueOf(curr);
        String afterDecimal = currVal.substring(currVal.indexOf(".") + 1);
        int afterCount = Math.min(afterDecimal.length(), 2);
        StringBuilder x = new StringBuilder();
        for (int j = 0; j < afterCount; j++) {
            x.append("0");
        }
        if (x.toString().length() == 1)
            x.append("0");
        String y = "#,##0." + x;
        // Locale.US fixes the grouping comma and the decimal point, whatever the device locale.
        return new DecimalFormat(y, DecimalFormatSymbols.getInstance(Locale.US)).format(curr);
    }

    /**
     * Only the exact string ".00" changes, becoming "00.00". Every other input comes back as it
     * was.
     */
    public static String addZeroes(String data) {
        if (data.equals(".00")) {
            data = "00" + data;
        }
        return data;
    }

    public static int BooleanToInt(boolean flg) {
        if (flg) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Gives the text "True" or "False". The int overload below goes the other way and treats only
     * 1 as true.
     */
    public static String IntToBoolean(boolean flg) {
        if (flg) {
            return "True";
        } else {
            return "False";
        }
    }

    public static boolean IntToBoolean(int flg) {
        return flg == 1;
    }
}
