/*
 * Maps one kiosk employee to a row of the employee table and back. save inserts one row under the
 * session's company, and delete empties the table. read and readEmployeeByRFID both build objects
 * through the private query method, which copies each column into a new Employee. The two name
 * getters either return the stored full_name or build a name from the parts. checkExistingLogs
 * asks EmployeeLogs for today's newest log of one type, and Parcelable lets an instance pass
 * between screens.
 */
package com.drarovik.timekeeperusls.Models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.Utils.Converter;
import com.drarovik.timekeeperusls.Utils.DateTimeHandler;
import com.drarovik.timekeeperusls.Utils.UserSession;

import java.util.ArrayList;
import java.util.Date;

/**
 * Employee master row, table "employee". id is the server id, stored in ypo_id; employeeId is the
 * employee code typed at the kiosk, stored in employee_id.
 */
public class Employee implements Parcelable {
    private int id;
    /**
     * Starts as an empty string, unlike the other strings, which start null.
     */
    private String employeeId = "";
    private String firstname;
    private String middlename;
    private String lastname;
    private String fullName;
    private String rfid;

    public Employee() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getMiddlename() {
        return middlename;
    }

    public void setMiddlename(String middlename) {
        this.middlename = middlename;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getRfid() {
        return rfid;
    }

    public void setRfid(String rfid) {
        this.rfid = rfid;
    }

    /**
     * "First M. Last", the form stored in full_name. A name set through setFullName wins.
     */
    public String getFullName() {
        // Rows loaded by query get full_name through setFullName, so they return the stored text
        // and do not rebuild it.
        if (fullName != null && !fullName.isEmpty()) {
            return fullName;
        }
        // Example: first "Ann", middle "Lee", last "Day" gives "Ann" + " " + "L. " + "Day" = "Ann
        // L. Day". With no middle name it gives "Ann Day", and with only a last name trim reduces
        // " Day" to "Day".
        return (nonNull(firstname) + " " + middleInitial() + nonNull(lastname)).trim();
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /**
     * "Last, First M.", falling back to getFullName when the name parts are not known.
     */
    public String getFullName2() {
        // The fallback happens only when both first and last name are blank. A last name alone
        // still takes the comma form: "Day" + ", " + "" + " " becomes "Day," after trim.
        if (nonNull(lastname).isEmpty() && nonNull(firstname).isEmpty()) {
            return getFullName();
        }
        // Example: "Day" + ", " + "Ann" + " " + "L. " gives "Day, Ann L. ", and trim leaves "Day,
        // Ann L.".
        return (nonNull(lastname) + ", " + nonNull(firstname) + " " + middleInitial()).trim();
    }

    private String middleInitial() {
        // Takes only the first character. The trailing space is what separates the initial from
        // the last name in getFullName.
        return middlename != null && middlename.length() > 0 ? middlename.charAt(0) + ". " : "";
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    public boolean save(Context context) {
        // Inserts a new row on each call. insertOrThrow raises on a constraint failure, which is
        // logged in the catch and turned into false.
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            ContentValues values = new ContentValues();
            values.put("ypo_id", getId());
            values.put("employee_id", getEmployeeId());
            values.put("firstname", getFirstname());
            values.put("middlename", getMiddlename());
            values.put("lastname", getLastname());
            // Stores the computed or set name, so later reads get it back unchanged.
            values.put("full_name", getFullName());
            values.put("rfid", getRfid());
            // The company comes from the session at the time of saving, not from this object.
            values.put("company_id", UserSession.getCompanyId(context));
            db.getDb().insertOrThrow("employee", null, values);
            db.close();
            return true;
        } catch (Exception e) {
            ErrorLogs.save(context, "Employee save " + e.getMessage());
            return false;
        }
    }

    public static void delete(Context context) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            // A null where clause removes every employee row, whatever its company_id.
            db.getDb().delete("employee", null, null);
            db.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "Employee delete " + e.getMessage());
        }
    }

    /**
     * where is a full clause starting with WHERE, or null for every employee.
     */
    public static ArrayList<Employee> read(Context context, String where) {
        // where is appended as raw SQL with no bound arguments, so any values in it must already
        // be quoted.
        String query = "SELECT * FROM employee" + (where != null ? " " + where : "");
        return query(context, query, null);
    }

    /**
     * The card id must match the stored rfid exactly, e.g. "04:A1:3F". Returns null when no
     * employee has that card.
     */
    public static Employee readEmployeeByRFID(Context context, String rfid) {
        // The card text is bound as an argument, so it needs no quoting. If two employees share a
        // card, LIMIT 1 returns one of them.
        ArrayList<Employee> list = query(context, "SELECT * FROM employee WHERE rfid = ? LIMIT 1", new String[]{rfid});
        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * Never returns null. On an error it logs and returns the rows built before the failure, which
     * is often an empty list.
     */
    private static ArrayList<Employee> query(Context context, String query, String[] args) {
        ArrayList<Employee> list = new ArrayList<>();
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            Cursor cursor = db.getDb().rawQuery(query, args);
            while (cursor.moveToNext()) {
                Employee employee = new Employee();
                // ypo_id becomes id, the server id that other tables use to point at the employee,
                // as the join in EmployeeDeduction.read shows.
                employee.setId(Converter.ObjectInt(cursor, "ypo_id"));
                employee.setEmployeeId(Converter.ObjectToString(cursor, "employee_id"));
                employee.setFirstname(Converter.ObjectToString(cursor, "firstname"));
                employee.setMiddlename(Converter.ObjectToString(cursor, "middlename"));
                employee.setLastname(Converter.ObjectToString(cursor, "lastname"));
                employee.setFullName(Converter.ObjectToString(cursor, "full_name"));
                employee.setRfid(Converter.ObjectToString(cursor, "rfid"));
                list.add(employee);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            ErrorLogs.save(context, "Employee read " + e.getMessage());
        }
        return list;
    }

    /**
     * This employee's latest log of the given type dated today, or null if there is none.
     */
    public EmployeeLogs checkExistingLogs(Context context, String logType) {
        // The fragment starts with AND, so it depends on EmployeeLogs.read putting it after a
        // WHERE condition of its own. The date matches only if logs store dates in the format
        // convertDatetoStringDate produces, and ORDER BY id DESC picks the newest log.
        ArrayList<EmployeeLogs> logs = EmployeeLogs.read(context,
                " AND employee_logs.employee = ? AND employee_logs.log_type = ? AND employee_logs.date = ?"
                        + " ORDER BY employee_logs.id DESC LIMIT 1",
                new String[]{String.valueOf(getId()), logType, DateTimeHandler.convertDatetoStringDate(new Date())});
        return logs.size() > 0 ? logs.get(0) : null;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one order without the
     * other shifts every later value into the wrong field.
     */
    protected Employee(Parcel in) {
        id = in.readInt();
        employeeId = in.readString();
        firstname = in.readString();
        middlename = in.readString();
        lastname = in.readString();
        fullName = in.readString();
        rfid = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(employeeId);
        dest.writeString(firstname);
        dest.writeString(middlename);
        dest.writeString(lastname);
        dest.writeString(fullName);
        dest.writeString(rfid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Employee> CREATOR = new Creator<Employee>() {
        @Override
        public Employee createFromParcel(Parcel in) {
            return new Employee(in);
        }

        @Override
        public Employee[] newArray(int size) {
            return new Employee[size];
        }
    };
}
