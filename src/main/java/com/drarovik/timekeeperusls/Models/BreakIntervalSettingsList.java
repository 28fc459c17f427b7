package com.drarovik.timekeeperusls.Models;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One break window from the device settings: time out is allowed from timeOutStart to
 * timeOutEnd ("HH:mm"), and the break lasts interval minutes.
 */
public class BreakIntervalSettingsList {
    @SerializedName("time_out_start")
    private String timeOutStart;
    @SerializedName("time_out_end")
    private String timeOutEnd;
    @SerializedName("interval")
    private int interval;

    public BreakIntervalSettingsList() {
    }

    public BreakIntervalSettingsList(Context context) {
    }

    public String getTimeOutStart() {
        return timeOutStart;
    }

    public String getTimeOutEnd() {
        return timeOutEnd;
    }

    public int getInterval() {
        return interval;
    }

    /**
     * The break windows of the stored device settings, or null when there are none, which the
     * callers read as "no break restriction".
     */
    public ArrayList<BreakIntervalSettingsList> getArrayList(Context context) {
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString("DEVICE_SETTINGS", "");
        if (json.isEmpty()) {
            return null;
        }
        DeviceSettings deviceSettings = new Gson().fromJson(json, DeviceSettings.class);
        ArrayList<BreakIntervalSettingsList> list = deviceSettings != null ? deviceSettings.getBreakIntervalSettingsListArrayList() : null;
        return list != null && !list.isEmpty() ? list : null;
    }
}
