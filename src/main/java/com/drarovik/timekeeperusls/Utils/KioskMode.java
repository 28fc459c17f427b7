/*
 * Holds the kiosk lock as one shared instance that stores its state in the "KIOSK_LOCKED"
 * preference.
 */
package com.drarovik.timekeeperusls.Utils;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * The kiosk lock, kept in the default preferences so it survives restarts.
 */
public class KioskMode {
    private static final KioskMode kioskMode = new KioskMode();

    public static KioskMode getKioskMode() {
        return kioskMode;
    }

    public boolean isLocked(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("KIOSK_LOCKED", false);
    }

    public void lockUnlock(Context context, boolean lock) {
        // apply writes to disk in the background, but isLocked reads the new value at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("KIOSK_LOCKED", lock).apply();
    }
}
