/*
 * Writes and reads rows of the auditLog table through DbAdapter, with each call opening its own
 * connection and closing it when done. saveAuditLog inserts the module, action, status and
 * employee name; read returns entries with dateTime parsed from the stored text. Both catch every
 * exception and record it with ErrorLogs instead of throwing, so a failure reaches callers only as
 * a missing row or a short list.
 */
package com.drarovik.timekeeperusls.Models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.Utils.Converter;
import com.drarovik.timekeeperusls.Utils.DateStringToDate;

import java.util.ArrayList;
import java.util.Date;

/**
 * One audit entry, table "auditLog". dateTime is filled by the table default with the local time.
 */
public class AuditLog {
    private String module;
    /**
     * Filled only by read, parsed from the stored text by DateStringToDate.dateTimeDbFormat.
     */
    private Date dateTime;
    private String action;
    private String employeeName;
    private String status;

    public String getModule() {
        return module;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public String getAction() {
        return action;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public String getStatus() {
        return status;
    }

    /**
     * No dateTime is supplied in the values; the table default provides it.
     */
    public static void saveAuditLog(Context context, String module, String action, String status, String employeeName) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            ContentValues values = new ContentValues();
            values.put("module", module);
            values.put("action", action);
            values.put("status", status);
            values.put("employeeName", employeeName);
            // insertOrThrow turns a failed insert into an exception, which the catch records in
            // ErrorLogs together with its message.
            db.getDb().insertOrThrow("auditLog", null, values);
            db.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "AuditLog save " + e.getMessage());
        }
    }

    /**
     * Newest entries first. A module of null, "" or "All" returns every entry; any other text
     * keeps the entries of that module.
     */
    public static ArrayList<AuditLog> read(Context context, String module) {
        ArrayList<AuditLog> list = new ArrayList<>();
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            Cursor cursor;
            // Null is tested first so that isEmpty and equalsIgnoreCase never run on null; "ALL"
            // and "all" also select every entry.
            if (module == null || module.isEmpty() || module.equalsIgnoreCase("All")) {
                // Descending id is what puts the newest entries first.
                cursor = db.getDb().rawQuery("SELECT * FROM auditLog ORDER BY id DESC", null);
            } else {
                // The module is passed as a bound argument rather than joined into the SQL, so
                // quotes in it need no escaping.
                cursor = db.getDb().rawQuery("SELECT * FROM auditLog WHERE module = ? ORDER BY id DESC",
                        new String[]{module});
            }
            while (cursor.moveToNext()) {
                AuditLog auditLog = new AuditLog();
                auditLog.module = Converter.ObjectToString(cursor, "module");
                auditLog.dateTime = DateStringToDate.dateTimeDbFormat(Converter.ObjectToString(cursor, "dateTime"));
                auditLog.action = Converter.ObjectToString(cursor, "action");
                auditLog.employeeName = Converter.ObjectToString(cursor, "employeeName");
                auditLog.status = Converter.ObjectToString(cursor, "status");
                list.add(auditLog);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "AuditLog read " + e.getMessage());
        }
        // After a failure the list holds whatever rows were read before the exception, possibly
        // none.
        return list;
    }
}
