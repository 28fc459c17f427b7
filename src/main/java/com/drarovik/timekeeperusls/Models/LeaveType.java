/*
 * Holds one leave type, copies it into the local SQLite table through DbAdapter, and reads rows
 * back as LeaveType objects. Each database method opens its own DbAdapter connection. Each turns
 * any exception into an ErrorLogs entry rather than throwing, so callers only see a false result
 * or a shorter list.
 */
package com.drarovik.timekeeperusls.Models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.Utils.Converter;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Leave type, table "leaveType". Filled by Gson from the server records; id is the server id.
 */
public class LeaveType {
    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    /**
     * Gson takes the flag from either key, while the database column is always "isDeductible".
     */
    @SerializedName(value = "is_deductible", alternate = {"isDeductible"})
    private boolean isDeductible;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isDeductible() {
        return isDeductible;
    }

    /**
     * Stored under the session's company.
     */
    public boolean save(Context context) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            ContentValues values = new ContentValues();
            values.put("id", getId());
            values.put("name", getName());
            values.put("isDeductible", isDeductible());
            // The company comes from UserSession at save time, not from this object, and read
            // never loads it back.
            values.put("company_id", UserSession.getCompanyId(context));
            try {
                // insertOrThrow throws on any insert failure, such as a constraint violation, so
                // the outer catch logs it and save returns false; the finally closes the
                // connection in both cases.
                db.getDb().insertOrThrow("leaveType", null, values);
            } finally {
                db.close();
            }
            return true;
        } catch (Exception e) {
            ErrorLogs.save(context, "LeaveType save " + e.getMessage());
            return false;
        }
    }

    public static void deleteAll(Context context) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            db.getDb().delete("leaveType", null, null);
            db.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "LeaveType deleteAll " + e.getMessage());
        }
    }

    /**
     * where is a full clause starting with WHERE, or null for every leave type.
     */
    public static ArrayList<LeaveType> read(Context context, String where) {
        ArrayList<LeaveType> list = new ArrayList<>();
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            try {
            // The clause is appended after one space with no bound arguments, so any values must
            // already be in the text; for example "WHERE id = 3" gives "SELECT * FROM leaveType
            // WHERE id = 3".
            Cursor cursor = db.getDb().rawQuery("SELECT * FROM leaveType" + (where != null ? " " + where : ""), null);
            try {
            while (cursor.moveToNext()) {
                LeaveType leaveType = new LeaveType();
                // Converter reads each value by column name, so these names must match the columns
                // written in save.
                leaveType.id = Converter.ObjectInt(cursor, "id");
                leaveType.name = Converter.ObjectToString(cursor, "name");
                leaveType.isDeductible = Converter.ObjectToBoolean(cursor, "isDeductible");
                list.add(leaveType);
            }
            } finally {
                cursor.close();
            }
            } finally {
                db.close();
            }
        } catch (Exception e) {
            ErrorLogs.save(context, "LeaveType read " + e.getMessage());
        }
        // On an exception the list holds the rows read before it, possibly none, but is never
        // null.
        return list;
    }
}
