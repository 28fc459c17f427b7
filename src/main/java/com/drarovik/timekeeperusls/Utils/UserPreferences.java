/*
 * Reads and writes four settings in the app's default SharedPreferences, each through a getter and
 * setter pair on one key. Setters use commit, which writes synchronously and returns whether the
 * write succeeded. Getters supply defaults when a key has never been written.
 */
package com.drarovik.timekeeperusls.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class UserPreferences {
    /**
     * Defaults to true, so instant syncing is on until it is turned off.
     */
    public static boolean getAutoInstantSyncPreferences(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("instant_syncing", true);
    }

    public static boolean setAutoInstantSyncPreferences(Context context, boolean setting) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("instant_syncing", setting);
        return editor.commit();
    }

    /**
     * Defaults to false, so records are kept after syncing unless this is turned on.
     */
    public static boolean getDeleteAfterSyncingPreferences(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("delete_syncing", false);
    }

    public static boolean setDeleteAfterSyncingPreferences(Context context, boolean setting) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("delete_syncing", setting);
        return editor.commit();
    }

    /**
     * Defaults to false until a setter stores true.
     */
    public static boolean getWarningExisting(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("warn_existing", false);
    }

    public static boolean setWarningExisting(Context context, boolean setting) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("warn_existing", setting);
        return editor.commit();
    }

    /**
     * Stores whatever string the caller passes under "date_now". Nothing checks its format.
     */
    public static boolean setDateSyncAll(Context context, String setting) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("date_now", setting);
        return editor.commit();
    }

    /**
     * Returns an empty string when no value has been stored yet.
     */
    public static String getDateSyncAll(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString("date_now", "");
    }

}
