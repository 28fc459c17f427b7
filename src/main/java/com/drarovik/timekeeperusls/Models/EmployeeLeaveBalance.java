/*
 * Caches per-employee leave balances in employeeLeaveBalance. save inserts one row under the
 * session's company, deleteAll empties the table, and read rebuilds objects from the columns. No
 * setters exist, so field values come from Gson or from read. Every method logs its errors and
 * does not throw: save returns false, read returns the rows built so far, and deleteAll returns
 * nothing.
 */
package com.drarovik.timekeeperusls.Models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.Utils.Converter;
import com.drarovik.timekeeperusls.Utils.UserSession;

import java.util.ArrayList;

/**
 * One employee's remaining balance of one leave type, table "employeeLeaveBalance". The field
 * names match the JSON that TransactionSyncer builds for Gson.
 */
public class EmployeeLeaveBalance {
    /**
     * This field has no getter; it is reachable only through save, read and Gson.
     */
    private int employeeId;
    private int leaveTypeId;
    private String leaveTypeName;
    private double total;

    public int getLeaveTypeId() {
        return leaveTypeId;
    }

    public String getLeaveTypeName() {
        return leaveTypeName;
    }

    public double getTotal() {
        return total;
    }

    /**
     * Stored under the session's company.
     */
    public boolean save(Context context) {
        // Declared outside the try so that finally can close the connection whether the insert
        // succeeds or throws. If the constructor itself throws, db stays null and the null check
        // skips the close.
        DbAdapter db = null;
        try {
            db = new DbAdapter(context);
            db.open();
            ContentValues values = new ContentValues();
            values.put("employeeId", employeeId);
            values.put("leaveTypeId", leaveTypeId);
            values.put("leaveTypeName", leaveTypeName);
            values.put("total", total);
            // The company comes from the session at the time of saving.
            values.put("company_id", UserSession.getCompanyId(context));
            db.getDb().insertOrThrow("employeeLeaveBalance", null, values);
            return true;
        } catch (Exception e) {
            ErrorLogs.save(context, "EmployeeLeaveBalance save " + e.getMessage());
            return false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public static void deleteAll(Context context) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            // A null where clause removes every row, whatever its company_id.
            db.getDb().delete("employeeLeaveBalance", null, null);
            db.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "EmployeeLeaveBalance deleteAll " + e.getMessage());
        }
    }

    /**
     * where is a full clause starting with WHERE (it may end with ORDER BY), or null for all rows.
     */
    public static ArrayList<EmployeeLeaveBalance> read(Context context, String where) {
        ArrayList<EmployeeLeaveBalance> list = new ArrayList<>();
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            // The nested finally blocks close the cursor and then the connection even when a
            // column read throws. The exception then reaches the outer catch, and the partly
            // filled list is returned.
            try {
            Cursor cursor = db.getDb().rawQuery("SELECT * FROM employeeLeaveBalance" + (where != null ? " " + where : ""), null);
            try {
            while (cursor.moveToNext()) {
                EmployeeLeaveBalance balance = new EmployeeLeaveBalance();
                balance.employeeId = Converter.ObjectInt(cursor, "employeeId");
                balance.leaveTypeId = Converter.ObjectInt(cursor, "leaveTypeId");
                balance.leaveTypeName = Converter.ObjectToString(cursor, "leaveTypeName");
                // The total is read as a double, so fractional balances such as 1.5 are kept.
                balance.total = Converter.ObjectToDouble(cursor, "total");
                list.add(balance);
            }
            } finally {
                cursor.close();
            }
            } finally {
                db.close();
            }
        } catch (Exception e) {
            ErrorLogs.save(context, "EmployeeLeaveBalance read " + e.getMessage());
        }
        return list;
    }
}
