/*
 * Maps deduction types cached in the local deductionTypes table, scoped to the company of the
 * current user session. read builds a SELECT that always adds the session company id, and save
 * inserts one row stamped with that company id. delete clears the whole table regardless of
 * company. Each method opens and closes its own DbAdapter and sends failures to ErrorLogs instead
 * of throwing. The class is Parcelable, but only id and name cross the parcel.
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
import com.drarovik.timekeeperusls.Utils.UserSession;

import java.util.ArrayList;

public class DeductionType implements Parcelable {
    private int id;
    private String name;
    /**
     * UI selection flag that is neither stored in the table nor written to the parcel, so objects
     * built by read or from a parcel start with it false.
     */
    private boolean isSelected = false;

    /**
     * Filled from the JSON key company_id by Gson; save stores the session company id rather than
     * this field.
     */
    @SerializedName("company_id")
    private int companyId;

    public DeductionType() {
    }

    protected DeductionType(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    /**
     * A non-null query must contain a WHERE clause, because the company filter is appended with
     * AND. For example, "WHERE name = 'Loan'" becomes ... WHERE name = 'Loan' AND company_id = 3.
     * A null query selects every type for the session company.
     */
    public static ArrayList<DeductionType> read(Context context, String query) {
        ArrayList<DeductionType> deductionTypes = new ArrayList<>();

        try {
            String selectQuery;
            if (query != null)
                selectQuery = "SELECT * FROM deductionTypes " + query + " AND company_id = " + UserSession.getCompanyId(context);
            else
                selectQuery = "SELECT * FROM deductionTypes WHERE company_id = " + UserSession.getCompanyId(context);

            DbAdapter db = new DbAdapter(context);
            db.open();
            // The nested finally blocks close the cursor and then the connection even when reading
            // a row throws.
            try {
            Cursor cursor = db.getDb().rawQuery(selectQuery, null);
            try {
            if (cursor.moveToFirst()) {
                do {
                    DeductionType deductionType = new DeductionType();

                    // The id comes from the deduction_type_id column, which is the column save
                    // writes getId into.
                    deductionType.setId(Converter.ObjectInt(
                            cursor,
                            "deduction_type_id"));

                    deductionType.setName(Converter.ObjectToString(
                            cursor,
                            "name"));

                    deductionType.setCompanyId(Converter.ObjectInt(
                            cursor,
                            "company_id"));

                    deductionTypes.add(deductionType);
                } while (cursor.moveToNext());
            }

            } finally {
                cursor.close();
            }
            } finally {
                db.close();
            }
        } catch (Exception e) {
            // Errors are recorded in ErrorLogs, and the rows collected so far are returned.
            ErrorLogs.save(context, "DeductionType read " + e.getMessage());
        }

        return deductionTypes;
    }

    /**
     * Inserts one row; if insertOrThrow rejects it, the error goes to ErrorLogs and the caller is
     * not told, since the method returns nothing.
     */
    public void save(Context context) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            try {
            ContentValues initialValues = new ContentValues();
            initialValues.put("deduction_type_id", getId());
            initialValues.put("name", getName());
            initialValues.put("company_id", UserSession.getCompanyId(context));

            db.getDb().insertOrThrow(
                    "deductionTypes",
                    null,
                    initialValues
            );
            } finally {
                db.close();
            }
        } catch (Exception e) {
            ErrorLogs.save(context, "DeductionType save " + e.getMessage());
        }
    }

    /**
     * Deletes every row in deductionTypes for all companies, since no where clause is given;
     * returns false only when an exception was caught.
     */
    public static boolean delete(Context context) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            db.getDb().delete(
                    "deductionTypes",
                    null,
                    null
            );
            db.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "DeductionType delete " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Only id and name are written, in the order the Parcel constructor reads them, so companyId
     * and isSelected come back as 0 and false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DeductionType> CREATOR = new Parcelable.Creator<DeductionType>() {
        @Override
        public DeductionType createFromParcel(Parcel in) {
            return new DeductionType(in);
        }

        @Override
        public DeductionType[] newArray(int size) {
            return new DeductionType[size];
        }
    };
}
