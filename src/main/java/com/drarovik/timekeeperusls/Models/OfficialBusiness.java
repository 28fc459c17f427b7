/*
 * Models an official business request as a subclass of Application, adding a type, a date range, a
 * time range, an emergency flag and a day count, and persists it in the local officialBusiness
 * table. load and readUnsyncedRecords turn rows into objects. They decode the date range according
 * to obType and the requested date with a shared pattern. save inserts a new row or updates an
 * existing one, depending on whether the id is positive. The sync methods work on the isSync and
 * syncErrorMessage columns: readUnsyncedRecords selects rows with isSync 0, changeSyncStatus marks
 * a row as synced, and syncErrorOfficialBusiness and clearSyncErrorMessages set or null the error
 * text. Each method opens and closes its own DbAdapter and logs errors to ErrorLogs rather than
 * throwing.
 */
package com.drarovik.timekeeperusls.Models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.Utils.Converter;
import com.drarovik.timekeeperusls.Utils.DateStringToDate;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.UserSession;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class OfficialBusiness extends Application implements Parcelable {
    /**
     * Request type, read from the obType column through getDay and setDay. The values "whole" and
     * "hours" decide which date and time columns are read and written. It starts as an empty
     * string, not null.
     */
    private String ob_type = "";
    /**
     * Set only for the "whole" and "hours" types when loaded; for other types they stay null.
     */
    private Date dateFrom, dateTo;
    private Date halfDayDate;
    private String timeFrom, timeTo;
    private String leaveTypeName;
    /**
     * Stored as text in the isEmergencyLeave column; only load reads it back.
     */
    private String isEmergency;
    /**
     * Gson maps the JSON key days_leave here, and the value is also stored in the daysLeave
     * column.
     */
    @SerializedName("days_leave")
    private double daysLeave;
    /**
     * Pattern for the requestedDate column: M and d accept one- or two-digit month and day values,
     * and HH uses a 24-hour clock.
     */
    private static SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-M-d HH:mm:ss", Locale.US);

    public OfficialBusiness() {
        super();
    }

    public String getIsEmergency() {
        return isEmergency;
    }

    public void setIsEmergency(String isEmergency) {
        this.isEmergency = isEmergency;
    }

    public String getDay() {
        return ob_type;
    }

    public void setDay(String day) {
        this.ob_type = day;
    }

    public String getLeaveTypeName() {
        return leaveTypeName;
    }

    public void setLeaveTypeName(String leaveTypeName) {
        this.leaveTypeName = leaveTypeName;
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

    public double getDaysLeave() {
        return daysLeave;
    }

    public void setDaysLeave(double daysLeave) {
        this.daysLeave = daysLeave;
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

    /**
     * Runs "SELECT * FROM officialBusiness " followed by strWhere, so strWhere must be a full SQL
     * tail such as a WHERE clause, or null to select every row. Unlike readUnsyncedRecords, it
     * also fills the emergency flag and the review, approval and recommendation columns. Errors
     * are logged and the list read so far is returned, and the finally block closes the cursor and
     * the database.
     */
    public static ArrayList<OfficialBusiness> load(Context context, String strWhere) {
        DbAdapter db = new DbAdapter(context);
        db.open();
        ArrayList<OfficialBusiness> List = new ArrayList<>();

        Cursor cursor = null;
        try {
            String query;
            if(strWhere != null) {
                query = "SELECT * FROM officialBusiness "+strWhere;
            }
            else {
                query = "SELECT * FROM officialBusiness";
            }

            cursor = db.getDb().rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    OfficialBusiness officialBusiness = new OfficialBusiness();
                    // Keeps the current time if the stored requested date throws a ParseException.
                    Date requestedDate = new Date();
                    // obType is read here only to choose the date branch below; the field is set
                    // again from the raw column further down.
                    officialBusiness.setDay(Converter.ObjectToString(cursor, "obType"));

                    // For "whole" only the date range is decoded, and "hours" also reads the two
                    // time strings; any other type leaves the dates and times null.
                    if (officialBusiness.getDay().equals("whole")) {
                        Date dateFrom = DateStringToDate.dbFormat(cursor.getString(cursor.getColumnIndex("dateFrom")));
                        Date dateTo = DateStringToDate.dbFormat(cursor.getString(cursor.getColumnIndex("dateTo")));
                        officialBusiness.setDateFrom(dateFrom);
                        officialBusiness.setDateTo(dateTo);
                    } else if (officialBusiness.getDay().equals("hours")) {
                        Date dateFrom = DateStringToDate.dbFormat(cursor.getString(cursor.getColumnIndex("dateFrom")));
                        Date dateTo = DateStringToDate.dbFormat(cursor.getString(cursor.getColumnIndex("dateTo")));
                        officialBusiness.setDateFrom(dateFrom);
                        officialBusiness.setDateTo(dateTo);

                        officialBusiness.setTimeFrom(cursor.getString(cursor.getColumnIndex("timeFrom")));
                        officialBusiness.setTimeTo(cursor.getString(cursor.getColumnIndex("timeTo")));
                    }

                    try {
                        requestedDate = datetimeFormat.parse(cursor.getString(cursor.getColumnIndex("requestedDate")));
                    } catch (ParseException ex) {
                        Debugger.logD(ex.toString());
                    }

                    officialBusiness.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    officialBusiness.setEmployeeId(cursor.getInt(cursor.getColumnIndex("employeeId")));
                    officialBusiness.setEmployeeName(cursor.getString(cursor.getColumnIndex("employeeName")));
                    officialBusiness.setDay(cursor.getString(cursor.getColumnIndex("obType")));
                    officialBusiness.setDaysLeave(cursor.getDouble(cursor.getColumnIndex("daysLeave")));
                    officialBusiness.setReason(cursor.getString(cursor.getColumnIndex("reason")));
                    officialBusiness.setRequestedDate(requestedDate);
                    // isSync is stored as an integer, and any positive value means synced.
                    officialBusiness.setSync(cursor.getInt(cursor.getColumnIndex("isSync")) > 0);
                    officialBusiness.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    officialBusiness.setLastSyncedDate(cursor.getString(cursor.getColumnIndex("lastSyncedDate")));
                    // dateRequestedString is filled from the lastSyncedDate column, which is the
                    // same column that save fills from dateRequestedString.
                    officialBusiness.setDateRequestedString(cursor.getString(cursor.getColumnIndex("lastSyncedDate")));
                    officialBusiness.setSyncErrorMessage(cursor.getString(cursor.getColumnIndex("syncErrorMessage")));
                    officialBusiness.setIsEmergency(cursor.getString(cursor.getColumnIndex("isEmergencyLeave")));

                    officialBusiness.setReviewedBy(cursor.getString(cursor.getColumnIndex("reviewedBy")));
                    officialBusiness.setReviewedDate(cursor.getString(cursor.getColumnIndex("reviewedDate")));
                    officialBusiness.setReviewStatus(cursor.getString(cursor.getColumnIndex("reviewStatus")));
                    officialBusiness.setReviewedStatus(cursor.getString(cursor.getColumnIndex("reviewedStatus")));
                    officialBusiness.setReviewedRemarks(cursor.getString(cursor.getColumnIndex("reviewedRemarks")));

                    officialBusiness.setApprovedBy(cursor.getString(cursor.getColumnIndex("approvedBy")));
                    officialBusiness.setApprovedDate(cursor.getString(cursor.getColumnIndex("approvedDate")));
                    officialBusiness.setApproveStatus(cursor.getString(cursor.getColumnIndex("approveStatus")));
                    officialBusiness.setApprovedStatus(cursor.getString(cursor.getColumnIndex("approvedStatus")));
                    officialBusiness.setApprovedRemarks(cursor.getString(cursor.getColumnIndex("approvedRemarks")));

                    officialBusiness.setRecommendedBy(cursor.getString(cursor.getColumnIndex("recommendedBy")));
                    officialBusiness.setRecommendedDate(cursor.getString(cursor.getColumnIndex("recommendedDate")));
                    officialBusiness.setRecommendStatus(cursor.getString(cursor.getColumnIndex("recommendStatus")));
                    officialBusiness.setRecommendedStatus(cursor.getString(cursor.getColumnIndex("recommendedStatus")));
                    officialBusiness.setRecommendedRemarks(cursor.getString(cursor.getColumnIndex("recommendedRemarks")));

                    List.add(officialBusiness);
                } while (cursor.moveToNext());
            }

        } catch (Exception ex) {
            ErrorLogs.save(context, "Official Business read "+ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
            db.close();
        }

        return List;
    }

    /**
     * Returns the rows whose isSync is 0, built like load but without the emergency flag and the
     * review, approval and recommendation fields. The nested finally blocks close the cursor
     * before the database. Any exception is logged, and the rows read so far are returned.
     */
    public static ArrayList<OfficialBusiness> readUnsyncedRecords(Context context) {
        ArrayList<OfficialBusiness> list = new ArrayList<>();

        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            try {
            Cursor cursor = db.getDb().rawQuery("SELECT * FROM officialBusiness WHERE isSync = 0", null);
            try {
            if (cursor.moveToFirst()) {
                do {
                    OfficialBusiness officialBusiness = new OfficialBusiness();
                    Date requestedDate = new Date();
                    officialBusiness.setDay(Converter.ObjectToString(cursor, "obType"));

                    if (officialBusiness.getDay().equals("whole")) {
                        Date dateFrom = DateStringToDate.dbFormat(cursor.getString(cursor.getColumnIndex("dateFrom")));
                        Date dateTo = DateStringToDate.dbFormat(cursor.getString(cursor.getColumnIndex("dateTo")));
                        officialBusiness.setDateFrom(dateFrom);
                        officialBusiness.setDateTo(dateTo);
                    } else if (officialBusiness.getDay().equals("hours")) {
                        Date dateFrom = DateStringToDate.dbFormat(cursor.getString(cursor.getColumnIndex("dateFrom")));
                        Date dateTo = DateStringToDate.dbFormat(cursor.getString(cursor.getColumnIndex("dateTo")));
                        officialBusiness.setDateFrom(dateFrom);
                        officialBusiness.setDateTo(dateTo);

                        officialBusiness.setTimeFrom(cursor.getString(cursor.getColumnIndex("timeFrom")));
                        officialBusiness.setTimeTo(cursor.getString(cursor.getColumnIndex("timeTo")));
                    }

                    try {
                        requestedDate = datetimeFormat.parse(cursor.getString(cursor.getColumnIndex("requestedDate")));
                    } catch (ParseException ex) {
                        Debugger.logD(ex.toString());
                    }

                    officialBusiness.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    officialBusiness.setEmployeeId(cursor.getInt(cursor.getColumnIndex("employeeId")));
                    officialBusiness.setEmployeeName(cursor.getString(cursor.getColumnIndex("employeeName")));
                    officialBusiness.setDay(cursor.getString(cursor.getColumnIndex("obType")));
                    officialBusiness.setDaysLeave(cursor.getDouble(cursor.getColumnIndex("daysLeave")));
                    officialBusiness.setReason(cursor.getString(cursor.getColumnIndex("reason")));
                    officialBusiness.setRequestedDate(requestedDate);
                    officialBusiness.setSync(cursor.getInt(cursor.getColumnIndex("isSync")) > 0);
                    officialBusiness.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                    officialBusiness.setLastSyncedDate(cursor.getString(cursor.getColumnIndex("lastSyncedDate")));
                    officialBusiness.setSyncErrorMessage(cursor.getString(cursor.getColumnIndex("syncErrorMessage")));

                    list.add(officialBusiness);
                } while (cursor.moveToNext());
            }

            } finally {
                cursor.close();
            }
            } finally {
                db.close();
            }
        } catch (Exception ex) {
            ErrorLogs.save(context, "Official Business readUnsyncedRecords "+ex.getMessage());
        }

        return list;
    }

    /**
     * strWhere is the entire SQL statement, not a clause, and its result must name a column
     * "count", as in "SELECT COUNT(id) AS count FROM officialBusiness WHERE isSync = 0". Only the
     * first row is read. The method returns 0 when there is no row or when the query fails.
     */
    public static int count(Context context, String strWhere) {
        int recordCount = 0;
        DbAdapter db = null;
        Cursor c = null;

        try {
            db = new DbAdapter(context);
            db.open();
            c = db.getDb().rawQuery(strWhere, null);

            // On a fresh cursor, moveToNext moves to the first row.
            if (c.moveToNext()) {
                recordCount = c.getInt(c.getColumnIndex("count"));
            }

        } catch (Exception ex) {
            ErrorLogs.save(context, "Official Business count "+ex.getMessage());
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }

        return recordCount;
    }

    /**
     * Writes this request to officialBusiness: a positive id updates that row, and otherwise a new
     * row is inserted, whose new id is not stored back on this object. It returns false and logs
     * the error when anything throws, including a switch on a null type.
     */
    public boolean save(Context mContext) {
        try {
            DbAdapter db = new DbAdapter(mContext);
            db.open();

            ContentValues cvSave = new ContentValues();
            String dateFrom;
            String dateTo;

            // Dates are formatted only for the two known types. "whole" clears both time columns
            // with empty strings, and any other type writes no date or time columns at all.
            switch (getDay()) {
                case "whole":
                    dateFrom = DateToString.dbFormat(getDateFrom());
                    dateTo = DateToString.dbFormat(getDateTo());

                    cvSave.put("dateFrom", dateFrom);
                    cvSave.put("dateTo", dateTo);
                    cvSave.put("timeFrom", "");
                    cvSave.put("timeTo", "");
                    break;
                case "hours":
                    dateFrom = DateToString.dbFormat(getDateFrom());
                    dateTo = DateToString.dbFormat(getDateTo());

                    cvSave.put("dateFrom", dateFrom);
                    cvSave.put("dateTo", dateTo);
                    cvSave.put("timeFrom", getTimeFrom());
                    cvSave.put("timeTo", getTimeTo());
                    break;
            }

            cvSave.put("employeeId", getEmployeeId());
            cvSave.put("obType", getDay());
            // The boolean sync flag is stored as 1 or 0, which matches the isSync > 0 test used
            // when reading.
            cvSave.put("isSync", isSync());
            cvSave.put("reason", getReason());
            cvSave.put("status", getStatus());
            cvSave.put("daysLeave", getDaysLeave());
            cvSave.put("employeeName", getEmployeeName());
            cvSave.put("isEmergencyLeave", getIsEmergency());
            cvSave.put("lastSyncedDate", getDateRequestedString());
            cvSave.put("company_id", UserSession.getCompanyId(mContext));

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

            // The update matches by id through a bound argument, and an id of 0 or below always
            // leads to an insert.
            if (getId() > 0) {
                db.getDb().update("officialBusiness", cvSave, " id = ?", new String[]{String.valueOf(getId())});
            } else {
                db.getDb().insertOrThrow("officialBusiness", null, cvSave);
            }

            db.close();

            return true;
        } catch (Exception ex) {
            ErrorLogs.save(mContext, "Official Business save "+ex.getMessage());
            return false;
        }
    }

    /**
     * Marks this row as synced by setting isSync to 1 and stamping lastSyncedDate with the current
     * time as formatted by dateTimeFormat2. The where clause is built from getId(), so an id that
     * matches no row changes nothing but still returns true.
     */
    public boolean changeSyncStatus(Context mContext) {
        try {
            DbAdapter db = new DbAdapter(mContext);
            db.open();
            ContentValues cvDetails = new ContentValues();

            cvDetails.put("isSync", "1");
            cvDetails.put("lastSyncedDate", DateToString.dateTimeFormat2(new Date()));

            db.getDb().update("officialBusiness", cvDetails, "id=" + getId(), null);
            db.close();
            return true;
        } catch (Exception e) {
            ErrorLogs.save(mContext, "Official Business changeSyncStatus "+e.getMessage());
            return false;
        }
    }

    /**
     * Deletes only when the object has a positive id, as rows read by load do; otherwise it just
     * opens and closes the database.
     */
    public void delete(Context mContext) {
        try {
            DbAdapter db = new DbAdapter(mContext);
            db.open();
            if (getId() > 0) {
                db.getDb().delete("officialBusiness", "id = ?", new String[]{String.valueOf(getId())});
            }
            db.close();
        } catch (Exception e) {
            ErrorLogs.save(mContext, "changeSyncStatus delete " + e.getMessage());
        }
    }

    /**
     * Removes every already-synced row of one employee, and that employee's unsynced rows are
     * kept.
     */
    public static void deleteSelected(Context context, int userID) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            db.getDb().delete("officialBusiness", "employeeId = '" + userID + "'  AND isSync = '1'", null);
            db.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "deleteSelected " + e.getMessage());
        }
    }

    /**
     * Counts rows through an aggregate aliased as count and returns the last value read, which for
     * a single aggregate row is that count. Any failure, including a value that does not parse as
     * an integer, is logged and yields 0.
     */
    public static int getOfficialBusinessCount(Context context) {
        int count = 0;

        try {
            String query = "SELECT COUNT(id) AS count FROM officialBusiness WHERE isSync = " + new OfficialBusiness().getEmployeeId();
            DbAdapter db = new DbAdapter(context);
            db.open();

            Cursor cursor = db.getDb().rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    // The count is read as a string and parsed, so a NumberFormatException leads
                    // to the catch below.
                    count = Integer.parseInt(cursor.getString(cursor.getColumnIndex("count")));
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "Official Business getOfficialBusinessCount " + e.getMessage());
            return 0;
        }

        return count;
    }

    /**
     * Sets syncErrorMessage to SQL NULL on this object's row, matched by id. Returns false only
     * when the update throws.
     */
    public boolean clearSyncErrorMessages(Context context) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            ContentValues cvSave = new ContentValues();
            cvSave.putNull("syncErrorMessage");
            db.getDb().update("officialBusiness", cvSave, " id = ?", new String[]{String.valueOf(getId())});
            db.close();
            return true;
        } catch (Exception ex) {
            ErrorLogs.save(context, "Official Business clearSyncErrorMessages "+ex.getMessage());
            return false;
        }
    }

    /**
     * Records errorMessage on the row with the given id without needing a loaded object. Returns
     * false only when the update throws, and true even when no row matches.
     */
    public static boolean syncErrorOfficialBusiness(Context context, String errorMessage, int id) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            ContentValues cvSave = new ContentValues();
            cvSave.put("syncErrorMessage", errorMessage);
            db.getDb().update("officialBusiness", cvSave, " id = ?", new String[]{String.valueOf(id)});
            db.close();
            return true;
        } catch (Exception ex) {
            ErrorLogs.save(context, "syncErrorOfficialBusiness error "+ex.getMessage());
            return false;
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: this class's fields first, then
     * the inherited ones, then the date range. Fields not listed here, such as halfDayDate,
     * leaveTypeName and the review, approval and recommendation values, are not carried across the
     * parcel.
     */
    protected OfficialBusiness(Parcel in) {
        ob_type = in.readString();
        timeFrom = in.readString();
        timeTo = in.readString();
        isEmergency = in.readString();
        daysLeave = in.readDouble();

        super.setId(in.readInt());
        super.setEmployeeId(in.readInt());
        super.setEmployeeName(in.readString());
        super.setReason(in.readString());
        super.setStatus(in.readString());
        super.setRemarks(in.readString());
        super.setHours(in.readDouble());
        super.setSync(in.readByte() != 0);
        // Dates travel as Serializable values, so a null date comes back as null.
        super.setDate((Date) in.readSerializable());
        super.setRequestedDate((Date) in.readSerializable());
        setDateFrom((Date) in.readSerializable());
        setDateTo((Date) in.readSerializable());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ob_type);
        dest.writeString(timeFrom);
        dest.writeString(timeTo);
        dest.writeString(isEmergency);
        dest.writeDouble(daysLeave);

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
        dest.writeSerializable(getDateFrom());
        dest.writeSerializable(getDateTo());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Creator that Android requires to rebuild objects from a Parcel; it hands the work to the
     * protected Parcel constructor.
     */
    public static final Creator<OfficialBusiness> CREATOR = new Creator<OfficialBusiness>() {
        @Override
        public OfficialBusiness createFromParcel(Parcel in) {
            return new OfficialBusiness(in);
        }

        @Override
        public OfficialBusiness[] newArray(int size) {
            return new OfficialBusiness[size];
        }
    };
}
