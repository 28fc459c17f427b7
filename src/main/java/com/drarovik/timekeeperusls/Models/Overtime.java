/*
 * Models one overtime request and keeps it in the local SQLite table "overtime" through DbAdapter;
 * it also passes between Android components as a Parcelable. Static methods read rows into lists
 * or counts, and instance methods write the row matching this object's id. The isSync column
 * drives the sync cycle: save inserts new rows with status "pending", readUnsyncedRecords picks
 * rows with isSync = 0, changeSyncStatus sets it to 1 with a timestamp, and deleteSelected then
 * removes an employee's synced rows. Most methods open and close their own DbAdapter, but save and
 * deleteSelected work on an adapter the caller has already opened. Errors inside the try blocks
 * are written to ErrorLogs rather than thrown.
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
 * Overtime application
 */
public class Overtime extends Application implements Parcelable {

    /**
     * Kept as a String, not a boolean, and round-tripped unchanged through the isOTCompensation
     * column in save and load and through the parcel.
     */
    private String isOTCompensation;

    public Overtime() {
    }

    public String getIsOTCompensation() {
        return isOTCompensation;
    }

    public void setIsOTCompensation(String isOTCompensation) {
        this.isOTCompensation = isOTCompensation;
    }

    /**
     * Deletes selected records
     *
     * @param context    the application context
     * @param employeeId the employee's id
     * @param db         DbAdapter for sqlite local connection
     */
    public static void deleteSelected(Context context, int employeeId, DbAdapter db) {
        try {
            // Removes only rows that are already synced (isSync = '1') for this employee, so
            // unsynced requests survive. The caller's adapter is neither opened nor closed here.
            String where = "employeeId = '" + employeeId + "'  AND isSync = '1'";
            db.getDb().delete("overtime", where, null);
        } catch (Exception e) {
            ErrorLogs.save(context, "deleteSelected " + e.getMessage());
        }
    }

    /**
     * Reads the unsynced records
     *
     * @param context the application context
     * @return an arraylist records
     */
    public static ArrayList<Overtime> readUnsyncedRecords(Context context) {
        // Maps each unsynced row into a new Overtime, copying only the core and sync columns; the
        // review, approve, recommend, reference and compensation columns are not read here, so
        // those fields stay unset.
        ArrayList<Overtime> results = new ArrayList<Overtime>();

        DbAdapter dbAdapter = null;
        Cursor cur = null;
        try {
            dbAdapter = new DbAdapter(context);
            dbAdapter.open();
            // A row appears here until changeSyncStatus sets its isSync to 1.
            String selectQuery = "SELECT * FROM overtime WHERE isSync = 0";

            cur = dbAdapter.getDb().rawQuery(selectQuery, null);

            if (cur.moveToFirst()) {
                do {
                    Overtime temp = new Overtime();
                    // The two date columns use different stored formats, date-only for "date" and
                    // date-time for "requestedDate", so each goes through its matching parser.
                    Date date = DateStringToDate.dbFormat(cur.getString(cur.getColumnIndex("date")));
                    Date requestedDate = DateStringToDate.dateTimeDbFormat(cur.getString(cur.getColumnIndex("requestedDate")));
                    temp.setId(cur.getInt(cur.getColumnIndex("id")));
                    temp.setEmployeeId(cur.getInt(cur.getColumnIndex("employeeId")));
                    temp.setEmployeeName(cur.getString(cur.getColumnIndex("employeeName")));
                    temp.setDate(date);
                    temp.setHours(cur.getDouble(cur.getColumnIndex("hours")));
                    temp.setReason(cur.getString(cur.getColumnIndex("reason")));
                    temp.setRequestedDate(requestedDate);
                    temp.setSync((cur.getInt(cur.getColumnIndex("isSync"))) > 0);
                    temp.setStatus(cur.getString(cur.getColumnIndex("status")));
                    temp.setRemarks(cur.getString(cur.getColumnIndex("remarks")));
                    temp.setLastSyncedDate(cur.getString(cur.getColumnIndex("lastSyncedDate")));
                    temp.setSyncErrorMessage(cur.getString(cur.getColumnIndex("syncErrorMessage")));

                    results.add(temp);
                } while (cur.moveToNext());
            }

        } catch (Exception e) {
            // Rows added before the failure stay in the list, so a failing read can return a
            // partial list instead of an empty one.
            ErrorLogs.save(context, "Overtime" + " readUnsyncedRecords " + e.getMessage());
        } finally {
            if (cur != null)
                cur.close();
            if (dbAdapter != null)
                dbAdapter.close();
        }
        return results;
    }

    /**
     * Load the local records
     *
     * @param context the application context
     * @param query   clause appended to the select, or null for all records
     * @return the list of overtime records
     */
    public static ArrayList<Overtime> load(Context context, String query) {
        // The adapter is created and opened outside the try, so a failure here reaches the caller
        // instead of ErrorLogs.
        DbAdapter dbAdapter = new DbAdapter(context);
        dbAdapter.open();
        ArrayList<Overtime> results = new ArrayList<>();
        String selectQuery = "SELECT * FROM overtime";

        Cursor cur = null;
        try {
            if (query != null) {
                // The clause goes after the table name as is, e.g. "WHERE employeeId = 5 ORDER BY
                // date" gives "SELECT * FROM overtime WHERE employeeId = 5 ORDER BY date".
                selectQuery = "SELECT * FROM overtime " + query;
            }
            cur = dbAdapter.getDb().rawQuery(selectQuery, null);

            if (cur.moveToFirst()) {
                do {
                    Overtime temp = new Overtime();
                    Date date = DateStringToDate.dbFormat(cur.getString(cur.getColumnIndex("date")));
                    Date requestedDate = DateStringToDate.dateTimeDbFormat(cur.getString(cur.getColumnIndex("requestedDate")));
                    temp.setId(cur.getInt(cur.getColumnIndex("id")));
                    temp.setEmployeeId(cur.getInt(cur.getColumnIndex("employeeId")));
                    temp.setEmployeeName(cur.getString(cur.getColumnIndex("employeeName")));
                    temp.setDate(date);
                    temp.setHours(cur.getDouble(cur.getColumnIndex("hours")));
                    temp.setReason(cur.getString(cur.getColumnIndex("reason")));
                    temp.setRequestedDate(requestedDate);
                    temp.setSync((cur.getInt(cur.getColumnIndex("isSync"))) > 0);
                    temp.setStatus(cur.getString(cur.getColumnIndex("status")));
                    temp.setRemarks(cur.getString(cur.getColumnIndex("remarks")));
                    temp.setLastSyncedDate(cur.getString(cur.getColumnIndex("lastSyncedDate")));
                    // The lastSyncedDate column fills both lastSyncedDate and dateRequestedString;
                    // this matches save, which writes dateRequestedString into that column.
                    temp.setDateRequestedString(cur.getString(cur.getColumnIndex("lastSyncedDate")));
                    temp.setSyncErrorMessage(cur.getString(cur.getColumnIndex("syncErrorMessage")));
                    temp.setReviewedBy(cur.getString(cur.getColumnIndex("reviewedBy")));
                    temp.setReviewedDate(cur.getString(cur.getColumnIndex("reviewedDate")));
                    temp.setReviewStatus(cur.getString(cur.getColumnIndex("reviewStatus")));
                    temp.setReviewedStatus(cur.getString(cur.getColumnIndex("reviewedStatus")));
                    temp.setReviewedRemarks(cur.getString(cur.getColumnIndex("reviewedRemarks")));
                    temp.setApprovedBy(cur.getString(cur.getColumnIndex("approvedBy")));
                    temp.setApprovedDate(cur.getString(cur.getColumnIndex("approvedDate")));
                    temp.setApproveStatus(cur.getString(cur.getColumnIndex("approveStatus")));
                    temp.setApprovedStatus(cur.getString(cur.getColumnIndex("approvedStatus")));
                    temp.setApprovedRemarks(cur.getString(cur.getColumnIndex("approvedRemarks")));
                    temp.setRecommendedBy(cur.getString(cur.getColumnIndex("recommendedBy")));
                    temp.setRecommendedDate(cur.getString(cur.getColumnIndex("recommendedDate")));
                    temp.setRecommendStatus(cur.getString(cur.getColumnIndex("recommendStatus")));
                    temp.setRecommendedStatus(cur.getString(cur.getColumnIndex("recommendedStatus")));
                    temp.setRecommendedRemarks(cur.getString(cur.getColumnIndex("recommendedRemarks")));
                    temp.setReferenceNo(cur.getString(cur.getColumnIndex("reference_no")));
                    temp.setIsOTCompensation(cur.getString(cur.getColumnIndex("isOTCompensation")));

                    results.add(temp);
                } while (cur.moveToNext());
            }

        } catch (Exception e) {
            ErrorLogs.save(context, "Overtime" + " load " + e.getMessage());
        } finally {
            if (cur != null)
                cur.close();
            dbAdapter.close();
        }
        return results;
    }

    /**
     * Runs a complete query supplied by the caller, which must alias its result as "count", e.g.
     * "SELECT COUNT(id) AS count FROM overtime WHERE isSync = 0". It returns 0 when the query
     * yields no row or fails, including when the alias is absent and the column lookup throws.
     */
    public static int count(Context context, String query) {
        int count = 0;
        DbAdapter dbAdapter = null;
        Cursor cur = null;
        try {
            dbAdapter = new DbAdapter(context);
            dbAdapter.open();

            cur = dbAdapter.getDb().rawQuery(query, null);
            // On a fresh cursor moveToNext moves to the first row; only that row is read.
            if (cur.moveToNext()) {
                count = cur.getInt(cur.getColumnIndex("count"));
            }
        } catch (Exception e) {
            ErrorLogs.save(context, "Overtime" + " count " + e.getMessage());
        } finally {
            if (cur != null) cur.close();
            if (dbAdapter != null) dbAdapter.close();
        }
        return count;
    }

    /**
     * Save the record locally
     *
     * @param context   the application context
     * @param dbAdapter database instance
     * @return true if successfully inserted or updated false if not
     */
    public boolean save(Context context, DbAdapter dbAdapter) {
        ContentValues values = new ContentValues();
        try {
            // Rounds hours to at most six decimals with US symbols, so the dot separator always
            // parses whatever the device locale is; e.g. 1.23456789 formats to "1.234568" and 2.0
            // to "2", stored as 1.234568 and 2.0.
            DecimalFormat format = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US));
            double value = Double.parseDouble(format.format(getHours()));

            values.put("hours", value);
            values.put("employeeId", getEmployeeId());
            values.put("employeeName", getEmployeeName());
            values.put("date", DateToString.dbFormat(getDate()));
            values.put("reason", getReason());
            // The boolean is stored so that load and readUnsyncedRecords can read it back as an
            // integer above zero.
            values.put("isSync", isSync());
            values.put("remarks", getRemarks());
            // dateRequestedString goes into the lastSyncedDate column, which load reads back into
            // both fields; changeSyncStatus later overwrites this column with the sync time.
            values.put("lastSyncedDate", getDateRequestedString());
            // The company id comes from the current user session, not from this object.
            values.put("company_id", UserSession.getCompanyId(context));
            values.put("reviewedBy", getReviewedBy());
            values.put("reviewStatus", getReviewStatus());
            values.put("reviewedStatus", getReviewedStatus());
            values.put("reviewedDate", getReviewedDate());
            values.put("reviewedRemarks", getReviewedRemarks());
            values.put("approvedBy", getApprovedBy());
            values.put("approveStatus", getApproveStatus());
            values.put("approvedStatus", getApprovedStatus());
            values.put("approvedDate", getApprovedDate());
            values.put("approvedRemarks", getApprovedRemarks());
            values.put("recommendedBy", getRecommendedBy());
            values.put("recommendStatus", getRecommendStatus());
            values.put("recommendedStatus", getRecommendedStatus());
            values.put("recommendedDate", getRecommendedDate());
            values.put("recommendedRemarks", getRecommendedRemarks());
            values.put("reference_no", getReferenceNo());
            values.put("isOTCompensation", getIsOTCompensation());

            // An id above zero means the row already exists and is updated by id; an update
            // matching no row still returns true. Otherwise a new row is inserted, and
            // insertOrThrow's failure is caught below and returns false.
            if (getId() > 0) {
                dbAdapter.getDb().update("overtime", values, " id = ?", new String[]{String.valueOf(getId())});
            } else {
                // Status is set only on insert, so updates keep whatever status the row already
                // has.
                values.put("status", "pending");
                dbAdapter.getDb().insertOrThrow("overtime", null, values);
            }
        } catch (Exception e) {
            ErrorLogs.save(context, "Overtime" + " save " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Saves the sync error message
     *
     * @param context the application context
     * @return true|false
     */
    public boolean saveSyncErrorMessage(Context context) {
        try {
            DbAdapter dbAdapter = new DbAdapter(context);
            dbAdapter.open();

            ContentValues args = new ContentValues();

            args.put("syncErrorMessage", getSyncErrorMessage());
            // Writes the current syncErrorMessage onto the row with this object's id; other
            // columns are untouched.
            dbAdapter.getDb().update("overtime", args, "id=" + getId(), null);
            dbAdapter.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "Overtime" + " saveSyncErrorMessage " + e.getMessage());
            return false;
        }
        return true;
    }


    /**
     * Clear sync error messages
     *
     * @param context the application context
     * @return true|false
     */
    public boolean clearSyncErrorMessages(Context context) {
        try {
            DbAdapter dbAdapter = new DbAdapter(context);
            dbAdapter.open();

            ContentValues args = new ContentValues();

            // Stores SQL NULL rather than an empty string, so a cleared message reads back as
            // null.
            args.putNull("syncErrorMessage");

            dbAdapter.getDb().update("overtime", args, "id = ?", new String[]{String.valueOf(getId())});
            dbAdapter.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "Overtime" + " clearSyncErrorMessages " + e.getMessage());
            return false;
        }
        return true;
    }


    /**
     * Changes the sync status
     *
     * @param context the application context
     * @return true|false
     */
    public boolean changeSyncStatus(Context context) {
        try {
            DbAdapter dbAdapter = new DbAdapter(context);
            dbAdapter.open();

            ContentValues args = new ContentValues();

            // Fixes the sync time once so lastSyncedDate gets a single timestamp for this update.
            String dateNow = DateToString.dateTimeFormat2(new Date());

            // Setting isSync to 1 removes the row from readUnsyncedRecords and lets deleteSelected
            // delete it.
            args.put("isSync", "1");
            args.put("lastSyncedDate", dateNow);
            dbAdapter.getDb().update("overtime", args, "id=" + getId(), null);
            dbAdapter.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "Overtime" + " changeSyncStatus " + e.getMessage());
            return false;
        }
        return true;
    }


    /**
     * Delete the record
     */
    public void delete(Context context) {
        try {
            DbAdapter dbAdapter = new DbAdapter(context);
            dbAdapter.open();
            // A record that was never saved (id 0 or less) deletes nothing; the adapter is still
            // opened and closed.
            if (getId() > 0) {
                dbAdapter.getDb().delete("overtime", "id = ?", new String[]{String.valueOf(getId())});
            }
            dbAdapter.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "Overtime" + " delete " + e.getMessage());
        }
    }


    /**
     * gets local overtime count
     *
     * @return count
     */
    public static int getOvertimeCount(Context context) {
        int count = 0;
        try {
            Overtime overtime = new Overtime();
            String query = "SELECT COUNT(id) AS count FROM overtime WHERE isSync = " + overtime.getEmployeeId();
            DbAdapter dbAdapter = new DbAdapter(context);
            dbAdapter.open();
            Cursor cur = dbAdapter.getDb().rawQuery(query, null);

            // Each row overwrites count, so the value from the last row read is returned; it stays
            // 0 when there is no row or an error occurs.
            if (cur.moveToFirst()) {
                do {
                    count = Integer.parseInt(cur.getString(cur.getColumnIndex("count")));
                } while (cur.moveToNext());
            }
            cur.close();
            dbAdapter.close();

        } catch (Exception e) {
            ErrorLogs.save(context, "Overtime" + " getOvertimeCount " + e.getMessage());
        }
        return count;
    }

    /**
     * Static form of saveSyncErrorMessage: it writes the given message onto the row with the given
     * id, so the caller needs no Overtime instance, and returns false after logging any failure.
     */
    public static boolean syncErrorOvertime(Context context, String syncErrorMessage, int id) {

        try {
            DbAdapter dbAdapter = new DbAdapter(context);
            dbAdapter.open();

            ContentValues args = new ContentValues();

            args.put("syncErrorMessage", syncErrorMessage);

            dbAdapter.getDb().update("overtime", args, "id = ?", new String[]{String.valueOf(id)});
            dbAdapter.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "Overtime" + " syncErrorOvertime " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Rebuilds instances through the Parcel constructor below.
     */
    public static final Creator<Overtime> CREATOR = new Creator<Overtime>() {
        @Override
        public Overtime createFromParcel(Parcel in) {
            return new Overtime(in);
        }

        @Override
        public Overtime[] newArray(int size) {
            return new Overtime[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only id, employee, reason, status, remarks, hours, sync flag, the two dates, reference
        // number and compensation flag travel; sync and review fields come back unset. The write
        // order must match the read order in the Parcel constructor.
        dest.writeInt(super.getId());
        dest.writeInt(super.getEmployeeId());
        dest.writeString(super.getEmployeeName());
        dest.writeString(super.getReason());
        dest.writeString(super.getStatus());
        dest.writeString(super.getRemarks());
        dest.writeDouble(super.getHours());
        // A boolean is written as one byte, 1 or 0, and read back as nonzero meaning true.
        dest.writeByte((byte) (super.isSync() ? 1 : 0));
        dest.writeSerializable(super.getDate());
        dest.writeSerializable(super.getRequestedDate());
        dest.writeString(super.getReferenceNo());
        dest.writeString(this.isOTCompensation);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; any change to one side must be
     * mirrored in the other.
     */
    protected Overtime(Parcel in) {
        super.setId(in.readInt());
        super.setEmployeeId(in.readInt());
        super.setEmployeeName(in.readString());
        super.setReason(in.readString());
        super.setStatus(in.readString());
        super.setRemarks(in.readString());
        super.setHours(in.readDouble());
        super.setSync(in.readByte() != 0);
        super.setDate((Date) in.readSerializable());
        super.setRequestedDate((Date) in.readSerializable());
        super.setReferenceNo(in.readString());
        this.isOTCompensation = in.readString();
    }



}
