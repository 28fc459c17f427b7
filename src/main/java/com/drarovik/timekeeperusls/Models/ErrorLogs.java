/*
 * Keeps a log of error messages in the local errorLogs table, each row holding the message text
 * and a timestamp string. Other models call the static save(context, message) from their catch
 * blocks. The instance save stores this object's message, and read returns all rows with the
 * newest id first. Each method opens its own DbAdapter connection.
 */
package com.drarovik.timekeeperusls.Models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.Utils.DateTimeHandler;
import com.drarovik.timekeeperusls.Utils.Debugger;

import java.util.ArrayList;
import java.util.Date;

public class ErrorLogs {
    private int id;
    /**
     * Holds the message text, exposed through getName and setName and stored in the error_logs
     * column.
     */
    private String errorLogs;
    private Date date;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return errorLogs;
    }

    public void setName(String name) {
        this.errorLogs = name;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Rows come back in descending id order, so the latest entries are first. The cursor and
     * connection are closed in finally whether or not reading fails.
     */
    public static ArrayList<ErrorLogs> read(Context context) {
        ArrayList<ErrorLogs> errorLogs = new ArrayList<>();
        DbAdapter db = null;
        Cursor cursor = null;

        try {
            db = new DbAdapter(context);
            db.open();

            String selectQuery = "SELECT * FROM errorLogs ORDER BY id DESC";
            cursor = db.getDb().rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    ErrorLogs errorLog = new ErrorLogs();
                    errorLog.setId(cursor.getInt(
                            cursor.getColumnIndex(
                                    "id"
                            )
                    ));

                    errorLog.setName(cursor.getString(
                            cursor.getColumnIndex(
                                    "error_logs"
                            )
                    ));

                    // The date column holds the string written by DateTimeHandler.getTimeForError
                    // in save, and convertStringtoDateForError parses it here.
                    errorLog.setDate(
                            DateTimeHandler.convertStringtoDateForError(
                                    cursor.getString(
                                            cursor.getColumnIndex(
                                                    "date"
                                            )
                                    )
                            )
                    );

                    errorLogs.add(errorLog);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A read failure is itself recorded as a new error row through the static save.
            save(context, "ErrorLogs read " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return errorLogs;
    }

    /**
     * Stamps the message with the current time; the date field is ignored when saving.
     */
    public boolean save(Context context) {
        boolean result = false;
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            ContentValues initialValues = new ContentValues();
            Date now = new Date();
            initialValues.put("error_logs", getName());
            initialValues.put("date", DateTimeHandler.getTimeForError(now));

            db.getDb().insertOrThrow(
                    "errorLogs",
                    null,
                    initialValues
            );
            db.close();
            result = true;
        } catch (Exception e) {
            // A failure here is handed to the static save, which opens its own connection.
            save(context, "ErrorLogs save " +e.getMessage());
        }
        return result;
    }


    /**
     * Shared error sink whose own insert failures go only to Debugger.logD and never back into
     * ErrorLogs, so logging cannot recurse. Returns true only when the row was inserted.
     */
    public static boolean save(Context context, String message) {
        boolean result = false;
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            ContentValues initialValues = new ContentValues();
            Date now = new Date();
            initialValues.put("error_logs", message);
            initialValues.put("date", DateTimeHandler.getTimeForError(now));

            db.getDb().insertOrThrow(
                    "errorLogs",
                    null,
                    initialValues
            );
            db.close();
            result = true;
        } catch (Exception e) {
            Debugger.logD("ErrorLogs save error " + e.getMessage());
        }
        return result;
    }
}
