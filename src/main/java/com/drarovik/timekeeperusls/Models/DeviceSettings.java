/*
 * Holds the device settings as a plain Gson bean whose JSON keys are its field names, since no
 * field carries @SerializedName, so renaming a field changes its key and stored JSON will no
 * longer fill it. Menu flags sit in the nested visibleMenuItems object and break windows in a list
 * of BreakIntervalSettingsList. save replaces the whole stored JSON at once, and
 * BreakIntervalSettingsList.getArrayList parses that same JSON to reach the break list.
 */
package com.drarovik.timekeeperusls.Models;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Device settings downloaded from the server, kept as Gson JSON under the default shared
 * preferences key "DEVICE_SETTINGS" and read back with new Gson().fromJson(json, DeviceSettings.class).
 */
public class DeviceSettings {
    /**
     * A key missing from the stored JSON leaves its boolean false, because Gson fills only the
     * keys it finds after the no-argument constructor runs.
     */
    private boolean autoDateTime;
    /**
     * Serialized under the key "menuItems", the field name, even though the accessors say
     * visibleMenuItems; it is null when the JSON has no such block.
     */
    private visibleMenuItems menuItems;
    /**
     * Null when the JSON has no break list; BreakIntervalSettingsList.getArrayList turns both null
     * and empty into null.
     */
    private ArrayList<BreakIntervalSettingsList> breakIntervalSettingsListArrayList;
    private boolean emergencyLeave;
    private boolean overtimeCompensation;

    public DeviceSettings() {
    }

    public boolean isAutoDateTime() {
        return autoDateTime;
    }

    public void setAutoDateTime(boolean autoDateTime) {
        this.autoDateTime = autoDateTime;
    }

    /**
     * Returns the held object itself, so changes made to it show up here at once but reach storage
     * only on the next save.
     */
    public visibleMenuItems getVisibleMenuItems() {
        return menuItems;
    }

    public void setVisibleMenuItems(visibleMenuItems visibleMenuItems) {
        this.menuItems = visibleMenuItems;
    }

    public ArrayList<BreakIntervalSettingsList> getBreakIntervalSettingsListArrayList() {
        return breakIntervalSettingsListArrayList;
    }

    public void setBreakIntervalSettingsListArrayList(ArrayList<BreakIntervalSettingsList> breakIntervalSettingsListArrayList) {
        this.breakIntervalSettingsListArrayList = breakIntervalSettingsListArrayList;
    }

    public boolean isEmergencyLeave() {
        return emergencyLeave;
    }

    public void setEmergencyLeave(boolean emergencyLeave) {
        this.emergencyLeave = emergencyLeave;
    }

    public boolean isOvertimeCompensation() {
        return overtimeCompensation;
    }

    public void setOvertimeCompensation(boolean overtimeCompensation) {
        this.overtimeCompensation = overtimeCompensation;
    }

    /**
     * commit writes synchronously and its success flag is the return value. Each call overwrites
     * the previous JSON whole: unset booleans are stored as false, and null fields are left out of
     * the JSON by Gson's default.
     */
    public boolean save(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("DEVICE_SETTINGS", new Gson().toJson(this)).commit();
    }

    /**
     * Which home menu items and application types the device shows.
     */
    public class visibleMenuItems {
        /**
         * Being a non-static inner class, a new instance needs an enclosing DeviceSettings
         * (settings.new visibleMenuItems()). Each flag stands for one menu entry or application
         * type and is false when its key is absent.
         */
        private boolean timeIn;
        private boolean timeOut;
        private boolean uploadAll;
        private boolean applications;
        private boolean leave;
        private boolean overtime;
        private boolean underTime;
        private boolean workOnRestDay;
        private boolean workOnHoliday;
        private boolean officialBusiness;
        private boolean cashAdvance;
        private boolean substitute;

        public boolean isTimeIn() {
            return timeIn;
        }

        public void setTimeIn(boolean timeIn) {
            this.timeIn = timeIn;
        }

        public boolean isTimeOut() {
            return timeOut;
        }

        public void setTimeOut(boolean timeOut) {
            this.timeOut = timeOut;
        }

        public boolean isUploadAll() {
            return uploadAll;
        }

        public void setUploadAll(boolean uploadAll) {
            this.uploadAll = uploadAll;
        }

        public boolean isApplications() {
            return applications;
        }

        public void setApplications(boolean applications) {
            this.applications = applications;
        }

        public boolean isLeave() {
            return leave;
        }

        public void setLeave(boolean leave) {
            this.leave = leave;
        }

        public boolean isOvertime() {
            return overtime;
        }

        public void setOvertime(boolean overtime) {
            this.overtime = overtime;
        }

        public boolean isUnderTime() {
            return underTime;
        }

        public void setUnderTime(boolean underTime) {
            this.underTime = underTime;
        }

        public boolean isWorkOnRestDay() {
            return workOnRestDay;
        }

        public void setWorkOnRestDay(boolean workOnRestDay) {
            this.workOnRestDay = workOnRestDay;
        }

        public boolean isWorkOnHoliday() {
            return workOnHoliday;
        }

        public void setWorkOnHoliday(boolean workOnHoliday) {
            this.workOnHoliday = workOnHoliday;
        }

        public boolean isOfficialBusiness() {
            return officialBusiness;
        }

        public void setOfficialBusiness(boolean officialBusiness) {
            this.officialBusiness = officialBusiness;
        }

        public boolean isCashAdvance() {
            return cashAdvance;
        }

        public void setCashAdvance(boolean cashAdvance) {
            this.cashAdvance = cashAdvance;
        }

        public boolean isSubstitute() {
            return substitute;
        }

        public void setSubstitute(boolean substitute) {
            this.substitute = substitute;
        }
    }
}
