/*
 * Stores time in/out punches in the local employee_logs table and tracks each one through syncing.
 * save stamps a new row with the current local date and time and marks it unsynced. Later calls on
 * the same object flag it synced, attach a server reference id or an error message, or delete it,
 * each matching the row by the id that save or fromCursor set. List reads run one company-scoped
 * join, and fromCursor builds each log together with a filled Employee. Two interval checks read
 * the employee's latest log on a date to decide whether a new punch must wait, reporting the
 * remaining minutes through the shared static Constants.waitingMinutes.
 */
package com.drarovik.timekeeperusls.Models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.preference.PreferenceManager;

import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.Utils.Constants;
import com.drarovik.timekeeperusls.Utils.Converter;
import com.drarovik.timekeeperusls.Utils.DateTimeHandler;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.SettingsHandler;
import com.drarovik.timekeeperusls.Utils.UserSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * One time in/out punch, table "employee_logs". date is stored as "yyyy-MM-dd" and log_time as
 * "HH:mm:ss", both in device local time. employee holds the employee's server id (ypo_id).
 */
public class EmployeeLogs implements Parcelable {
    private int id;
    private int employeeId;
    private String date;
    private String logTime;
    private String logType;
    private String logImg;
    private String syncId;
    /**
     * Defaults to empty text so a log saved without coordinates stores "" rather than null;
     * fromCursor keeps the same rule by mapping a null column to "".
     */
    private String longitude = "";
    private String latitude = "";
    private boolean sync;
    private boolean locationEnable;
    private String lastSyncedDate;
    private String referenceId;
    private String errorMessage;

    /**
     * Filled by fromCursor from the joined employee columns; a log made with the no-arg
     * constructor holds an empty Employee instead.
     */
    public Employee employeeObject = new Employee();

    /**
     * The LEFT JOIN keeps logs whose employee row is missing, with the employee columns null. The
     * emp_ypo_id and emp_code aliases give fromCursor names distinct from employee_logs' own
     * columns. The single placeholder is the company id, which read always binds first, so
     * placeholders in an appended clause take the following arguments.
     */
    private static final String SELECT = "SELECT employee_logs.*, employee.ypo_id AS emp_ypo_id,"
            + " employee.employee_id AS emp_code, employee.firstname, employee.middlename,"
            + " employee.lastname, employee.full_name, employee.rfid"
            + " FROM employee_logs LEFT JOIN employee ON employee_logs.employee = employee.ypo_id"
            + " WHERE employee_logs.company_id = ? ";

    public EmployeeLogs() {
    }

    public int getId() {
        return id;
    }

    public int getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(int employeeId) {
        this.employeeId = employeeId;
    }

    public String getDate() {
        return date;
    }

    public String getLogTime() {
        return logTime;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getLogImg() {
        return logImg;
    }

    public void setLogImg(String logImg) {
        this.logImg = logImg;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public boolean isSync() {
        return sync;
    }

    public boolean isLocationEnable() {
        return locationEnable;
    }

    public String getLastSyncedDate() {
        return lastSyncedDate;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * The date as "MMM. dd, yyyy", or the stored text when it does not parse.
     */
    public String getDisplayDate() {
        Date parsed = DateTimeHandler.convertStringtoDate2(date);
        return parsed != null ? DateToString.displayFormat(parsed) : date;
    }

    /**
     * The log time as "hh:mm AM/PM", or the stored text when it does not parse.
     */
    public String getDisplayLogTime() {
        String display = logTime != null ? DateTimeHandler.convert24to12(logTime) : null;
        return display != null ? display : logTime;
    }

    /**
     * Inserts a new unsynced log for the session's company, stamped with the current date and
     * time. The caller sets the employee, type, image, sync id and coordinates.
     */
    public boolean save(Context context) {
        try {
            // One Date feeds both fields so they describe the same instant; two separate reads of
            // the clock could straddle midnight and pair the next day's date with the previous
            // day's time.
            Date now = new Date();
            date = DateTimeHandler.convertDatetoStringDate(now);
            logTime = DateTimeHandler.convertDatetoStringTime(now);
            sync = false;
            // The session's location setting is recorded with the punch, so later reads show the
            // setting as it was when the log was made.
            locationEnable = UserSession.isLocationEnable(context);

            DbAdapter db = new DbAdapter(context);
            db.open();
            ContentValues values = new ContentValues();
            values.put("employee", getEmployeeId());
            values.put("date", date);
            values.put("log_time", logTime);
            values.put("log_type", getLogType());
            values.put("log_img", getLogImg());
            values.put("sync_id", getSyncId());
            values.put("longitude", getLongitude());
            values.put("latitude", getLatitude());
            values.put("company_id", UserSession.getCompanyId(context));
            values.put("is_sync", 0);
            values.put("location_enable", locationEnable ? 1 : 0);
            // insertOrThrow returns the new row id as a long and throws on failure, which lands in
            // the catch and returns false. The id kept here is what update and deleteUnsyncedLog
            // later match on.
            id = (int) db.getDb().insertOrThrow("employee_logs", null, values);
            db.close();
            return true;
        } catch (Exception e) {
            ErrorLogs.save(context, "EmployeeLogs save " + e.getMessage());
            return false;
        }
    }

    /**
     * Matches the row by this object's id. The count of changed rows is ignored, so an id that
     * matches nothing still returns true; only an exception gives false.
     */
    private boolean update(Context context, String table, ContentValues values) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            db.getDb().update(table, values, "id = ?", new String[]{String.valueOf(getId())});
            db.close();
            return true;
        } catch (Exception e) {
            ErrorLogs.save(context, "EmployeeLogs update " + e.getMessage());
            return false;
        }
    }

    /**
     * The in-memory flag is set only when the update did not throw, keeping it in step with the
     * row; attachSyncReferenceId and attachMessage follow the same pattern.
     */
    public void convertSyncStatus(Context context) {
        ContentValues values = new ContentValues();
        values.put("is_sync", 1);
        values.put("lastSyncedDate", DateToString.dateTimeFormat2(new Date()));
        if (update(context, "employee_logs", values)) {
            sync = true;
        }
    }

    public void attachSyncReferenceId(Context context, String referenceId) {
        ContentValues values = new ContentValues();
        values.put("referenceId", referenceId);
        if (update(context, "employee_logs", values)) {
            this.referenceId = referenceId;
        }
    }

    /**
     * Stores the sync error message on this log's row in the given table.
     */
    public void attachMessage(Context context, String table, String message) {
        ContentValues values = new ContentValues();
        values.put("syncErrorMessage", message);
        if (update(context, table, values)) {
            errorMessage = message;
        }
    }

    public void deleteUnsyncedLog(Context context) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            // The is_sync = 0 condition leaves an already synced row in place even when this is
            // called on it, and no error is raised in that case.
            db.getDb().delete("employee_logs", "id = ? AND is_sync = 0", new String[]{String.valueOf(getId())});
            db.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "EmployeeLogs deleteUnsyncedLog " + e.getMessage());
        }
    }

    /**
     * Logs of the session's company joined with their employee. andClause is appended as given:
     * it starts with AND and may end with ORDER BY or LIMIT.
     */
    public static ArrayList<EmployeeLogs> read(Context context, String andClause) {
        // andClause becomes part of the SQL text itself; values belong in the args of the
        // three-argument overload, which binds them after the company id.
        return read(context, andClause, null);
    }

    static ArrayList<EmployeeLogs> read(Context context, String andClause, String[] args) {
        // The company id always takes slot 0 for the placeholder in SELECT. For example, args
        // {"12", "2"} give allArgs of length 3 holding the company id, then "12" and "2"; null
        // args give length 1.
        String[] allArgs = new String[1 + (args != null ? args.length : 0)];
        allArgs[0] = String.valueOf(UserSession.getCompanyId(context));
        if (args != null) {
            System.arraycopy(args, 0, allArgs, 1, args.length);
        }

        ArrayList<EmployeeLogs> list = new ArrayList<>();
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            // A null andClause leaves only the company filter, returning every log of the
            // session's company in database order.
            Cursor cursor = db.getDb().rawQuery(SELECT + (andClause != null ? andClause : ""), allArgs);
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "EmployeeLogs read " + e.getMessage());
        }
        return list;
    }

    private static EmployeeLogs fromCursor(Cursor cursor) {
        EmployeeLogs log = new EmployeeLogs();
        log.id = Converter.ObjectInt(cursor, "id");
        log.employeeId = Converter.ObjectInt(cursor, "employee");
        log.date = Converter.ObjectToString(cursor, "date");
        log.logTime = Converter.ObjectToString(cursor, "log_time");
        log.logType = Converter.ObjectToString(cursor, "log_type");
        log.logImg = Converter.ObjectToString(cursor, "log_img");
        log.syncId = Converter.ObjectToString(cursor, "sync_id");
        String longitude = Converter.ObjectToString(cursor, "longitude");
        String latitude = Converter.ObjectToString(cursor, "latitude");
        log.longitude = longitude != null ? longitude : "";
        log.latitude = latitude != null ? latitude : "";
        log.sync = Converter.ObjectToBoolean(cursor, "is_sync");
        log.locationEnable = Converter.ObjectToBoolean(cursor, "location_enable");
        log.lastSyncedDate = Converter.ObjectToString(cursor, "lastSyncedDate");
        log.referenceId = Converter.ObjectToString(cursor, "referenceId");
        log.errorMessage = Converter.ObjectToString(cursor, "syncErrorMessage");

        // When the LEFT JOIN finds no employee, these columns are null in the cursor and the
        // Employee is built from those nulls.
        Employee employee = new Employee();
        employee.setId(Converter.ObjectInt(cursor, "emp_ypo_id"));
        employee.setEmployeeId(Converter.ObjectToString(cursor, "emp_code"));
        employee.setFirstname(Converter.ObjectToString(cursor, "firstname"));
        employee.setMiddlename(Converter.ObjectToString(cursor, "middlename"));
        employee.setLastname(Converter.ObjectToString(cursor, "lastname"));
        employee.setFullName(Converter.ObjectToString(cursor, "full_name"));
        employee.setRfid(Converter.ObjectToString(cursor, "rfid"));
        log.employeeObject = employee;
        return log;
    }

    /**
     * Logs dated from..to ("yyyy-MM-dd", both ends included). Unless allRecords is set, only logs
     * whose is_sync equals isSync are returned.
     */
    public static ArrayList<EmployeeLogs> readForExport(Context context, int isSync, boolean allRecords, String from, String to) {
        // Dates are compared as text. This orders correctly because "yyyy-MM-dd" is zero-padded,
        // so a month "09" sorts before "10". With allRecords set, the isSync argument is not used.
        if (allRecords) {
            return read(context, " AND employee_logs.date >= ? AND employee_logs.date <= ? ORDER BY employee_logs.id",
                    new String[]{from, to});
        }
        return read(context, " AND employee_logs.date >= ? AND employee_logs.date <= ? AND employee_logs.is_sync = ?"
                + " ORDER BY employee_logs.id", new String[]{from, to, String.valueOf(isSync)});
    }

    /**
     * Counts unsynced rows over the whole table, without the company filter the list reads apply;
     * returns 0 when the query fails.
     */
    public static int getUnSyncLogsCount(Context context) {
        int count = 0;
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            Cursor cursor = db.getDb().rawQuery("SELECT COUNT(id) AS count FROM employee_logs WHERE is_sync = 0", null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("count"));
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "EmployeeLogs getUnSyncLogsCount " + e.getMessage());
        }
        return count;
    }

    /**
     * Deletes the session company's synced logs dated from..to ("yyyy-MM-dd", both included).
     */
    public static void clearSyncedLogs(Context context, String from, String to) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            // Only rows already synced (is_sync = 1) in the date range and belonging to the
            // session's company are removed; unsynced punches survive.
            db.getDb().delete("employee_logs", "is_sync = 1 AND date >= ? AND date <= ? AND company_id = ?",
                    new String[]{from, to, String.valueOf(UserSession.getCompanyId(context))});
            db.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "EmployeeLogs clearSyncedLogs " + e.getMessage());
        }
    }

    /**
     * Removes every row of employee_logs regardless of company or sync state.
     */
    public static void delete(Context context) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            db.getDb().delete("employee_logs", null, null);
            db.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "EmployeeLogs delete " + e.getMessage());
        }
    }

    /**
     * True while this employee's latest log on date is younger than the "log_interval" preference
     * (minutes; the number at the start of the chosen item, none or 0 means no interval).
     * Constants.waitingMinutes is set to the minutes still to wait, 0 when not blocked.
     */
    public static boolean checkIfIntervalNotPassed(Context context, int empId, String date) {
        // The preference text is reduced to its leading digits, so "15 minutes" gives 15, while an
        // empty value gives 0, which isWithin treats as no interval.
        String setting = PreferenceManager.getDefaultSharedPreferences(context).getString("log_interval", "");
        return isWithin(context, empId, date, leadingNumber(setting), null);
    }

    /**
     * True while the break interval stored by SettingsHandler.setMinutesInterval2 has not passed
     * since this employee's time out, when that OUT is the employee's latest log on date.
     * Constants.waitingMinutes is set to the minutes still to wait, 0 when not blocked.
     */
    public static boolean checkOutInterval(Context context, int empId, String date) {
        return isWithin(context, empId, date, SettingsHandler.getMinutesInterval2(context), Constants.OUT);
    }

    private static boolean isWithin(Context context, int empId, String date, int minutes, String lastLogType) {
        // Reset before any early return, so callers always read 0 whenever the result is false.
        Constants.waitingMinutes = 0;
        if (minutes <= 0) {
            return false;
        }
        // The latest log is taken by highest id, that is, insertion order, not by comparing
        // log_time values.
        ArrayList<EmployeeLogs> logs = read(context,
                " AND employee_logs.employee = ? AND employee_logs.date = ? ORDER BY employee_logs.id DESC LIMIT 1",
                new String[]{String.valueOf(empId), date});
        // A null lastLogType accepts any latest log. For checkOutInterval, a latest log that is
        // not OUT means no break is running, so nothing is blocked.
        if (logs.isEmpty() || (lastLogType != null && !lastLogType.equals(logs.get(0).getLogType()))) {
            return false;
        }
        try {
            EmployeeLogs last = logs.get(0);
            // Parsed in the device's default time zone, matching how save stored the local date
            // and time; a parse failure falls to the catch and does not block.
            Date loggedAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(last.getDate() + " " + last.getLogTime());
            // The long constant keeps minutes * 60000 in long arithmetic. Example: a log at
            // 10:00:00 with a 15 minute interval, checked at 10:05:30, leaves 570000 ms.
            long remainingMillis = loggedAt.getTime() + minutes * 60000L - System.currentTimeMillis();
            if (remainingMillis <= 0) {
                return false;
            }
            // Rounds up to whole minutes: 570000 + 59999 = 629999, and 629999 / 60000 = 10. Even 1
            // ms left reports 1 minute, so the wait never shows 0 while blocked.
            Constants.waitingMinutes = (remainingMillis + 59999) / 60000;
            return true;
        } catch (Exception e) {
            ErrorLogs.save(context, "EmployeeLogs interval " + e.getMessage());
            return false;
        }
    }

    /**
     * Reads only the digits at the start of the trimmed text: "30 min" gives 30, "abc" or null
     * gives 0, and a sign is not recognised.
     */
    private static int leadingNumber(String text) {
        int value = 0;
        int i = 0;
        String trimmed = text == null ? "" : text.trim();
        while (i < trimmed.length() && Character.isDigit(trimmed.charAt(i))) {
            value = value * 10 + (trimmed.charAt(i) - '0');
            i++;
        }
        return value;
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them; a field added to one method
     * needs the same position in the other.
     */
    protected EmployeeLogs(Parcel in) {
        id = in.readInt();
        employeeId = in.readInt();
        date = in.readString();
        logTime = in.readString();
        logType = in.readString();
        logImg = in.readString();
        syncId = in.readString();
        longitude = in.readString();
        latitude = in.readString();
        sync = in.readByte() != 0;
        locationEnable = in.readByte() != 0;
        lastSyncedDate = in.readString();
        referenceId = in.readString();
        errorMessage = in.readString();
        employeeObject = in.readParcelable(Employee.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(employeeId);
        dest.writeString(date);
        dest.writeString(logTime);
        dest.writeString(logType);
        dest.writeString(logImg);
        dest.writeString(syncId);
        dest.writeString(longitude);
        dest.writeString(latitude);
        // Booleans travel as single bytes and are restored by the != 0 test in the Parcel
        // constructor.
        dest.writeByte((byte) (sync ? 1 : 0));
        dest.writeByte((byte) (locationEnable ? 1 : 0));
        dest.writeString(lastSyncedDate);
        dest.writeString(referenceId);
        dest.writeString(errorMessage);
        dest.writeParcelable(employeeObject, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild logs, and arrays of logs, from a Parcel through the Parcel
     * constructor.
     */
    public static final Creator<EmployeeLogs> CREATOR = new Creator<EmployeeLogs>() {
        @Override
        public EmployeeLogs createFromParcel(Parcel in) {
            return new EmployeeLogs(in);
        }

        @Override
        public EmployeeLogs[] newArray(int size) {
            return new EmployeeLogs[size];
        }
    };
}
