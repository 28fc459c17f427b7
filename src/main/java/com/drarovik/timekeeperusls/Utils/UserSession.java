/*
 * Holds the fields of a login response, filled by Gson through the @SerializedName keys, and
 * writes them into the app's default SharedPreferences with saveUserSession. Static getters read
 * those values back anywhere a Context is available, and each getter supplies its own default when
 * a key is absent. Static setters store device mode flags in the same preferences file. Every
 * writer uses commit(), which writes at once and returns whether the write succeeded. Because
 * clearSession wipes the whole file, it resets the mode flags as well as the login data.
 */
package com.drarovik.timekeeperusls.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.annotations.SerializedName;
import com.drarovik.timekeeperusls.Models.AuditLog;

public class UserSession {
    /**
     * Saved under AUTHTOKEN by saveUserSession and read back through getToken.
     */
    @SerializedName("token")
    private String authToken;

    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @SerializedName("company_name")
    private String companyName;

    public static String getToken(Context context){
        // Returns an empty string when nothing is stored, for example after clearSession or before
        // the first saveUserSession.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("AUTHTOKEN", "");
    }

    public static String getCompany(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString("COMPANY_NAME", "No Company");
    }

    public static String getCompanyEmail(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString("COMPANY_EMAIL", "No Company Email");
    }

    @SerializedName("emp_id_digits")
    private int empIdDigits;

    public static int getEmployeeIdDigits(Context context){
        // Returns 0 when the value has never been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("EMP_ID_DIGITS", 0);
    }

    @SerializedName("company_id")
    private int companyId;

    public int getCompanyId() {
        return companyId;
    }

    /**
     * Reads the persisted value, while the instance getter above returns the in-memory field. The
     * two can differ until saveUserSession commits.
     */
    public static int getCompanyId(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("COMPANY_ID", 0);
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    /**
     * clear() removes every key in the default preferences, not only the session keys. After this
     * call, GEO_LOCATION reads as true again, and the other flags read as false or empty.
     */
    public static boolean clearSession(Context context){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.clear();
        return editor.commit();
    }

    /**
     * Writes all five fields through one editor, so a single commit stores them together. Under
     * Android's documented putString rule, a null token or company name removes that key, so later
     * reads return the getters' defaults.
     */
    public boolean saveUserSession(Context context){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("COMPANY_NAME", companyName);
        editor.putString("AUTHTOKEN", authToken);
        editor.putString("COMPANY_EMAIL", getEmail());
        editor.putInt("COMPANY_ID", getCompanyId());
        editor.putInt("EMP_ID_DIGITS", empIdDigits);
        return editor.commit();
    }

    public static boolean isContinousMode(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("CONTINOUS_MODE", false);
    }

    private static Context context;
    /**
     * The audit entry is saved before commit() runs, so the entry is written whatever the commit
     * returns.
     */
    public static boolean setContinousMode(Context context, boolean isChecked){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("CONTINOUS_MODE", isChecked);
        // Keeps the application context rather than the passed one in the static field.
        UserSession.context = context.getApplicationContext();
        AuditLog.saveAuditLog(context, "CONTINOUS_MODE", "CONTINOUS_MODE", "SUCCESS", "NONE");
        return editor.commit();
    }

    public static boolean isRfidMode(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("RFID_MODE", false);
    }

    public static boolean setRfidMode(Context context, boolean isChecked){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("RFID_MODE", isChecked);
        return editor.commit();
    }

    public static boolean isDisableCamera(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("DISABLE_CAMERA", false);
    }

    public static boolean setDisableCamera(Context context, boolean isChecked){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("DISABLE_CAMERA", isChecked);
        return editor.commit();
    }

    public static String getAllowTimeInOutWithoutCamera(Context context){
        // Stores a free-form option string rather than a boolean, and returns an empty string when
        // none has been set.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("ALLOW_TIME_IN_OUT_WITHOUT_CAMERA", "");
    }

    public static boolean setAllowTimeInOutWithoutCamera(Context context, String option){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("ALLOW_TIME_IN_OUT_WITHOUT_CAMERA", option);
        return editor.commit();
    }

    public static boolean isLocationEnable(Context context){
        // Location defaults to true, unlike the other mode flags, which default to false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("GEO_LOCATION", true);
    }

    public static boolean setLocationEnable(Context context, boolean isChecked){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("GEO_LOCATION", isChecked);
        return editor.commit();
    }
}
