/*
 * Maps cash-advance applications to rows of employeeDeductions. save inserts or updates through a
 * DbAdapter the caller has opened, while the sync helpers each open their own connection and
 * change a few columns through the private update. read joins each row with its employee and
 * deduction type and fills the nested Employee and DeductionType objects, so a list can show names
 * without further queries. Sync state lives in is_synced, lastSyncedDate and syncErrorMessage:
 * changeSyncStatus marks success, syncErrorDeduction records a failure by row id, and
 * clearSyncErrorMessages sets the message to NULL.
 */
package com.drarovik.timekeeperusls.Models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.Utils.Converter;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.UserSession;

import java.util.ArrayList;
import java.util.Date;

/**
 * Cash advance application, table "employeeDeductions". employeeId is the employee's server id
 * (employee.ypo_id); dateStart and dateEnd are stored in display form ("MMM. dd, yyyy").
 */
public class EmployeeDeduction implements Parcelable {
    /**
     * Stays 0 until an insert in save or a load in read sets it. save takes the id to update as a
     * separate argument, so passing getId() inserts a new object and updates a loaded one.
     */
    private int id;
    private int employeeId;
    private int deductionTypeId;
    private double amount;
    private double amountPerDeduct;
    private String dateRequested;
    private String dateStart;
    private String dateEnd;
    private String remarks;
    private String status;
    private String term;
    private String paymentTerm;
    private boolean synced;
    private String syncErrorMessage;
    /**
     * Never null: it is created empty here and filled in place by read, which copies the joined
     * name columns but not the rfid.
     */
    private Employee employee = new Employee();
    /**
     * Created empty; read fills only its id and name.
     */
    private DeductionType deductType = new DeductionType();

    public EmployeeDeduction() {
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

    public Employee getEmployee() {
        return employee;
    }

    public DeductionType getDeductType() {
        return deductType;
    }

    public int getDeductionTypeId() {
        return deductionTypeId;
    }

    public void setDeductionTypeId(int deductionTypeId) {
        this.deductionTypeId = deductionTypeId;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getAmountPerDeduct() {
        return amountPerDeduct;
    }

    public void setAmountPerDeduct(double amountPerDeduct) {
        this.amountPerDeduct = amountPerDeduct;
    }

    public String getDateRequested() {
        return dateRequested;
    }

    public void setDateRequested(String dateRequested) {
        this.dateRequested = dateRequested;
    }

    public String getDateStart() {
        return dateStart;
    }

    public void setDateStart(String dateStart) {
        this.dateStart = dateStart;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(String dateEnd) {
        this.dateEnd = dateEnd;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public String getPaymentTerm() {
        return paymentTerm;
    }

    public void setPaymentTerm(String paymentTerm) {
        this.paymentTerm = paymentTerm;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public String getSyncErrorMessage() {
        return syncErrorMessage;
    }

    /**
     * Updates row id when id is above 0, otherwise inserts a new row, always under the session's
     * company. db must be open; the caller closes it.
     */
    public boolean save(Context context, int id, DbAdapter db) {
        try {
            ContentValues values = new ContentValues();
            values.put("employee_id", getEmployeeId());
            values.put("deduction_type_id", getDeductionTypeId());
            values.put("amount", getAmount());
            values.put("amount_per_deduction", getAmountPerDeduct());
            values.put("date_requested", getDateRequested());
            values.put("date_start", getDateStart());
            values.put("date_end", getDateEnd());
            values.put("remarks", getRemarks());
            values.put("status", getStatus());
            values.put("term", getTerm());
            // syncErrorMessage is not part of these values, so an update leaves the stored message
            // as it was.
            values.put("payment_term", getPaymentTerm());
            // Stored as 1 or 0; read turns it back into a boolean with Converter.ObjectToBoolean.
            values.put("is_synced", isSynced() ? 1 : 0);
            values.put("company_id", UserSession.getCompanyId(context));
            // Example: save(ctx, 12, db) rewrites row 12 and leaves this.id unchanged, while
            // save(ctx, 0, db) inserts and keeps the new rowid in this.id. An update that matches
            // no row raises no error, so it still returns true.
            if (id > 0) {
                db.getDb().update("employeeDeductions", values, "id = ?", new String[]{String.valueOf(id)});
            } else {
                // insertOrThrow returns the new rowid as a long, which is narrowed to int for the
                // field.
                this.id = (int) db.getDb().insertOrThrow("employeeDeductions", null, values);
            }
            return true;
        } catch (Exception e) {
            ErrorLogs.save(context, "EmployeeDeduction save " + e.getMessage());
            return false;
        }
    }

    public boolean changeSyncStatus(Context context) {
        ContentValues values = new ContentValues();
        values.put("is_synced", 1);
        // lastSyncedDate is written only here. syncErrorMessage is left alone, so a message from
        // an earlier failure remains until clearSyncErrorMessages runs.
        values.put("lastSyncedDate", DateToString.dateTimeFormat2(new Date()));
        return update(context, values, getId(), "changeSyncStatus");
    }

    public boolean clearSyncErrorMessages(Context context) {
        ContentValues values = new ContentValues();
        // Writes SQL NULL, not an empty string, so the column reads back the same as a row that
        // never failed.
        values.putNull("syncErrorMessage");
        return update(context, values, getId(), "clearSyncErrorMessages");
    }

    /**
     * Static and keyed by a row id, so a failure can be recorded without a loaded object.
     */
    public static boolean syncErrorDeduction(Context context, String errorMessage, int id) {
        ContentValues values = new ContentValues();
        values.put("syncErrorMessage", errorMessage);
        return update(context, values, id, "syncErrorDeduction");
    }

    /**
     * Opens and closes its own connection on each call. It returns true even when no row has that
     * id, because update reports zero rows and does not throw. action only labels the error log
     * entry.
     */
    private static boolean update(Context context, ContentValues values, int id, String action) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            db.getDb().update("employeeDeductions", values, "id = ?", new String[]{String.valueOf(id)});
            db.close();
            return true;
        } catch (Exception e) {
            ErrorLogs.save(context, "EmployeeDeduction " + action + " " + e.getMessage());
            return false;
        }
    }

    public void delete(Context context) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            // Deletes only this object's row. With id 0, an object that was never saved, nothing
            // matches.
            db.getDb().delete("employeeDeductions", "id = ?", new String[]{String.valueOf(getId())});
            db.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "EmployeeDeduction delete " + e.getMessage());
        }
    }

    /**
     * Rows joined with their employee and deduction type. where is a full clause starting with
     * WHERE whose columns are qualified with "employeeDeductions.", or null for every row.
     */
    public static ArrayList<EmployeeDeduction> read(Context context, String where) {
        ArrayList<EmployeeDeduction> list = new ArrayList<>();
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            // The employee columns are aliased (emp_ypo_id, emp_code) because employeeDeductions.*
            // already returns its own employee_id, and the cursor would otherwise hold two columns
            // with that name.
            String query = "SELECT employeeDeductions.*, employee.ypo_id AS emp_ypo_id,"
                    + " employee.employee_id AS emp_code, employee.firstname, employee.middlename,"
                    + " employee.lastname, employee.full_name, deductionTypes.name AS deduction_type_name"
                    + " FROM employeeDeductions"
                    + " LEFT JOIN employee ON employee.ypo_id = employeeDeductions.employee_id"
                    + " LEFT JOIN deductionTypes ON deductionTypes.deduction_type_id = employeeDeductions.deduction_type_id"
                    + " AND deductionTypes.company_id = employeeDeductions.company_id"
                    + (where != null ? " " + where : "");
            // No arguments are bound, so any values inside where must be literal SQL.
            Cursor cursor = db.getDb().rawQuery(query, null);
            while (cursor.moveToNext()) {
                EmployeeDeduction deduction = new EmployeeDeduction();
                deduction.id = Converter.ObjectInt(cursor, "id");
                deduction.employeeId = Converter.ObjectInt(cursor, "employee_id");
                deduction.deductionTypeId = Converter.ObjectInt(cursor, "deduction_type_id");
                deduction.amount = Converter.ObjectToDouble(cursor, "amount");
                deduction.amountPerDeduct = Converter.ObjectToDouble(cursor, "amount_per_deduction");
                deduction.dateRequested = Converter.ObjectToString(cursor, "date_requested");
                deduction.dateStart = Converter.ObjectToString(cursor, "date_start");
                deduction.dateEnd = Converter.ObjectToString(cursor, "date_end");
                deduction.remarks = Converter.ObjectToString(cursor, "remarks");
                deduction.status = Converter.ObjectToString(cursor, "status");
                deduction.term = Converter.ObjectToString(cursor, "term");
                deduction.paymentTerm = Converter.ObjectToString(cursor, "payment_term");
                deduction.synced = Converter.ObjectToBoolean(cursor, "is_synced");
                deduction.syncErrorMessage = Converter.ObjectToString(cursor, "syncErrorMessage");

                // Filled from the aliased columns; setId receives the employee's server id, the
                // same value as employee_id on a match.
                deduction.employee.setId(Converter.ObjectInt(cursor, "emp_ypo_id"));
                deduction.employee.setEmployeeId(Converter.ObjectToString(cursor, "emp_code"));
                deduction.employee.setFirstname(Converter.ObjectToString(cursor, "firstname"));
                deduction.employee.setMiddlename(Converter.ObjectToString(cursor, "middlename"));
                deduction.employee.setLastname(Converter.ObjectToString(cursor, "lastname"));
                deduction.employee.setFullName(Converter.ObjectToString(cursor, "full_name"));

                // The type id comes from the deduction row, not from the join, so it is set even
                // when no type matches and only the name is missing.
                deduction.deductType.setId(deduction.deductionTypeId);
                deduction.deductType.setName(Converter.ObjectToString(cursor, "deduction_type_name"));
                list.add(deduction);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "EmployeeDeduction read " + e.getMessage());
        }
        return list;
    }

    /**
     * Reads fields in the order writeToParcel writes them. The nested employee and deductType are
     * not parcelled, so the copy gets the empty ones from the field initializers.
     */
    protected EmployeeDeduction(Parcel in) {
        id = in.readInt();
        employeeId = in.readInt();
        deductionTypeId = in.readInt();
        amount = in.readDouble();
        amountPerDeduct = in.readDouble();
        dateRequested = in.readString();
        dateStart = in.readString();
        dateEnd = in.readString();
        remarks = in.readString();
        status = in.readString();
        term = in.readString();
        paymentTerm = in.readString();
        // The boolean travels as a single byte, where any nonzero value means true.
        synced = in.readByte() != 0;
        syncErrorMessage = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(employeeId);
        dest.writeInt(deductionTypeId);
        dest.writeDouble(amount);
        dest.writeDouble(amountPerDeduct);
        dest.writeString(dateRequested);
        dest.writeString(dateStart);
        dest.writeString(dateEnd);
        dest.writeString(remarks);
        dest.writeString(status);
        dest.writeString(term);
        dest.writeString(paymentTerm);
        dest.writeByte((byte) (synced ? 1 : 0));
        dest.writeString(syncErrorMessage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EmployeeDeduction> CREATOR = new Creator<EmployeeDeduction>() {
        @Override
        public EmployeeDeduction createFromParcel(Parcel in) {
            return new EmployeeDeduction(in);
        }

        @Override
        public EmployeeDeduction[] newArray(int size) {
            return new EmployeeDeduction[size];
        }
    };
}
