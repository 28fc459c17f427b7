/*
 * Persists leave requests in the local "leave" table and moves them between Android components as
 * Parcels. query maps each row to a Leave. The day value chooses whether the whole-day date range
 * or the half-day date and times are read, and save applies the same choice when writing, clearing
 * the unused fields. The employee, reason, status, sync flag and the review, approval and
 * recommendation fields belong to the Application superclass and pass through its getters and
 * setters. The remaining helpers flag a row synced, set or clear its error message, delete rows,
 * or count unsynced requests, each matching rows by id or employee.
 */
package com.drarovik.timekeeperusls.Models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.Utils.Converter;
import com.drarovik.timekeeperusls.Utils.DateStringToDate;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.UserSession;

import java.util.ArrayList;
import java.util.Date;

/**
 * Leave request stored in the "leave" table. day decides which fields apply: "whole" uses the
 * date range, any other value ("half") uses halfDayDate with timeFrom and timeTo. Dates are stored
 * as "yyyy-M-d" text; requestedDate is filled by the table default.
 */
public class Leave extends Application implements Parcelable {
    /**
     * Starts as empty text, which is not "whole", so a Leave whose day is never set is read and
     * saved as a half-day request.
     */
    private String day = "";
    /**
     * Used only when day is "whole"; for other values they stay null after query and are stored as
     * NULL by save.
     */
    private Date dateFrom, dateTo;
    private Date halfDayDate;
    private String timeFrom, timeTo;
    /**
     * Kept as a double so the stored count can hold fractions such as 0.5.
     */
    private double daysLeave;
    private int leaveTypeId;
    private String leaveTypeName;
    /**
     * Kept as text and stored in the isEmergencyLeave column.
     */
    private String isEmergency;

    public Leave() {
        super();
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    public Date getHalfDayDate() {
        return halfDayDate;
    }

    public void setHalfDayDate(Date halfDayDate) {
        this.halfDayDate = halfDayDate;
    }

    public String getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom(String timeFrom) {
        this.timeFrom = timeFrom;
    }

    public String getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(String timeTo) {
        this.timeTo = timeTo;
    }

    public double getDaysLeave() {
        return daysLeave;
    }

    public void setDaysLeave(double daysLeave) {
        this.daysLeave = daysLeave;
    }

    public int getLeaveTypeId() {
        return leaveTypeId;
    }

    public void setLeaveTypeId(int leaveTypeId) {
        this.leaveTypeId = leaveTypeId;
    }

    public String getLeaveTypeName() {
        return leaveTypeName;
    }

    public void setLeaveTypeName(String leaveTypeName) {
        this.leaveTypeName = leaveTypeName;
    }

    public String getIsEmergency() {
        return isEmergency;
    }

    public void setIsEmergency(String isEmergency) {
        this.isEmergency = isEmergency;
    }

    /**
     * strWhere is a full clause starting with WHERE, or null for every row.
     */
    public static ArrayList<Leave> load(Context context, String strWhere) {
        // strWhere is joined into the SQL text with no bound arguments, and neither this nor
        // readUnsyncedRecords filters by company.
        return query(context, "SELECT * FROM leave" + (strWhere != null ? " " + strWhere : ""));
    }

    public static ArrayList<Leave> readUnsyncedRecords(Context context) {
        return query(context, "SELECT * FROM leave WHERE isSync = 0");
    }

    private static ArrayList<Leave> query(Context context, String query) {
        ArrayList<Leave> list = new ArrayList<>();
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            // The nested finally blocks close the cursor and the adapter even when mapping a row
            // throws; the outer catch then logs the failure and the rows mapped before it are
            // still returned.
            try {
            Cursor cursor = db.getDb().rawQuery(query, null);
            try {
            while (cursor.moveToNext()) {
                Leave leave = new Leave();
                leave.setDay(Converter.ObjectToString(cursor, "day"));
                // Only the exact text "whole" reads the date range; any other value, including
                // null, reads the half-day columns and leaves the range dates null.
                if ("whole".equals(leave.getDay())) {
                    leave.setDateFrom(toDate(Converter.ObjectToString(cursor, "dateFrom")));
                    leave.setDateTo(toDate(Converter.ObjectToString(cursor, "dateTo")));
                } else {
                    leave.setHalfDayDate(toDate(Converter.ObjectToString(cursor, "halfDayDate")));
                    leave.setTimeFrom(Converter.ObjectToString(cursor, "timeFrom"));
                    leave.setTimeTo(Converter.ObjectToString(cursor, "timeTo"));
                }
                // A null requestedDate is skipped, so the superclass keeps whatever value it
                // already had for the field.
                String requestedDate = Converter.ObjectToString(cursor, "requestedDate");
                if (requestedDate != null) {
                    leave.setRequestedDate(DateStringToDate.dateTimeDbFormat(requestedDate));
                }

                // getColumnIndex gives -1 for a missing column, and reading index -1 throws, which
                // ends the loop through the finally blocks and the outer catch.
                leave.setId(cursor.getInt(cursor.getColumnIndex("id")));
                leave.setEmployeeId(cursor.getInt(cursor.getColumnIndex("employeeId")));
                leave.setEmployeeName(cursor.getString(cursor.getColumnIndex("employeeName")));
                leave.setDaysLeave(cursor.getDouble(cursor.getColumnIndex("daysLeave")));
                leave.setLeaveTypeId(cursor.getInt(cursor.getColumnIndex("leaveTypeId")));
                leave.setLeaveTypeName(cursor.getString(cursor.getColumnIndex("leaveTypeName")));
                leave.setReason(cursor.getString(cursor.getColumnIndex("reason")));
                // Any stored value above 0 counts as synced.
                leave.setSync(cursor.getInt(cursor.getColumnIndex("isSync")) > 0);
                leave.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                leave.setLastSyncedDate(cursor.getString(cursor.getColumnIndex("lastSyncedDate")));
                // The lastSyncedDate column feeds both fields, mirroring save, which writes the
                // requested date string into that column; changeSyncStatus later overwrites it
                // with the sync time.
                leave.setDateRequestedString(cursor.getString(cursor.getColumnIndex("lastSyncedDate")));
                leave.setSyncErrorMessage(cursor.getString(cursor.getColumnIndex("syncErrorMessage")));
                leave.setIsEmergency(cursor.getString(cursor.getColumnIndex("isEmergencyLeave")));

                // The review, approval and recommendation stages each copy the same five kinds of
                // text column: who acted, the date, two status values and remarks.
                leave.setReviewedBy(cursor.getString(cursor.getColumnIndex("reviewedBy")));
                leave.setReviewedDate(cursor.getString(cursor.getColumnIndex("reviewedDate")));
                leave.setReviewStatus(cursor.getString(cursor.getColumnIndex("reviewStatus")));
                leave.setReviewedStatus(cursor.getString(cursor.getColumnIndex("reviewedStatus")));
                leave.setReviewedRemarks(cursor.getString(cursor.getColumnIndex("reviewedRemarks")));

                leave.setApprovedBy(cursor.getString(cursor.getColumnIndex("approvedBy")));
                leave.setApprovedDate(cursor.getString(cursor.getColumnIndex("approvedDate")));
                leave.setApproveStatus(cursor.getString(cursor.getColumnIndex("approveStatus")));
                leave.setApprovedStatus(cursor.getString(cursor.getColumnIndex("approvedStatus")));
                leave.setApprovedRemarks(cursor.getString(cursor.getColumnIndex("approvedRemarks")));

                leave.setRecommendedBy(cursor.getString(cursor.getColumnIndex("recommendedBy")));
                leave.setRecommendedDate(cursor.getString(cursor.getColumnIndex("recommendedDate")));
                leave.setRecommendStatus(cursor.getString(cursor.getColumnIndex("recommendStatus")));
                leave.setRecommendedStatus(cursor.getString(cursor.getColumnIndex("recommendedStatus")));
                leave.setRecommendedRemarks(cursor.getString(cursor.getColumnIndex("recommendedRemarks")));

                list.add(leave);
            }
            } finally {
                cursor.close();
            }
            } finally {
                db.close();
            }
        } catch (Exception ex) {
            ErrorLogs.save(context, "Leave read " + ex.getMessage());
        }
        return list;
    }

    /**
     * Null or empty text gives null instead of parsing, so a cleared column reads back as no date.
     */
    private static Date toDate(String text) {
        return text != null && !text.isEmpty() ? DateStringToDate.dbFormat(text) : null;
    }

    /**
     * An id above 0 updates that row; otherwise a new row is inserted. The requested date string
     * goes into lastSyncedDate, as for official business.
     */
    public boolean save(Context context) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();

            ContentValues cvSave = new ContentValues();
            // Each branch also clears the other branch's columns, so switching an existing row
            // between whole and half day leaves no stale dates or times behind.
            if ("whole".equals(getDay())) {
                cvSave.put("dateFrom", DateToString.dbFormat(getDateFrom()));
                cvSave.put("dateTo", DateToString.dbFormat(getDateTo()));
                cvSave.putNull("halfDayDate");
                cvSave.put("timeFrom", "");
                cvSave.put("timeTo", "");
            } else {
                cvSave.put("halfDayDate", DateToString.dbFormat(getHalfDayDate()));
                cvSave.putNull("dateFrom");
                cvSave.putNull("dateTo");
                cvSave.put("timeFrom", getTimeFrom());
                cvSave.put("timeTo", getTimeTo());
            }

            cvSave.put("employeeId", getEmployeeId());
            cvSave.put("employeeName", getEmployeeName());
            cvSave.put("day", getDay());
            // The boolean is bound as 1 or 0, matching the isSync = 0 and isSync = 1 filters used
            // elsewhere in this class.
            cvSave.put("isSync", isSync());
            cvSave.put("reason", getReason());
            cvSave.put("status", getStatus());
            cvSave.put("daysLeave", getDaysLeave());
            cvSave.put("leaveTypeId", getLeaveTypeId());
            cvSave.put("leaveTypeName", getLeaveTypeName());
            cvSave.put("isEmergencyLeave", getIsEmergency());
            // The requested date string is stored here; query reads it back into both
            // lastSyncedDate and dateRequestedString.
            cvSave.put("lastSyncedDate", getDateRequestedString());
            cvSave.put("company_id", UserSession.getCompanyId(context));

            cvSave.put("reviewedBy", getReviewedBy());
            cvSave.put("reviewStatus", getReviewStatus());
            cvSave.put("reviewedStatus", getReviewedStatus());
            cvSave.put("reviewedDate", getReviewedDate());
            cvSave.put("reviewedRemarks", getReviewedRemarks());

            cvSave.put("approvedBy", getApprovedBy());
            cvSave.put("approveStatus", getApproveStatus());
            cvSave.put("approvedStatus", getApprovedStatus());
            cvSave.put("approvedDate", getApprovedDate());
            cvSave.put("approvedRemarks", getApprovedRemarks());

            cvSave.put("recommendedBy", getRecommendedBy());
            cvSave.put("recommendStatus", getRecommendStatus());
            cvSave.put("recommendedStatus", getRecommendedStatus());
            cvSave.put("recommendedDate", getRecommendedDate());
            cvSave.put("recommendedRemarks", getRecommendedRemarks());

            // The new row id from insertOrThrow is not copied into this object, so calling save
            // again on the same new Leave inserts a second row.
            if (getId() > 0) {
                db.getDb().update("leave", cvSave, "id = ?", new String[]{String.valueOf(getId())});
            } else {
                db.getDb().insertOrThrow("leave", null, cvSave);
            }
            db.close();
            return true;
        } catch (Exception ex) {
            ErrorLogs.save(context, "Leave save " + ex.getMessage());
            return false;
        }
    }

    /**
     * Also overwrites lastSyncedDate, which until now held the requested date string, with the
     * current date and time text.
     */
    public boolean changeSyncStatus(Context context) {
        ContentValues values = new ContentValues();
        values.put("isSync", 1);
        values.put("lastSyncedDate", DateToString.dateTimeFormat2(new Date()));
        return update(context, values, getId(), "changeSyncStatus");
    }

    public boolean clearSyncErrorMessages(Context context) {
        ContentValues values = new ContentValues();
        // Stored as NULL rather than empty text.
        values.putNull("syncErrorMessage");
        return update(context, values, getId(), "clearSyncErrorMessages");
    }

    /**
     * Static and given the id directly, so a caller can record an error without loading the Leave
     * first.
     */
    public static boolean syncErrorLeave(Context context, String errorMessage, int id) {
        ContentValues values = new ContentValues();
        values.put("syncErrorMessage", errorMessage);
        return update(context, values, id, "syncErrorLeave");
    }

    /**
     * Returns true even when no row has that id; only an exception returns false, and the action
     * name marks which caller failed in the error log.
     */
    private static boolean update(Context context, ContentValues values, int id, String action) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            db.getDb().update("leave", values, "id = ?", new String[]{String.valueOf(id)});
            db.close();
            return true;
        } catch (Exception ex) {
            ErrorLogs.save(context, "Leave " + action + " " + ex.getMessage());
            return false;
        }
    }

    public void delete(Context context) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            // An id of 0 or below means the row was never loaded or saved, so nothing is deleted;
            // the adapter is still opened and closed.
            if (getId() > 0) {
                db.getDb().delete("leave", "id = ?", new String[]{String.valueOf(getId())});
            }
            db.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "Leave delete " + e.getMessage());
        }
    }

    /**
     * Removes this employee's rows that are already synced; rows still waiting to sync are kept.
     */
    public static void deleteSelected(Context context, int employeeId) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            // The isSync = 1 condition keeps this employee's unsynced requests so they can still
            // be sent.
            db.getDb().delete("leave", "employeeId = ? AND isSync = 1", new String[]{String.valueOf(employeeId)});
            db.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "Leave deleteSelected " + e.getMessage());
        }
    }

    public static int getLeaveCount(Context context) {
        int count = 0;
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            // Counts unsynced rows across all companies; returns 0 when the query fails.
            Cursor cursor = db.getDb().rawQuery("SELECT COUNT(id) AS count FROM leave WHERE isSync = 0", null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("count"));
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "Leave getLeaveCount " + e.getMessage());
        }
        return count;
    }

    /**
     * Reads in exactly the order writeToParcel writes. Superclass fields go through its setters,
     * and lastSyncedDate and syncErrorMessage are not carried in the Parcel.
     */
    protected Leave(Parcel in) {
        day = in.readString();
        timeFrom = in.readString();
        timeTo = in.readString();
        isEmergency = in.readString();
        daysLeave = in.readDouble();
        leaveTypeId = in.readInt();
        leaveTypeName = in.readString();

        super.setId(in.readInt());
        super.setEmployeeId(in.readInt());
        super.setEmployeeName(in.readString());
        super.setReason(in.readString());
        super.setStatus(in.readString());
        super.setRemarks(in.readString());
        super.setSync(in.readByte() != 0);
        // readSerializable restores a null that writeSerializable wrote, so an unset date stays
        // null after the round trip.
        super.setRequestedDate((Date) in.readSerializable());
        setDateFrom((Date) in.readSerializable());
        setDateTo((Date) in.readSerializable());
        setHalfDayDate((Date) in.readSerializable());
        setDateRequestedString(in.readString());

        setReviewedBy(in.readString());
        setReviewStatus(in.readString());
        setReviewedStatus(in.readString());
        setReviewedDate(in.readString());
        setReviewedRemarks(in.readString());

        setApprovedBy(in.readString());
        setApproveStatus(in.readString());
        setApprovedStatus(in.readString());
        setApprovedDate(in.readString());
        setApprovedRemarks(in.readString());

        setRecommendedBy(in.readString());
        setRecommendStatus(in.readString());
        setRecommendedStatus(in.readString());
        setRecommendedDate(in.readString());
        setRecommendedRemarks(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(day);
        dest.writeString(timeFrom);
        dest.writeString(timeTo);
        dest.writeString(isEmergency);
        dest.writeDouble(daysLeave);
        dest.writeInt(leaveTypeId);
        dest.writeString(leaveTypeName);

        dest.writeInt(super.getId());
        dest.writeInt(super.getEmployeeId());
        dest.writeString(super.getEmployeeName());
        dest.writeString(super.getReason());
        dest.writeString(super.getStatus());
        dest.writeString(super.getRemarks());
        // The sync flag travels as one byte and is read back with the != 0 test.
        dest.writeByte((byte) (super.isSync() ? 1 : 0));
        dest.writeSerializable(super.getRequestedDate());
        dest.writeSerializable(getDateFrom());
        dest.writeSerializable(getDateTo());
        dest.writeSerializable(getHalfDayDate());
        dest.writeString(getDateRequestedString());

        dest.writeString(getReviewedBy());
        dest.writeString(getReviewStatus());
        dest.writeString(getReviewedStatus());
        dest.writeString(getReviewedDate());
        dest.writeString(getReviewedRemarks());

        dest.writeString(getApprovedBy());
        dest.writeString(getApproveStatus());
        dest.writeString(getApprovedStatus());
        dest.writeString(getApprovedDate());
        dest.writeString(getApprovedRemarks());

        dest.writeString(getRecommendedBy());
        dest.writeString(getRecommendStatus());
        dest.writeString(getRecommendedStatus());
        dest.writeString(getRecommendedDate());
        dest.writeString(getRecommendedRemarks());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild leaves, and arrays of leaves, from a Parcel through the Parcel
     * constructor.
     */
    public static final Creator<Leave> CREATOR = new Creator<Leave>() {
        @Override
        public Leave createFromParcel(Parcel in) {
            return new Leave(in);
        }

        @Override
        public Leave[] newArray(int size) {
            return new Leave[size];
        }
    };
}
