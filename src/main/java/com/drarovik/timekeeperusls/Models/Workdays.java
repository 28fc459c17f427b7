/*
 * Holds one employee's working weekdays with the employee and schedule ids, and stores them in or
 * reads them from the local "workDays" table. Instances are filled either by Gson or by get, which
 * writes the fields directly since there are no setters. save inserts a row, get reads back the
 * first matching row, and deleteAll clears the table. Every method logs exceptions to ErrorLogs
 * instead of throwing.
 */
package com.drarovik.timekeeperusls.Models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.Utils.Converter;
import com.drarovik.timekeeperusls.Utils.UserSession;

/**
 * An employee's working weekdays, table "workDays". The field names match the JSON that
 * TransactionSyncer builds for Gson.
 */
public class Workdays {
    /**
     * Each flag is true when the employee works that weekday; false is also the default when
     * nothing was loaded.
     */
    private boolean isMonday;
    private boolean isTuesday;
    private boolean isWednesday;
    private boolean isThursday;
    private boolean isFriday;
    private boolean isSaturday;
    private boolean isSunday;
    /**
     * The employeeId and scheduleId fields default to 0 when no row matched in get.
     */
    private int employeeId;
    private int scheduleId;

    /**
     * get creates an empty instance with this constructor and assigns the columns straight into
     * its fields.
     */
    public Workdays() {
    }

    public boolean isMonday() {
        return isMonday;
    }

    public boolean isTuesday() {
        return isTuesday;
    }

    public boolean isWednesday() {
        return isWednesday;
    }

    public boolean isThursday() {
        return isThursday;
    }

    public boolean isFriday() {
        return isFriday;
    }

    public boolean isSaturday() {
        return isSaturday;
    }

    public boolean isSunday() {
        return isSunday;
    }

    /**
     * Stored under the session's company.
     */
    public boolean save(Context context) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            ContentValues values = new ContentValues();
            values.put("isMonday", isMonday);
            values.put("isTuesday", isTuesday);
            values.put("isWednesday", isWednesday);
            values.put("isThursday", isThursday);
            values.put("isFriday", isFriday);
            values.put("isSaturday", isSaturday);
            values.put("isSunday", isSunday);
            values.put("employeeId", employeeId);
            values.put("scheduleId", scheduleId);
            // The company is taken from UserSession when saving, not held in this object.
            values.put("company_id", UserSession.getCompanyId(context));
            db.getDb().insertOrThrow("workDays", null, values);
            db.close();
            return true;
        } catch (Exception e) {
            ErrorLogs.save(context, "Workdays save " + e.getMessage());
            return false;
        }
    }

    public static void deleteAll(Context context) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            // With no where clause this removes every row, whatever its company_id.
            db.getDb().delete("workDays", null, null);
            db.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "Workdays deleteAll " + e.getMessage());
        }
    }

    /**
     * The first row matching where (a full clause starting with WHERE, its ? bound to args). With
     * no match every day reads as not a workday.
     */
    public static Workdays get(Context context, String where, String... args) {
        Workdays workdays = new Workdays();
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            // Each ? in where is bound to the next element of args in order; for example get(ctx,
            // "WHERE employeeId = ?", "12") runs "SELECT * FROM workDays WHERE employeeId = ?"
            // with "12" bound.
            Cursor cursor = db.getDb().rawQuery("SELECT * FROM workDays" + (where != null ? " " + where : ""), args);
            // Only the first row is used and any further matches are ignored; with no row every
            // flag stays false and both ids stay 0.
            if (cursor.moveToFirst()) {
                workdays.isMonday = Converter.ObjectToBoolean(cursor, "isMonday");
                workdays.isTuesday = Converter.ObjectToBoolean(cursor, "isTuesday");
                workdays.isWednesday = Converter.ObjectToBoolean(cursor, "isWednesday");
                workdays.isThursday = Converter.ObjectToBoolean(cursor, "isThursday");
                workdays.isFriday = Converter.ObjectToBoolean(cursor, "isFriday");
                workdays.isSaturday = Converter.ObjectToBoolean(cursor, "isSaturday");
                workdays.isSunday = Converter.ObjectToBoolean(cursor, "isSunday");
                workdays.employeeId = Converter.ObjectInt(cursor, "employeeId");
                workdays.scheduleId = Converter.ObjectInt(cursor, "scheduleId");
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "Workdays get " + e.getMessage());
        }
        // The instance is returned even after an exception, so a failed read looks the same as an
        // employee with no workdays.
        return workdays;
    }
}
