/*
 * Stores work-on-restday requests in the local SQLite table "workOnRestday" and moves them between
 * Android components as Parcels. Each record carries the inherited request fields from
 * Application, plus an offset-hours flag kept here. The static readers (load, readUnsyncedRecords,
 * count, getWorkonRestdayCount) each open their own DbAdapter and close it before returning. save
 * expects the caller to pass an adapter that is already open. The sync helpers (changeSyncStatus,
 * saveSyncErrorMessage, clearSyncErrorMessages, syncErrorRestday) each update a single row by id,
 * so a record must have a database id before they affect anything.
 */
package com.drarovik.timekeeperusls.Models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.Utils.DateStringToDate;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.UserSession;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Adds one field to the shared Application request fields and implements Parcelable, so instances
 * can be passed in Intents or Bundles.
 */
public class WorkOnRestday extends Application implements Parcelable {
    /**
     * Kept as a String rather than a boolean. It is copied unchanged to and from the isOffsetHours
     * column and the Parcel.
     */
    private String isOffsetHours;

    public WorkOnRestday() {
    }

    public String getIsOffsetHours() {
        return isOffsetHours;
    }

    public void setIsOffsetHours(String isApplyOffsetHours) {
        this.isOffsetHours = isApplyOffsetHours;
    }

    /////// parcelable
    protected WorkOnRestday(Parcel in) {
        // Each field is read in exactly the order writeToParcel writes it, ending with
        // isOffsetHours. Adding, removing or reordering a field on one side only shifts every
        // later read onto the wrong value.
        super.setId(in.readInt());
        super.setEmployeeId(in.readInt());
        super.setEmployeeName(in.readString());
        super.setReason(in.readString());
        super.setStatus(in.readString());
        super.setRemarks(in.readString());
        super.setHours(in.readDouble());
        // A byte stands in for the boolean: writeToParcel writes 1 for true and 0 for false, and
        // any nonzero byte reads back as true.
        super.setSync(in.readByte() != 0);
        super.setDate((Date) in.readSerializable());
        super.setRequestedDate((Date) in.readSerializable());
        super.setReferenceNo(in.readString());
        this.setIsOffsetHours(in.readString());
    }

    /**
     * Android uses this static field to rebuild instances from a Parcel, and it must keep the name
     * CREATOR. Both of its methods delegate to the Parcel constructor and to a plain array of the
     * requested size.
     */
    public static final Creator<WorkOnRestday> CREATOR = new Creator<WorkOnRestday>() {
        @Override
        public WorkOnRestday createFromParcel(Parcel in) {
            return new WorkOnRestday(in);
        }

        @Override
        public WorkOnRestday[] newArray(int size) {
            return new WorkOnRestday[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the fields listed here travel through the Parcel. The review, approval,
        // recommendation, lastSyncedDate and syncErrorMessage values are not written, so they come
        // out null or default on the receiving side.
        dest.writeInt(super.getId());
        dest.writeInt(super.getEmployeeId());
        dest.writeString(super.getEmployeeName());
        dest.writeString(super.getReason());
        dest.writeString(super.getStatus());
        dest.writeString(super.getRemarks());
        dest.writeDouble(super.getHours());
        dest.writeByte((byte) (super.isSync() ? 1 : 0));
        dest.writeSerializable(super.getDate());
        dest.writeSerializable(super.getRequestedDate());
        dest.writeString(super.getReferenceNo());
        dest.writeString(this.getIsOffsetHours());
    }

    /////// parcelable

    public static void deleteSelected(Context context, int employeeId, DbAdapter dbAdapter) {
        try {
            // Deletes every row for the employee that is already marked synced (isSync = '1'),
            // leaving unsynced rows in place. The adapter is supplied and owned by the caller,
            // which must have opened it. Failures are logged rather than thrown.
            dbAdapter.getDb().delete("workOnRestday", "employeeId" + " = '" + employeeId + "' " + " AND isSync = '1'", null);

        } catch (Exception e) {
            ErrorLogs.save(context, "deleteSelected " + e.getMessage());
        }
    }

    /**
     * qryString, when not null, is appended after a single space to "SELECT * FROM workOnRestday".
     * A caller passing "WHERE employeeId = 5 ORDER BY date" therefore runs the whole statement,
     * and a null value returns every row.
     */
    public static ArrayList<WorkOnRestday> load(Context context, String qryString) {
        DbAdapter dbAdapter;
        dbAdapter = new DbAdapter(context);
        dbAdapter.open();
        ArrayList<WorkOnRestday> workOnRestdays = new ArrayList<>();
        Date dtDate;
        Date dtDateRequested;
        String qry = "SELECT * FROM workOnRestday";

        Cursor cursor = null;
        try {
            if (qryString != null) {
                qry = qry + " " + qryString;
            }
            cursor = dbAdapter.getDb().rawQuery(qry, null);
            if (cursor.moveToFirst()) {
                do {
                    WorkOnRestday workOnRestday = new WorkOnRestday();
                    // The date column is parsed with the date-only database format, while
                    // requestedDate uses the date-time format, so the two columns are expected to
                    // hold different layouts.
                    dtDate = DateStringToDate.dbFormat(cursor.getString(cursor.getColumnIndex("date")));
                    dtDateRequested = DateStringToDate.dateTimeDbFormat(cursor.getString(cursor.getColumnIndex("requestedDate")));

                    workOnRestday.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    workOnRestday.setEmployeeId(cursor.getInt(cursor.getColumnIndex("employeeId")));
                    workOnRestday.setEmployeeName(cursor.getString(cursor.getColumnIndex("employeeName")));
                    workOnRestday.setDate(dtDate);
                    workOnRestday.setHours(cursor.getDouble(cursor.getColumnIndex("hours")));
                    workOnRestday.setReason(cursor.getString(cursor.getColumnIndex("reason")));
                    workOnRestday.setRequestedDate(dtDateRequested);
                    // Any positive integer in isSync counts as synced, and 0 counts as unsynced.
                    workOnRestday.setSync(cursor.getInt(cursor.getColumnIndex("isSync")) > 0);
                    workOnRestday.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    workOnRestday.setLastSyncedDate(cursor.getString(cursor.getColumnIndex("lastSyncedDate")));
                    workOnRestday.setDateRequestedString(cursor.getString(cursor.getColumnIndex("lastSyncedDate")));
                    workOnRestday.setSyncErrorMessage(cursor.getString(cursor.getColumnIndex("syncErrorMessage")));

                    workOnRestday.setReviewedBy(cursor.getString(cursor.getColumnIndex("reviewedBy")));
                    workOnRestday.setReviewedDate(cursor.getString(cursor.getColumnIndex("reviewedDate")));
                    workOnRestday.setReviewStatus(cursor.getString(cursor.getColumnIndex("reviewStatus")));
                    workOnRestday.setReviewedStatus(cursor.getString(cursor.getColumnIndex("reviewedStatus")));
                    workOnRestday.setReviewedRemarks(cursor.getString(cursor.getColumnIndex("reviewedRemarks")));

                    workOnRestday.setApprovedBy(cursor.getString(cursor.getColumnIndex("approvedBy")));
                    workOnRestday.setApprovedDate(cursor.getString(cursor.getColumnIndex("approvedDate")));
                    workOnRestday.setApproveStatus(cursor.getString(cursor.getColumnIndex("approveStatus")));
                    workOnRestday.setApprovedStatus(cursor.getString(cursor.getColumnIndex("approvedStatus")));
                    workOnRestday.setApprovedRemarks(cursor.getString(cursor.getColumnIndex("approvedRemarks")));

                    workOnRestday.setRecommendedBy(cursor.getString(cursor.getColumnIndex("recommendedBy")));
                    workOnRestday.setRecommendedDate(cursor.getString(cursor.getColumnIndex("recommendedDate")));
                    workOnRestday.setRecommendStatus(cursor.getString(cursor.getColumnIndex("recommendStatus")));
                    workOnRestday.setRecommendedStatus(cursor.getString(cursor.getColumnIndex("recommendedStatus")));
                    workOnRestday.setRecommendedRemarks(cursor.getString(cursor.getColumnIndex("recommendedRemarks")));
                    workOnRestday.setReferenceNo(cursor.getString(cursor.getColumnIndex("reference_no")));
                    // This fills every column that save writes, unlike readUnsyncedRecords, which
                    // leaves the review, approval, recommendation, reference and offset fields
                    // unset.
                    workOnRestday.setIsOffsetHours(cursor.getString(cursor.getColumnIndex("isOffsetHours")));
                    workOnRestdays.add(workOnRestday);

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            // If any row fails to parse, the rows already added stay in the list and the partial
            // list is returned. Callers cannot tell an error from a short result.
            ErrorLogs.save(context, "WorkOnRestday load error " + e.getMessage());
        } finally {
            // The cursor may still be null if rawQuery threw, hence the check. The adapter is
            // closed on every path.
            if (cursor != null)
                cursor.close();
            dbAdapter.close();
        }
        return workOnRestdays;
    }

    /**
     * Returns only rows with isSync = 0, filling the core and sync fields that an upload needs.
     * Errors are logged and yield whatever rows were read before the failure, or an empty list.
     */
    public static ArrayList<WorkOnRestday> readUnsyncedRecords(Context context) {
        ArrayList<WorkOnRestday> workOnRestdays = new ArrayList<>();
        try {
            DbAdapter dbAdapter = new DbAdapter(context);
            dbAdapter.open();
            try {
            Date dtDate;
            Date dtDateRequested;
            String qry = "SELECT * FROM workOnRestday WHERE isSync = 0";

            Cursor cursor = dbAdapter.getDb().rawQuery(qry, null);
            // The nested try/finally blocks close the cursor first and then the adapter, even when
            // reading a row throws. The outer catch then logs the exception.
            try {
            if (cursor.moveToFirst()) {
                do {
                    WorkOnRestday workOnRestday = new WorkOnRestday();
                    dtDate = DateStringToDate.dbFormat(cursor.getString(cursor.getColumnIndex("date")));
                    dtDateRequested = DateStringToDate.dateTimeDbFormat(cursor.getString(cursor.getColumnIndex("requestedDate")));

                    workOnRestday.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    workOnRestday.setEmployeeId(cursor.getInt(cursor.getColumnIndex("employeeId")));
                    workOnRestday.setEmployeeName(cursor.getString(cursor.getColumnIndex("employeeName")));
                    workOnRestday.setDate(dtDate);
                    workOnRestday.setHours(cursor.getDouble(cursor.getColumnIndex("hours")));
                    workOnRestday.setReason(cursor.getString(cursor.getColumnIndex("reason")));
                    workOnRestday.setRequestedDate(dtDateRequested);
                    workOnRestday.setSync(cursor.getInt(cursor.getColumnIndex("isSync")) > 0);
                    workOnRestday.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    workOnRestday.setLastSyncedDate(cursor.getString(cursor.getColumnIndex("lastSyncedDate")));
                    workOnRestday.setSyncErrorMessage(cursor.getString(cursor.getColumnIndex("syncErrorMessage")));

                    workOnRestdays.add(workOnRestday);

                } while (cursor.moveToNext());
            }

            } finally {
                cursor.close();
            }
            } finally {
                dbAdapter.close();
            }
        } catch (Exception e) {
            ErrorLogs.save(context, "WorkOnRestday readUnsyncedRecords " + e.getMessage());
        }
        return workOnRestdays;
    }

    /**
     * countQuery must return a column aliased "count", as in "SELECT COUNT(id) AS count FROM
     * workOnRestday WHERE ...". Only the first row is read. With no rows or on any error the
     * result stays 0.
     */
    public static int count(Context context, String countQuery) {
        int count = 0;
        DbAdapter dbAdapter = null;
        Cursor cursor = null;
        try {
            dbAdapter = new DbAdapter(context);
            dbAdapter.open();
            cursor = dbAdapter.getDb().rawQuery(countQuery, null);
            // On a freshly opened cursor, moveToNext moves to the first row, so this reads the
            // same row that moveToFirst would.
            if (cursor.moveToNext()) {
                count = cursor.getInt(cursor.getColumnIndex("count"));
            }
        } catch (Exception e) {
            ErrorLogs.save(context, "WorkOnRestday count " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            if (dbAdapter != null) dbAdapter.close();
        }
        return count;
    }

    /**
     * Inserts when id is 0 or less and updates the matching row otherwise. The adapter is not
     * opened or closed here, so the caller must open it before the call and close it afterwards.
     * Returns true only if the write finished without an exception.
     */
    public boolean save(Context context, DbAdapter dbAdapter) {
        boolean flag = false;
        try {
            ContentValues contentValues = new ContentValues();
            // Rounds hours to at most six decimals with a '.' separator and then parses the text
            // back to a Double. For example, 7.1234567 becomes "7.123457" and then 7.123457.
            // Locale.US keeps Double.valueOf from failing in locales that use a comma as the
            // decimal separator.
            contentValues.put("hours", Double.valueOf(new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US)).format(this.getHours())));
            contentValues.put("employeeId", this.getEmployeeId());
            contentValues.put("employeeName", this.getEmployeeName());
            contentValues.put("date", DateToString.dbFormat(this.getDate()));
            contentValues.put("reason", this.getReason());
            // ContentValues stores the boolean, which SQLite keeps as 1 or 0, matching the isSync
            // = 0 filter in readUnsyncedRecords.
            contentValues.put("isSync", this.isSync());
            contentValues.put("lastSyncedDate", this.getDateRequestedString());
            // The company id comes from the current user session rather than from the object, so
            // it follows whoever is logged in when the record is saved.
            contentValues.put("company_id", UserSession.getCompanyId(context));
            contentValues.put("reviewedBy", this.getReviewedBy());
            contentValues.put("reviewStatus", this.getReviewStatus());
            contentValues.put("reviewedStatus", this.getReviewedStatus());
            contentValues.put("reviewedDate", this.getReviewedDate());
            contentValues.put("reviewedRemarks", this.getReviewedRemarks());
            contentValues.put("approvedBy", this.getApprovedBy());
            contentValues.put("approveStatus", this.getApproveStatus());
            contentValues.put("approvedStatus", this.getApprovedStatus());
            contentValues.put("approvedDate", this.getApprovedDate());
            contentValues.put("approvedRemarks", this.getApprovedRemarks());
            contentValues.put("recommendedBy", this.getRecommendedBy());
            contentValues.put("recommendStatus", this.getRecommendStatus());
            contentValues.put("recommendedStatus", this.getRecommendedStatus());
            contentValues.put("recommendedDate", this.getRecommendedDate());
            contentValues.put("recommendedRemarks", this.getRecommendedRemarks());
            contentValues.put("reference_no", this.getReferenceNo());
            contentValues.put("isOffsetHours", this.getIsOffsetHours());
            // The status column is not part of the update values, so an update keeps the stored
            // status. Only new rows get a status, which starts as "pending".
            if (this.getId() > 0) {
                dbAdapter.getDb().update("workOnRestday", contentValues, " id = ?", new String[]
                        {String.valueOf(this.getId())});
            } else {
                contentValues.put("status", "pending");
                // insertOrThrow throws on a constraint or database error instead of returning -1.
                // The catch below then turns that into a logged false result.
                dbAdapter.getDb().insertOrThrow("workOnRestday", null, contentValues);
            }
            flag = true;
        } catch (Exception e) {
            ErrorLogs.save(context, "WorkOnRestday save " + e.getMessage());

        }
        return flag;
    }

    /**
     * Writes only the syncErrorMessage column for this record's id. With id 0 or less the update
     * matches no rows, yet the method still returns true.
     */
    public boolean saveSyncErrorMessage(Context context) {
        boolean flag = false;
        DbAdapter dbAdapter;
        try {
            dbAdapter = new DbAdapter(context);
            dbAdapter.open();
            ContentValues contentValues = new ContentValues();
            contentValues.put("syncErrorMessage", this.getSyncErrorMessage());
            dbAdapter.getDb().update("workOnRestday", contentValues, "id=" + this.getId(), null);
            dbAdapter.close();
            flag = true;
        } catch (Exception e) {
            ErrorLogs.save(context, "WorkOnRestday saveSyncErrorMessage " + e.getMessage());
        }
        return flag;

    }

    /**
     * Marks the row as synced and stamps lastSyncedDate with the current time in the
     * dateTimeFormat2 layout. After this, readUnsyncedRecords no longer returns the row, and a
     * later deleteSelected for the same employee would remove it.
     */
    public boolean changeSyncStatus(Context context) {
        boolean flag = false;
        try {
            DbAdapter dbAdapter = new DbAdapter(context);
            dbAdapter.open();
            ContentValues contentValues = new ContentValues();
            contentValues.put("isSync", "1");
            contentValues.put("lastSyncedDate", DateToString.dateTimeFormat2(new Date()));
            dbAdapter.getDb().update("workOnRestday", contentValues, "id=" + this.getId(), null);
            dbAdapter.close();
            flag = true;
        } catch (Exception e) {
            ErrorLogs.save(context, "WorkOnRestday changeSyncStatus " + e.getMessage());
        }
        return flag;
    }

    /**
     * Records that were never saved (id of 0 or less) are skipped without touching the table.
     * Errors are logged and not reported to the caller.
     */
    public void delete(Context context) {
        try {
            DbAdapter dbAdapter = new DbAdapter(context);
            dbAdapter.open();
            if (this.getId() > 0) {
                dbAdapter.getDb().delete("workOnRestday", "id = ?", new String[]
                        {String.valueOf(this.getId())});
            }
            dbAdapter.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "WorkOnRestday delete " + e.getMessage());
        }
    }

    /**
     * Sets syncErrorMessage to SQL NULL rather than to an empty string, so checks for a null
     * column see the row as having no error.
     */
    public boolean clearSyncErrorMessages(Context context) {
        boolean flag = false;
        try {
            DbAdapter dbAdapter = new DbAdapter(context);
            dbAdapter.open();
            ContentValues cv = new ContentValues();
            cv.putNull("syncErrorMessage");
            dbAdapter.getDb().update("workOnRestday", cv, "id = ?",
                    new String[]{String.valueOf(this.getId())});
            dbAdapter.close();
            flag = true;
        } catch (Exception e) {
            ErrorLogs.save(context, "WorkonRestday clearSyncErrorMessages " + e.getMessage());
        }
        return flag;
    }

    /**
     * Static counterpart of saveSyncErrorMessage for callers that hold only a row id, such as a
     * sync response. The id is bound as a parameter, and the method returns true even when no row
     * matches.
     */
    public static boolean syncErrorRestday(Context context, String errorMessage, int id) {
        boolean flag = false;
        try {
            DbAdapter dbAdapter = new DbAdapter(context);
            dbAdapter.open();
            ContentValues cv = new ContentValues();
            cv.put("syncErrorMessage", errorMessage);
            dbAdapter.getDb().update
                    ("workOnRestday", cv, "id = ?", new String[]
                            {String.valueOf(id)});
            dbAdapter.close();
            flag = true;
        } catch (Exception e) {
            ErrorLogs.save(context, "WorkonRestday syncErrorRestday " + e.getMessage());
        }
        return flag;
    }

    /**
     * Counts rows whose isSync value equals the employee id of a newly constructed instance. That
     * value is whatever default Application assigns, since nothing sets it before the query runs.
     */
    public static int getWorkonRestdayCount(Context context) {
        int wocount = 0;
        try {
            String qry = "";
            WorkOnRestday wcnt = new WorkOnRestday();
            qry = "SELECT COUNT(id) AS count FROM workOnRestday WHERE isSync = " + wcnt.getEmployeeId();
            DbAdapter dbAdapter = new DbAdapter(context);
            dbAdapter.open();
            Cursor cursor = dbAdapter.getDb().rawQuery(qry, null);

            if (cursor.moveToFirst()) {
                do {
                    // The count arrives as text and is parsed with Integer.parseInt. The loop
                    // keeps the value from the last row, which for a single COUNT query is its
                    // only row.
                    wocount = Integer.parseInt(cursor.getString(cursor.getColumnIndex("count")));

                } while (cursor.moveToNext());
            }
            cursor.close();
            dbAdapter.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "WorkOnRestday getWorkOnRestdayCount " + e.getMessage());
            // A failed query or parse resets the result to 0, so callers see the same value for an
            // error as for an empty table.
            wocount = 0;
        }

        return wocount;
    }

}
