/*
 * Stores and reads work-on-holiday requests in the local SQLite table workOnHoliday, and lets them
 * travel between Android components as a Parcelable. Static methods read rows into lists or
 * counts, and instance methods write the object's own row keyed by its id. Records start unsynced;
 * readUnsyncedRecords picks rows with isSync 0, changeSyncStatus flips them to 1, and
 * deleteSelected removes an employee's synced rows. Sync failures are kept per row in
 * syncErrorMessage through saveSyncErrorMessage, syncErrorHoliday and clearSyncErrorMessages. Most
 * methods open and close their own DbAdapter, but save and deleteSelected use one the caller has
 * opened and still owns.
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
 * Adds only the offset-hours flag to the shared Application request fields; everything else,
 * including id, dates and review fields, lives in the superclass.
 */
public class WorkOnHoliday extends Application implements Parcelable {
    /**
     * Kept as text exactly as read from the isOffsetHours column and written back unchanged by
     * save, so any value format the table uses passes through.
     */
    private String isOffsetHours;

    /**
     * Used by load, readUnsyncedRecords and getWorkonHolidayCount to build empty objects that are
     * then filled by setters.
     */
    public WorkOnHoliday() {
    }

    public String getIsOffsetHours() {
        return isOffsetHours;
    }

    public void setIsOffsetHours(String isOffsetHours) {
        this.isOffsetHours = isOffsetHours;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field in one without the other shifts every later read onto the wrong value.
     */
    protected WorkOnHoliday(Parcel in) {
        super.setId(in.readInt());
        super.setEmployeeId(in.readInt());
        super.setEmployeeName(in.readString());
        super.setReason(in.readString());
        super.setStatus(in.readString());
        super.setRemarks(in.readString());
        super.setHours(in.readDouble());
        // The sync flag travels as a single byte, so any non-zero byte reads back as true.
        super.setSync(in.readByte() != 0);
        // Dates are sent as Serializable objects, so the cast to Date must match what
        // writeSerializable received.
        super.setDate((Date) in.readSerializable());
        super.setRequestedDate((Date) in.readSerializable());
        super.setReferenceNo(in.readString());
        setIsOffsetHours(in.readString());
    }
    /**
     * Only twelve values are written here; the review, approval, recommendation and sync-error
     * fields that load sets are not in the parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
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
        dest.writeString(getIsOffsetHours());

    }

    /**
     * No file descriptors are written, so the content flags are zero.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this creator to rebuild objects and arrays from a parcel, routing each object
     * through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<WorkOnHoliday> CREATOR = new Parcelable.Creator<WorkOnHoliday>() {
        @Override
        public WorkOnHoliday createFromParcel(Parcel in) {
            return new WorkOnHoliday(in);
        }

        @Override
        public WorkOnHoliday[] newArray(int size) {
            return new WorkOnHoliday[size];
        }
    };

    /**
     * Deletes every row of the given employee whose isSync is '1', leaving unsynced rows in place;
     * the id is joined into the where text, and any failure is only logged.
     */
    public static void deleteSelected(Context context ,int empId , DbAdapter data) {
        try {
            data.getDb().delete("workOnHoliday", "employeeId = '" + empId + "'  AND isSync = '1'", null);
        } catch (Exception e) {
            ErrorLogs.save(context,"deleteSelected "+ e.getMessage());
        }
    }

    /**
     * Returns every row of the table, or only those picked by searchQuery, as fully filled objects
     * including review, approval and recommendation fields; an empty table gives an empty list.
     */
    public static ArrayList<WorkOnHoliday> load(Context context , String searchQuery) {
        ArrayList<WorkOnHoliday> results = new ArrayList<>();
        DbAdapter data = new DbAdapter(context);
        data.open();

        String sql = "SELECT * FROM workOnHoliday";
        Cursor c = null;
        try {
            // searchQuery is appended verbatim after the table name, so it must be a complete SQL
            // tail such as a WHERE or ORDER BY clause.
            if(searchQuery != null) {
                sql = "SELECT * FROM workOnHoliday " + searchQuery ;
            }

            c = data.getDb().rawQuery(sql, null);
            if (c.moveToFirst()) {
                do {

                    WorkOnHoliday workOnHoliday = new WorkOnHoliday();
                    // The date column is parsed with the day-only database format, while
                    // requestedDate below uses the date-time format, so the two columns must be
                    // stored in those two formats.
                    Date date = DateStringToDate.dbFormat(c.getString(c.getColumnIndex("date")));
                    Date requestedDate = DateStringToDate.dateTimeDbFormat(c.getString(c.getColumnIndex("requestedDate")));

                    workOnHoliday.setId(c.getInt(c.getColumnIndex("id")));
                    workOnHoliday.setEmployeeId(c.getInt(c.getColumnIndex("employeeId")));
                    workOnHoliday.setEmployeeName(c.getString(c.getColumnIndex("employeeName")));
                    workOnHoliday.setDate(date);
                    workOnHoliday.setHours(c.getDouble(c.getColumnIndex("hours")));
                    workOnHoliday.setReason(c.getString(c.getColumnIndex("reason")));
                    workOnHoliday.setRequestedDate(requestedDate);
                    workOnHoliday.setSync(c.getInt(c.getColumnIndex("isSync")) > 0);
                    workOnHoliday.setStatus(c.getString(c.getColumnIndex("status")));
                    // The lastSyncedDate column is read into the date-requested string, and save
                    // writes that same string back to lastSyncedDate, so the value round-trips
                    // unchanged.
                    workOnHoliday.setDateRequestedString(c.getString(c.getColumnIndex("lastSyncedDate")));
                    workOnHoliday.setSyncErrorMessage(c.getString(c.getColumnIndex("syncErrorMessage")));
                    workOnHoliday.setReviewedBy(c.getString(c.getColumnIndex("reviewedBy")));
                    workOnHoliday.setReviewedDate(c.getString(c.getColumnIndex("reviewedDate")));
                    workOnHoliday.setReviewStatus(c.getString(c.getColumnIndex("reviewStatus")));
                    workOnHoliday.setReviewedStatus(c.getString(c.getColumnIndex("reviewedStatus")));
                    workOnHoliday.setReviewedRemarks(c.getString(c.getColumnIndex("reviewedRemarks")));
                    workOnHoliday.setApprovedBy(c.getString(c.getColumnIndex("approvedBy")));
                    workOnHoliday.setApprovedDate(c.getString(c.getColumnIndex("approvedDate")));
                    workOnHoliday.setApproveStatus(c.getString(c.getColumnIndex("approveStatus")));
                    workOnHoliday.setApprovedStatus(c.getString(c.getColumnIndex("approvedStatus")));
                    workOnHoliday.setApprovedRemarks(c.getString(c.getColumnIndex("approvedRemarks")));
                    workOnHoliday.setRecommendedBy(c.getString(c.getColumnIndex("recommendedBy")));
                    workOnHoliday.setRecommendedDate(c.getString(c.getColumnIndex("recommendedDate")));
                    workOnHoliday.setRecommendStatus(c.getString(c.getColumnIndex("recommendStatus")));
                    workOnHoliday.setRecommendedStatus(c.getString(c.getColumnIndex("recommendedStatus")));
                    workOnHoliday.setRecommendedRemarks(c.getString(c.getColumnIndex("recommendedRemarks")));
                    workOnHoliday.setReferenceNo(c.getString(c.getColumnIndex("reference_no")));
                    workOnHoliday.setIsOffsetHours(c.getString(c.getColumnIndex("isOffsetHours")));

                    results.add(workOnHoliday);

                } while (c.moveToNext());
            }

        } catch (Exception e){
            // Objects added before the failing row stay in the list, so a bad row yields a partial
            // result rather than an empty one.
            ErrorLogs.save(context,"WorkOnHoliday load "+ e.getMessage());
        } finally {
            if (c != null)
                c.close();
            // Runs after the cursor is closed, on both the normal and the error path.
            data.close();
        }
        return results;
    }

    /**
     * Reads only rows still marked isSync 0 for upload, filling the basic fields plus last sync
     * date and sync error, but not the review, reference or offset fields.
     */
    public static ArrayList<WorkOnHoliday> readUnsyncedRecords(Context context) {

        ArrayList<WorkOnHoliday> data = new ArrayList<>();
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            // The nested try blocks close the cursor before the adapter, and both close even if
            // reading a row throws; the outer catch then logs and returns what was collected.
            try {

            // get data from Db
            Cursor c = db.getDb().rawQuery("SELECT * FROM workOnHoliday WHERE isSync = 0", null);
            try {
            if (c.moveToFirst()) {
                do {
                    WorkOnHoliday workOnHoliday = new WorkOnHoliday();
                    Date date = DateStringToDate.dbFormat(c.getString(c.getColumnIndex("date")));
                    Date requestedDate = DateStringToDate.dateTimeDbFormat(c.getString(c.getColumnIndex("requestedDate")));

                    workOnHoliday.setId(c.getInt(c.getColumnIndex("id")));
                    workOnHoliday.setEmployeeId(c.getInt(c.getColumnIndex("employeeId")));
                    workOnHoliday.setEmployeeName(c.getString(c.getColumnIndex("employeeName")));
                    workOnHoliday.setDate(date);
                    workOnHoliday.setHours(c.getDouble(c.getColumnIndex("hours")));
                    workOnHoliday.setReason(c.getString(c.getColumnIndex("reason")));
                    workOnHoliday.setRequestedDate(requestedDate);
                    workOnHoliday.setSync(c.getInt(c.getColumnIndex("isSync")) > 0);
                    workOnHoliday.setStatus(c.getString(c.getColumnIndex("status")));
                    // Unlike load, the lastSyncedDate column goes into the last-synced field here.
                    workOnHoliday.setLastSyncedDate(c.getString(c.getColumnIndex("lastSyncedDate")));
                    workOnHoliday.setSyncErrorMessage(c.getString(c.getColumnIndex("syncErrorMessage")));

                    data.add(workOnHoliday);

                } while (c.moveToNext());
            }

            } finally {
                c.close();
            }
            } finally {
                db.close();
            }

        } catch (Exception e){

            ErrorLogs.save(context,"WorkOnHoliday readUnsyncedRecords "+ e.getMessage());
        }

        return data;
    }


    /**
     * Runs the caller's full SQL text and returns the integer from a result column that must be
     * aliased count; with no row or on any error the result is 0.
     */
    public static int count(Context context, String count) {
        int ctr = 0;
        DbAdapter db = null;
        Cursor c = null;
        try {
            db = new DbAdapter(context);
            db.open();

            // get data from Db
            c = db.getDb().rawQuery(count, null);
            // Only the first row is read, so the query is expected to return a single aggregate
            // row.
            if (c.moveToNext()){
                ctr = c.getInt(c.getColumnIndex("count"));
            }

        } catch (Exception e){
            ErrorLogs.save(context,"WorkOnHoliday count "+ e.getMessage());
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }

        return ctr;
    }

    /**
     * Inserts a new row when id is 0 or below, otherwise updates the row with this id, using an
     * adapter the caller opened and must close.
     */
    public boolean save(Context context ,DbAdapter db) {
        try {
            ContentValues values = new ContentValues();
            // Rounds hours to at most six decimals; the US symbols make the decimal point a dot so
            // Double.valueOf can parse it in any device locale, e.g. 7.1234567 becomes "7.123457"
            // and then 7.123457.
            values.put("hours", Double.valueOf(new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US)).format(this.getHours())));
            values.put("employeeId", this.getEmployeeId());
            values.put("employeeName", this.getEmployeeName());
            values.put("date", DateToString.dbFormat(this.getDate()));
            values.put("reason", this.getReason());
            values.put("isSync", this.isSync());
            values.put("lastSyncedDate",this.getDateRequestedString());
            // The company comes from the current user session, not from the object, so each save
            // stamps the session's company.
            values.put("company_id",UserSession.getCompanyId(context));
            values.put("reviewedBy",this.getReviewedBy());
            values.put("reviewStatus",this.getReviewStatus());
            values.put("reviewedStatus",this.getReviewedStatus());
            values.put("reviewedDate",this.getReviewedDate());
            values.put("reviewedRemarks",this.getReviewedRemarks());
            values.put("approvedBy",this.getApprovedBy());
            values.put("approveStatus",this.getApproveStatus());
            values.put("approvedStatus",this.getApprovedStatus());
            values.put("approvedDate",this.getApprovedDate());
            values.put("approvedRemarks",this.getApprovedRemarks());
            values.put("recommendedBy",this.getRecommendedBy());
            values.put("recommendStatus",this.getRecommendStatus());
            values.put("recommendedStatus",this.getRecommendedStatus());
            values.put("recommendedDate",this.getRecommendedDate());
            values.put("recommendedRemarks",this.getRecommendedRemarks());
            values.put("reference_no",this.getReferenceNo());
            values.put("isOffsetHours",this.getIsOffsetHours());
            // The update does not touch status, so a row keeps whatever status it already has.
            if(this.getId() > 0 ){

                db.getDb().update("workOnHoliday", values, " id = ?",  new String[] { String.valueOf(this.getId()) });
            }
            else{
                // New rows always start as pending, whatever status the object holds.
                values.put("status", "pending");

                db.getDb().insertOrThrow("workOnHoliday", null, values);
            }
            // Reached even when the update matched no row, since the affected row count is not
            // checked.
            return true;
        } catch (Exception ex) {
            ErrorLogs.save(context,"WorkOnHoliday save "+ ex.getMessage());
            return false;
        }

    }

    /**
     * Stores this object's current sync error text on its row, found by id joined into the where
     * text; failures are logged and return false.
     */
    public boolean saveSyncErrorMessage(Context context) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            ContentValues cv = new ContentValues();
            cv.put("syncErrorMessage", this.getSyncErrorMessage());

            db.getDb().update("workOnHoliday", cv, "id=" + this.getId(), null);
            db.close();
            return true;
        } catch (Exception e) {
            ErrorLogs.save(context,"WorkOnHoliday saveSyncErrorMessage "+ e.getMessage());
            return false;
        }

    }

    /**
     * Resets the error on this object's row only.
     */
    public boolean clearSyncErrorMessages(Context context) {

        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            ContentValues values = new ContentValues();

            // putNull writes SQL NULL, not an empty string, into the column.
            values.putNull("syncErrorMessage");
            db.getDb().update("workOnHoliday",values,"id = ?", new String[] { String.valueOf(this.getId()) });

            db.close();
            return true;
        } catch (Exception e) {
            ErrorLogs.save(context,"WorkOnHoliday clearSyncErrorMessages "+ e.getMessage());
            return false;
        }

    }

    /**
     * Marks this row as uploaded and stamps the current time, so readUnsyncedRecords skips it
     * afterwards and deleteSelected may remove it.
     */
    public boolean changeSyncStatus(Context context) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            ContentValues cv = new ContentValues();
            cv.put("isSync", "1");
            cv.put("lastSyncedDate", DateToString.dateTimeFormat2(new Date()));
            db.getDb().update("workOnHoliday", cv, "id=" + this.getId(), null);
            db.close();
            return true;
        } catch (Exception e) {
            ErrorLogs.save(context,"WorkOnHoliday changeSyncStatus "+ e.getMessage());
            return false;
        }

    }

    /**
     * Rows with id 0 or below were never inserted, so nothing is deleted for them, though the
     * adapter is still opened and closed.
     */
    public void delete(Context context) {
        DbAdapter db = new DbAdapter(context);
        db.open();
        if (this.getId() > 0)
            db.getDb().delete("workOnHoliday", "id = ?" , new String[]{ String.valueOf(this.getId())} ) ;
        db.close();
    }


    /**
     * Counts rows whose isSync value equals the employee id of a freshly constructed object; on
     * any error the result is 0.
     */
    public static int getWorkonHolidayCount(Context context) {
        WorkOnHoliday workOnHoliday = new WorkOnHoliday();
        int cnt = 0;

        try {
            String query = "SELECT COUNT(id) AS count FROM workOnHoliday WHERE isSync = " + workOnHoliday.getEmployeeId();

            DbAdapter dba = new DbAdapter(context);
            dba.open();

            Cursor cursor = dba.getDb().rawQuery(query, null);

            if (cursor.moveToFirst()) {
                do {

                    // COUNT returns one row, so the loop runs once; the count is read as text and
                    // parsed to an int.
                    cnt = Integer.parseInt(cursor.getString(cursor.getColumnIndex("count")));

                } while (cursor.moveToNext());

            }
            cursor.close();
            dba.close();
        } catch (Exception e) {
            ErrorLogs.save(context,"WorkOnHoliday getWorkonHolidayCount "+ e.getMessage());
            return 0;
        }

        return cnt;
    }



    /**
     * Static form of saveSyncErrorMessage for when only the record id is known, e.g. after a sync
     * response, without loading the object.
     */
    public static boolean syncErrorHoliday(Context context , String message , int workOnHolidayId) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            ContentValues values = new ContentValues();
            values.put("syncErrorMessage", message);
            db.getDb().update("workOnHoliday",values," id = ?",new String[]{ String.valueOf(workOnHolidayId)});
            db.close();
            return true;
        } catch (Exception e) {
            ErrorLogs.save(context,"WorkOnHoliday syncErrorRestday "+ e.getMessage());
            return false;
        }


    }


}
