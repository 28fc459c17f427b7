/*
 * Builds this device's identity from platform values: a fixed type string, the Secure ANDROID_ID
 * read through the held Context's content resolver, and the model, brand and build host from
 * Build.
 */
package com.drarovik.timekeeperusls.Models;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Identity of this device as sent to the server.
 */
public class DeviceInformation {
    private final Context context;

    public DeviceInformation(Context context) {
        this.context = context;
    }

    public String getDeviceType() {
        return "android";
    }

    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getBrand() {
        return Build.BRAND;
    }

    /**
     * Build.HOST is the host the system image was built on, not this device's network name.
     */
    public String getDeviceHostName() {
        return Build.HOST;
    }
}
