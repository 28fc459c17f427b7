package com.drarovik.timekeeperusls.Utils;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Break-interval flags kept in the default shared preferences. The flag follows the device
 * settings download; the minutes are those of the break window the last time out fell in.
 */
public class SettingsHandler {

    public static boolean haveBreakInterval(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("HAVE_BREAK_INTERVAL", false);
    }

    /**
     * Stores whether break intervals apply.
     */
    public static void isHaveBreakInterval(Context context, boolean haveBreakInterval) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("HAVE_BREAK_INTERVAL", haveBreakInterval).commit();
    }

    public static void setMinutesInterval2(Context context, String minutes) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("MINUTES_INTERVAL2", minutes).commit();
    }

    /**
     * The stored break minutes, or 0 when none is stored or it is not a whole number.
     */
    public static int getMinutesInterval2(Context context) {
        try {
            return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("MINUTES_INTERVAL2", "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
