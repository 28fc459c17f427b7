/*
 * Holds one holiday record, mapped from server JSON through the Gson field names and stored in the
 * local holiday table. The static read builds objects from rows that match a SQL tail the caller
 * supplies. save inserts one row tagged with the session's company id, and deleteAll empties the
 * table. Each database method opens and closes its own DbAdapter and reports failures to ErrorLogs
 * instead of throwing. The Parcel constructor and writeToParcel must keep the same field order so
 * the object can pass between Android components.
 */
package com.drarovik.timekeeperusls.Models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.Utils.UserSession;

import java.util.ArrayList;

public class Holiday implements Parcelable {

    /**
     * Row id in the local holiday table; only read fills it, and save does not write it back.
     */
    private int localId;

    /**
     * Server-side id; the JSON key "id" maps here, while the local column that holds it is
     * server_id.
     */
    @SerializedName("id")
    private int serverId;

    private String name;

    @SerializedName("is_active")
    private boolean isActive;

    @SerializedName("holiday_type")
    private String holidayType;

    private String date;

    @SerializedName("is_yearly")
    private boolean isYearly;

    public Holiday() {
    }

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public String getHolidayType() {
        return holidayType;
    }

    public void setHolidayType(String holidayType) {
        this.holidayType = holidayType;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isYearly() {
        return isYearly;
    }

    public void setYearly(boolean yearly) {
        isYearly = yearly;
    }

    /**
     * Returns the holiday rows that match query, which is appended after "SELECT * FROM holiday "
     * and so must be a complete SQL tail such as a WHERE or ORDER BY clause; null selects all
     * rows. On any exception the error is logged and the rows read so far are returned, so an
     * empty list can mean either no rows or a failure.
     */
    public static ArrayList<Holiday> read(Context mContext, String query){
        ArrayList<Holiday> holidays = new ArrayList<>();

        try {
            DbAdapter db = new DbAdapter(mContext);
            db.open();
            try {
            String strSQL;

            if(query != null){
                strSQL = "SELECT * FROM holiday "+query;
            }
            else{
                strSQL = "SELECT * FROM holiday";
            }

            // The inner finally blocks close the cursor before the database, even when reading a
            // row throws.
            Cursor cursor = db.getDb().rawQuery(strSQL, null);
            try {
            if (cursor.moveToFirst()) {
                do {
                    Holiday holiday = new Holiday();

                    holiday.setLocalId(cursor.getInt(cursor.getColumnIndex("id")));
                    holiday.setServerId(cursor.getInt(cursor.getColumnIndex("server_id")));
                    holiday.setName(cursor.getString(cursor.getColumnIndex("name")));
                    holiday.setHolidayType(cursor.getString(cursor.getColumnIndex("holiday_type")));
                    holiday.setDate(cursor.getString(cursor.getColumnIndex("date")));

                    // Flags are stored as integers, and any positive value counts as true.
                    int isActive = cursor.getInt(cursor.getColumnIndex("is_active"));
                    holiday.setActive(isActive > 0);

                    int yearly = cursor.getInt(cursor.getColumnIndex("is_yearly"));
                    holiday.setYearly(yearly > 0);

                    holidays.add(holiday);
                } while (cursor.moveToNext());
            }

            } finally {
                cursor.close();
            }
            } finally {
                db.close();
            }
        } catch (Exception ex) {
            ErrorLogs.save(mContext, "Holiday read "+ex.getMessage());
        }

        return holidays;
    }

    /**
     * Always inserts a new row rather than updating, so saving the same holiday twice creates two
     * rows. Returns false when the insert throws, for example on a constraint violation.
     */
    public boolean save(Context mContext){
        try {
            DbAdapter db = new DbAdapter(mContext);
            db.open();

            ContentValues cvSave = new ContentValues();

            cvSave.put("server_id", getServerId());
            cvSave.put("name", getName());
            cvSave.put("holiday_type", getHolidayType());
            cvSave.put("is_active", isActive());
            cvSave.put("is_yearly", isYearly());
            cvSave.put("date", getDate());
            // The company comes from the current user session, not from a field of this object.
            cvSave.put("company_id", UserSession.getCompanyId(mContext));

            try {
                db.getDb().insertOrThrow("holiday", null, cvSave);
            } finally {
                db.close();
            }

            return true;
        } catch (Exception ex) {
            ErrorLogs.save(mContext, "EmployeeLeaveBalance save "+ex.getMessage());
            return false;
        }
    }

    public static void deleteAll(Context mContext){
        try {
            DbAdapter db = new DbAdapter(mContext);
            db.open();

            // An empty where clause makes SQLiteDatabase delete every row of the table.
            db.getDb().delete("holiday", "", new String[]{});
            db.close();
        } catch (Exception ex) {
            ErrorLogs.save(mContext, "Holiday deleteAll "+ex.getMessage());
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; each boolean travels as one
     * byte, and non-zero means true.
     */
    public Holiday(Parcel in) {
        localId = in.readInt();
        serverId = in.readInt();
        name = in.readString();
        isActive = in.readByte() != 0;
        holidayType = in.readString();
        date = in.readString();
        isYearly = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(localId);
        dest.writeInt(serverId);
        dest.writeString(name);
        dest.writeByte((byte) (isActive ? 1 : 0));
        dest.writeString(holidayType);
        dest.writeString(date);
        dest.writeByte((byte) (isYearly ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Holiday> CREATOR = new Parcelable.Creator<Holiday>() {
        @Override
        public Holiday createFromParcel(Parcel in) {
            return new Holiday(in);
        }

        @Override
        public Holiday[] newArray(int size) {
            return new Holiday[size];
        }
    };
}
