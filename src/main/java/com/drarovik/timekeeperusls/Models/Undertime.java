/*
 * Stores undertime requests in the local SQLite table "undertime" and passes them between Android
 * components as Parcelables. Static readers (load, readUnsyncedRecords, count, getUndertimeCount)
 * and most writers open their own DbAdapter and close it themselves, while save and deleteSelected
 * use an adapter the caller has already opened and leave closing it to the caller. Records move
 * through a sync cycle: readUnsyncedRecords picks rows whose isSync is 0, changeSyncStatus sets it
 * to 1 and stamps lastSyncedDate, the sync-error methods store or clear a failure message per row,
 * and deleteSelected removes an employee's synced rows. Every database method catches any
 * exception, logs it through ErrorLogs.save and returns a fallback (empty list, 0 or false) rather
 * than throwing.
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
 * Holds no fields of its own: every value is kept in Application and reached through the inherited
 * getters and setters.
 */
public class Undertime extends Application implements Parcelable {

    public Undertime() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either side alone
     * shifts every later value. Only these eleven fields travel, so the review, approval,
     * recommendation, sync-error and lastSyncedDate values are unset on the receiving side.
     */
    protected Undertime(Parcel in) {
        super.setId(in.readInt());
        super.setEmployeeId(in.readInt());
        super.setEmployeeName(in.readString());
        super.setReason(in.readString());
        super.setStatus(in.readString());
        super.setRemarks(in.readString());
        super.setHours(in.readDouble());
        // The sync flag travels as one byte, and any nonzero byte reads as true.
        super.setSync(in.readByte() != 0);
        // Dates are passed as Serializable objects, so a null date written on the sending side
        // comes back as null.
        super.setDate((Date) in.readSerializable());
        super.setRequestedDate((Date) in.readSerializable());
        super.setReferenceNo(in.readString());
    }

    public static final Creator<Undertime> CREATOR = new Creator<Undertime>() {
        @Override
        public Undertime createFromParcel(Parcel in) {
            return new Undertime(in);
        }

        @Override
        public Undertime[] newArray(int size) {
            return new Undertime[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(super.getId());
        parcel.writeInt(super.getEmployeeId());
        parcel.writeString(super.getEmployeeName());
        parcel.writeString(super.getReason());
        parcel.writeString(super.getStatus());
        parcel.writeString(super.getRemarks());
        parcel.writeDouble(super.getHours());
        parcel.writeByte((byte)(super.isSync() ? 1 : 0));
        parcel.writeSerializable(super.getDate());
        parcel.writeSerializable(super.getRequestedDate());
        parcel.writeString(super.getReferenceNo());
    }

    /**
     * Deletes only this employee's rows already marked synced, so unsynced requests survive. The
     * caller's adapter is used and left open.
     */
    public static void deleteSelected(Context context, int employeeId, DbAdapter dbAdapter) {
        try {
            String sql = "employeeId = '" + employeeId + "'  AND isSync = '1'";
            dbAdapter.getDb().delete("undertime", sql, null);
        } catch (Exception e) {
            ErrorLogs.save(context, "deleteSelected " + e.getMessage());
        }
    }

    /**
     * The condition is appended after "SELECT * FROM undertime" with one space, so it must be a
     * whole clause such as "WHERE status = 'pending' ORDER BY date"; null returns every row.
     */
    public static ArrayList<Undertime> load(Context context, String condition) {
        DbAdapter dbAdapter = new DbAdapter(context);
        dbAdapter.open();

        ArrayList<Undertime> undertimes = new ArrayList<>();
        Cursor cursor = null;
        try {

            String sql = "SELECT * FROM undertime";
            if (condition != null)
                sql += " " + condition;

            cursor = dbAdapter.getDb().rawQuery(sql, null);

            // Rows are added one at a time, so an exception partway through (for example a date
            // that fails to parse) is logged and the rows read before it are still returned.
            if (cursor.moveToFirst()) {
                do {
                    Undertime undertime = new Undertime();
                    // The date column is parsed with the plain database date format, while
                    // requestedDate is parsed with the date-time format.
                    Date date = DateStringToDate.dbFormat(cursor.getString(cursor.getColumnIndex("date")));
                    Date requestedDate = DateStringToDate.dateTimeDbFormat(cursor.getString(cursor.getColumnIndex("requestedDate")));

                    undertime.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    undertime.setEmployeeId(cursor.getInt(cursor.getColumnIndex("employeeId")));
                    undertime.setEmployeeName(cursor.getString(cursor.getColumnIndex("employeeName")));
                    undertime.setDate(date);
                    undertime.setHours(cursor.getDouble(cursor.getColumnIndex("hours")));
                    undertime.setReason(cursor.getString(cursor.getColumnIndex("reason")));
                    undertime.setRequestedDate(requestedDate);
                    undertime.setSync(cursor.getInt(cursor.getColumnIndex("isSync")) > 0);
                    undertime.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    undertime.setLastSyncedDate(cursor.getString(cursor.getColumnIndex("lastSyncedDate")));
                    // Both lastSyncedDate and the requested-date string are filled from the
                    // lastSyncedDate column, which is also where save writes
                    // getDateRequestedString.
                    undertime.setDateRequestedString(cursor.getString(cursor.getColumnIndex("lastSyncedDate")));
                    undertime.setSyncErrorMessage(cursor.getString(cursor.getColumnIndex("syncErrorMessage")));

                    undertime.setReviewedBy(cursor.getString(cursor.getColumnIndex("reviewedBy")));
                    undertime.setReviewedDate(cursor.getString(cursor.getColumnIndex("reviewedDate")));
                    undertime.setReviewStatus(cursor.getString(cursor.getColumnIndex("reviewStatus")));
                    undertime.setReviewedStatus(cursor.getString(cursor.getColumnIndex("reviewedStatus")));
                    undertime.setReviewedRemarks(cursor.getString(cursor.getColumnIndex("reviewedRemarks")));

                    undertime.setApprovedBy(cursor.getString(cursor.getColumnIndex("approvedBy")));
                    undertime.setApprovedDate(cursor.getString(cursor.getColumnIndex("approvedDate")));
                    undertime.setApproveStatus(cursor.getString(cursor.getColumnIndex("approveStatus")));
                    undertime.setApprovedStatus(cursor.getString(cursor.getColumnIndex("approvedStatus")));
                    undertime.setApprovedRemarks(cursor.getString(cursor.getColumnIndex("approvedRemarks")));

                    undertime.setRecommendedBy(cursor.getString(cursor.getColumnIndex("recommendedBy")));
                    undertime.setRecommendedDate(cursor.getString(cursor.getColumnIndex("recommendedDate")));
                    undertime.setRecommendStatus(cursor.getString(cursor.getColumnIndex("recommendStatus")));
                    undertime.setRecommendedStatus(cursor.getString(cursor.getColumnIndex("recommendedStatus")));
                    undertime.setRecommendedRemarks(cursor.getString(cursor.getColumnIndex("recommendedRemarks")));

                    undertime.setReferenceNo(cursor.getString(cursor.getColumnIndex("reference_no")));

                    undertimes.add(undertime);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            ErrorLogs.save(context, "Undertime load " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
            dbAdapter.close();
        }
        return undertimes;
    }

    /**
     * Fills only the core request and sync fields; the review, approval, recommendation,
     * sync-error and reference number fields stay unset, unlike load.
     */
    public static ArrayList<Undertime> readUnsyncedRecords(Context context) {
        ArrayList<Undertime> undertimes = new ArrayList<>();
        DbAdapter dbAdapter = null;
        Cursor cursor = null;
        try {
            dbAdapter = new DbAdapter(context);
            dbAdapter.open();

            // Matches the rows that changeSyncStatus has not yet marked with 1.
            String sql = "SELECT * FROM undertime WHERE isSync = 0";

            cursor = dbAdapter.getDb().rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                do {
                    Undertime undertime = new Undertime();
                    Date date = DateStringToDate.dbFormat(cursor.getString(cursor.getColumnIndex("date")));
                    Date requestedDate = DateStringToDate.dateTimeDbFormat(cursor.getString(cursor.getColumnIndex("requestedDate")));

                    undertime.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    undertime.setEmployeeId(cursor.getInt(cursor.getColumnIndex("employeeId")));
                    undertime.setEmployeeName(cursor.getString(cursor.getColumnIndex("employeeName")));
                    undertime.setDate(date);
                    undertime.setHours(cursor.getDouble(cursor.getColumnIndex("hours")));
                    undertime.setReason(cursor.getString(cursor.getColumnIndex("reason")));
                    undertime.setRequestedDate(requestedDate);
                    undertime.setSync(cursor.getInt(cursor.getColumnIndex("isSync")) > 0);
                    undertime.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    undertime.setLastSyncedDate(cursor.getString(cursor.getColumnIndex("lastSyncedDate")));

                    undertimes.add(undertime);
                } while (cursor.moveToNext());
            }
        } catch (Exception e ) {
            ErrorLogs.save(context, "Undertime readUnsyncedRecords " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
            if (dbAdapter != null)
                dbAdapter.close();
        }

        return undertimes;
    }

    /**
     * The argument is the complete SQL query, not a WHERE clause, and it must name its result
     * column "count", for example "SELECT COUNT(id) AS count FROM undertime WHERE isSync = 0".
     * Only the first row is read; no rows or any failure gives 0.
     */
    public static int count(Context context, String condition) {
        int count = 0;
        DbAdapter dbAdapter = null;
        Cursor cursor = null;

        try {
            dbAdapter = new DbAdapter(context);
            dbAdapter.open();

            cursor = dbAdapter.getDb().rawQuery(condition, null);

            if (cursor.moveToNext()) {
                count = cursor.getInt(cursor.getColumnIndex("count"));
            }
        } catch(Exception e) {
            ErrorLogs.save(context, "Undertime count " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
            if (dbAdapter != null) dbAdapter.close();
        }
        return count;
    }

    /**
     * Writes this object through the caller's open adapter: a positive id updates that row,
     * otherwise a new row is inserted. Returns false only when an exception is thrown, so an
     * update that matches no row still returns true.
     */
    public boolean save(Context context, DbAdapter dbAdapter) {
        try {
            ContentValues values = new ContentValues();

            // Rounds hours to at most six decimals with a dot separator whatever the device
            // locale, so Double.valueOf can parse the text; 1.23456789 becomes "1.234568" and 2.0
            // becomes "2".
            DecimalFormat formatter = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US));
            values.put("hours", Double.valueOf(formatter.format(this.getHours())));
            values.put("employeeId", this.getEmployeeId());
            values.put("employeeName", this.getEmployeeName());
            values.put("date", DateToString.dbFormat(this.getDate()));
            values.put("reason", this.getReason());
            // The object's own sync flag is stored as is, so a record saved with isSync true is
            // not picked up by readUnsyncedRecords.
            values.put("isSync", this.isSync());
            values.put("lastSyncedDate", this.getDateRequestedString());

            // The company id comes from the current user session, not from this object.
            values.put("company_id", UserSession.getCompanyId(context));

            values.put("reviewedBy", this.getReviewedBy());
            values.put("reviewStatus", this.getReviewStatus());
            values.put("reviewedStatus", this.getReviewedStatus());
            values.put("reviewedDate", this.getReviewedDate());
            values.put("reviewedRemarks", this.getReviewedRemarks());

            values.put("approvedBy", this.getApprovedBy());
            values.put("approveStatus", this.getApproveStatus());
            values.put("approvedStatus", this.getApprovedStatus());
            values.put("approvedDate", this.getApprovedDate());
            values.put("approvedRemarks", this.getApprovedRemarks());

            values.put("recommendedBy", this.getRecommendedBy());
            values.put("recommendStatus", this.getRecommendStatus());
            values.put("recommendedStatus", this.getRecommendedStatus());
            values.put("recommendedDate", this.getRecommendedDate());
            values.put("recommendedRemarks", this.getRecommendedRemarks());

            values.put("reference_no", this.getReferenceNo());

            // The status column is not in values, so an update keeps the row's existing status.
            if (this.getId() > 0) {
                dbAdapter.getDb().update(
                        "undertime",
                        values,
                        " id = ?",
                        new String[] { String.valueOf(this.getId()) }
                );
            } else {
                // Only new rows are given the status "pending", and insertOrThrow turns an insert
                // failure into an exception so the method returns false.
                values.put("status", "pending");
                dbAdapter.getDb().insertOrThrow("undertime", null, values);
            }
        } catch (Exception e) {
            ErrorLogs.save(context, "Undertime save " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Copies this object's syncErrorMessage onto the row whose id matches this object's id; true
     * is returned even if no row matched.
     */
    public boolean saveSyncErrorMessage(Context context) {
        try {
            DbAdapter dbAdapter = new DbAdapter(context);
            dbAdapter.open();
            ContentValues value = new ContentValues();
            value.put("syncErrorMessage", this.getSyncErrorMessage());

            dbAdapter.getDb().update("undertime", value, "id=" + this.getId(), null);
            dbAdapter.close();

            return true;
        } catch (Exception e) {
            ErrorLogs.save(context, "Undertime saveSyncErrorMessage " + e.getMessage());
            return false;
        }
    }

    /**
     * Sets the row's syncErrorMessage to SQL NULL rather than an empty string, matched by this
     * object's id.
     */
    public boolean clearSyncErrorMessages(Context context) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            ContentValues values = new ContentValues();
            values.putNull("syncErrorMessage");

            db.getDb().update("undertime", values, "id = ?", new String[]{String.valueOf(this.getId())});
            db.close();

            return true;
        } catch (Exception e) {
            ErrorLogs.save(context, "Undertime clearSyncErrorMessages " + e.getMessage());
            return false;
        }
    }

    /**
     * Marks the row as synced and stamps the current time, which takes it out of
     * readUnsyncedRecords and makes it a target for deleteSelected.
     */
    public boolean changeSyncStatus(Context context) {
        try {
            DbAdapter dbAdapter = new DbAdapter(context);
            dbAdapter.open();
            ContentValues value = new ContentValues();
            value.put("isSync", "1");
            value.put("lastSyncedDate", DateToString.dateTimeFormat2(new Date()));

            dbAdapter.getDb().update("undertime", value, "id=" + this.getId(), null);
            dbAdapter.close();

            return true;
        } catch (Exception e) {
            ErrorLogs.save(context, "Undertime changeSyncStatus " + e.getMessage());
            return false;
        }
    }

    /**
     * Ids of 0 or below belong to records never inserted, so nothing is deleted for them, but the
     * adapter is still closed. Failures are only logged; callers get no result.
     */
    public void delete(Context context) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();

            if (this.getId() > 0) {
                db.getDb().delete(
                        "undertime",
                        "id = ?",
                        new String[]{ String.valueOf(this.getId())}
                );
            }
            db.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "Undertime delete "+ e.getMessage());
        }
    }

    public static int getUndertimeCount(Context context) {
        int count = 0;

        try {
            DbAdapter dbAdapter = new DbAdapter(context);
            dbAdapter.open();

            // COUNT returns a single row, read back as text and parsed to an int.
            String query = "SELECT COUNT(id) AS count FROM undertime WHERE isSync = " + new Undertime().getEmployeeId();

            Cursor cursor = dbAdapter.getDb().rawQuery(query, null);

            // The loop keeps the value of the last row read, which for this single-row query is
            // the count itself.
            if (cursor.moveToFirst()) {
                do {
                    count = Integer.parseInt(cursor.getString(cursor.getColumnIndex("count")));
                } while (cursor .moveToNext());
            }

            cursor.close();
            dbAdapter.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "Undertime getUndertimecount " + e.getMessage());
            // Any failure reports 0, the same as an empty table.
            return 0;
        }

        return count;
    }

    /**
     * Does the same as saveSyncErrorMessage when only the row id is at hand; a null syncMessage is
     * stored as SQL NULL.
     */
    public static boolean syncErrorUndertime(Context context, String syncMessage, int undertimeId) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            ContentValues values = new ContentValues();
            values.put("syncErrorMessage", syncMessage);

            db.getDb().update("undertime", values, "id = ?", new String[] {String.valueOf(undertimeId)});
            db.close();

            return true;
        } catch (Exception e) {
            ErrorLogs.save(context, "syncErrorUndertime error " + e.getMessage());
            return false;
        }
    }
}
