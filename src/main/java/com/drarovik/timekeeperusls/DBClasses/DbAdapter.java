/*
 * Defines the SQLite schema of the timekeeping app's local database and brings older database
 * files up to it. The schema covers employees, employee log entries, leave and time requests,
 * deductions, holidays, attachments, error logs and audit logs. createTables only fills the string
 * fields. onCreate and onUpgrade each call it first and then run those strings through execSQL, so
 * the fields are shared state that must be set before any statement runs. onCreate runs every
 * CREATE statement, while onUpgrade creates only the officialBusiness table and then adds missing
 * columns one at a time, checking columnExist before each ALTER TABLE so no column is added twice.
 */
package com.drarovik.timekeeperusls.DBClasses;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drarovik.timekeeperusls.Utils.Debugger;

/**
 * this class OpenHelper for database
 */
public class DbAdapter extends DatabaseManager {


    /**
     * SQL text for the employee and employee_logs tables. It stays null until createTables assigns
     * it, so any execSQL that reads these fields must come after that call.
     */
    private String employee, employeeLogs;

    /**
     * CREATE TABLE text for every other table, filled by createTables along with the two fields
     * above. The strings are rebuilt on each onCreate or onUpgrade call, not once in the
     * constructor.
     */
    private String createLeaveTableStmt,createEmployeeLeaveBalanceTableStmt, createLeaveTypeTableStmt
            ,createOvertimeTableStmt,createUndertimeTableStmt,createWorkOnRestdayTableStmt
            ,createWorkOnHolidayTableStmt, createWorkdaysTableStmt,createErrorLogsTable, createAuditLogsTable
            ,createEmployeeDeduction,  createDeductionType,createHolidayTable, createAttachmentTable
            ,createOfficialBusinessTableStmt;

    // Database Version
    public static final int DATABASE_VERSION = 13;
    // Database Name
    public static final String DATABASE_NAME = "yp_timekeeper.db";

    /**
     * Hands only the fixed file name and schema version to the superclass. No SQL is built here,
     * because the statements are assembled inside the two callbacks.
     */
    public DbAdapter(Context context) {
        super(context, DATABASE_NAME,DATABASE_VERSION);
    }


    /**
     * Builds the CREATE TABLE statements for all tables.
     */
    private void createTables() {

        // Every statement uses IF NOT EXISTS, so running it on a file that already has the table
        // leaves that table and its columns as they are. A column added to any of these strings
        // therefore reaches existing files only through a guarded ALTER step in onUpgrade.
        employee = "CREATE TABLE IF NOT EXISTS employee " +
                "(id INTEGER PRIMARY KEY AUTOINCREMENT, ypo_id INTEGER, employeeid2 INTEGER, employee_id TEXT, " +
                "firstname TEXT, middlename TEXT, lastname TEXT, full_name TEXT, employee_img TEXT, company_id INT, rfid TEXT)";

        // is_sync and location_enable default to 0 when an insert leaves them out. SQLite accepts
        // DATE, DOUBLE, BOOLEAN and DATETIME as declared types, but they only set a column
        // affinity, so values are stored in whatever form the insert supplies.
        employeeLogs = "CREATE TABLE IF NOT EXISTS employee_logs " +
                "(id INTEGER PRIMARY KEY AUTOINCREMENT,  date DATE, lastSyncedDate DATE, employee INTEGER, " +
                "log_img TEXT, log_type TEXT, log_time TEXT, sync_id TEXT, company_id INT, longitude TEXT, " +
                "latitude TEXT, is_sync INTEGER DEFAULT 0, location_enable INTEGER DEFAULT 0, referenceId TEXT, syncErrorMessage TEXT)";

        // requestedDate defaults to the device's local clock at insert time, as text like
        // 2024-03-05 14:30:00. The review, recommend and approve columns come in groups of five,
        // and onUpgrade adds the same set to older leave tables.
        createLeaveTableStmt = "CREATE TABLE IF NOT EXISTS leave (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "employeeId INT, employeeName TEXT, day TEXT, dateFrom DATE, dateTo DATE, halfDayDate DATE, " +
                "timeFrom TEXT, timeTo TEXT, " +
                "daysLeave DOUBLE, leaveTypeId INT, leaveTypeName TEXT, reason TEXT, requestedDate DATETIME DEFAULT (datetime('now', 'localtime'))," +
                " isSync BOOLEAN, company_id INT, status TEXT, lastSyncedDate DATE, syncErrorMessage TEXT, " +
                "reviewedBy TEXT, reviewStatus TEXT, reviewedStatus TEXT, reviewedDate TEXT, reviewedRemarks TEXT, " +
                "approvedBy TEXT, approveStatus TEXT, approvedStatus TEXT, approvedDate TEXT, approvedRemarks TEXT, " +
                "recommendedBy TEXT, recommendStatus TEXT, recommendedStatus TEXT, recommendedDate TEXT, recommendedRemarks TEXT, isEmergencyLeave TEXT)";

        // Holds one balance per employee and leave type. total has real affinity, so fractional
        // day counts such as 0.5 are kept as written.
        createEmployeeLeaveBalanceTableStmt = "CREATE TABLE IF NOT EXISTS employeeLeaveBalance (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        		"employeeId INT, leaveTypeId INT, company_id INT, leaveTypeName TEXT, total DOUBLE)";

        createLeaveTypeTableStmt= "CREATE TABLE IF NOT EXISTS leaveType (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, company_id INT, isDeductible BOOLEAN)";

        // overtime shares the same sync and approval columns as the other request tables. It also
        // has reference_no and isOTCompensation, both of which onUpgrade adds to older files.
        createOvertimeTableStmt="CREATE TABLE IF NOT EXISTS overtime "+
        		"(id INTEGER PRIMARY KEY AUTOINCREMENT, employeeId INT, employeeName TEXT, date DATE, "+
        		"hours DOUBLE, requestedDate DATETIME DEFAULT (datetime('now', 'localtime')), " +
        		"reason TEXT, isSync BOOLEAN, company_id INT, status TEXT, remarks TEXT, lastSyncedDate DATE, syncErrorMessage TEXT," +
                "reviewStatus TEXT, reviewedBy TEXT, reviewedStatus TEXT, reviewedDate TEXT, reviewedRemarks TEXT, " +
                "approveStatus TEXT, approvedBy TEXT, approvedStatus TEXT, approvedDate TEXT, approvedRemarks TEXT, " +
        		"recommendStatus TEXT, recommendedBy TEXT, recommendedStatus TEXT, recommendedDate TEXT, recommendedRemarks TEXT, " +
                "reference_no TEXT, isOTCompensation TEXT)";

        createUndertimeTableStmt="CREATE TABLE IF NOT EXISTS undertime "+
        		"(id INTEGER PRIMARY KEY AUTOINCREMENT, employeeId INT, employeeName TEXT, date DATE, "+
        		"hours DOUBLE, reason TEXT, requestedDate DATETIME DEFAULT (datetime('now', 'localtime')), " +
        		"isSync BOOLEAN, company_id INT, status TEXT, remarks TEXT, lastSyncedDate DATE, syncErrorMessage TEXT, " +
                "reviewStatus TEXT, reviewedBy TEXT, reviewedStatus TEXT, reviewedDate TEXT, reviewedRemarks TEXT, " +
                "approveStatus TEXT, approvedBy TEXT, approvedStatus TEXT, approvedDate TEXT, approvedRemarks TEXT, "+
        		"recommendStatus TEXT, recommendedBy TEXT, recommendedStatus TEXT, recommendedDate TEXT, recommendedRemarks TEXT, "  +
                "reference_no TEXT)";

        createWorkOnRestdayTableStmt="CREATE TABLE IF NOT EXISTS workOnRestday "+
        		"(id INTEGER PRIMARY KEY AUTOINCREMENT, employeeId INT, employeeName TEXT, date DATE, "+
        		"hours DOUBLE, reason TEXT, requestedDate DATETIME DEFAULT (datetime('now', 'localtime')), " +
        		"isSync BOOLEAN, status TEXT, company_id INT, remarks TEXT, lastSyncedDate DATE, syncErrorMessage TEXT, " +
                "reviewStatus TEXT, reviewedBy TEXT, reviewedStatus TEXT, reviewedDate TEXT, reviewedRemarks TEXT, " +
                "approveStatus TEXT, approvedBy TEXT, approvedStatus TEXT, approvedDate TEXT, approvedRemarks TEXT, "+
        		"recommendStatus TEXT, recommendedBy TEXT, recommendedStatus TEXT, recommendedDate TEXT, recommendedRemarks TEXT, " +
                "reference_no TEXT, isOffsetHours TEXT)";

        createWorkOnHolidayTableStmt="CREATE TABLE IF NOT EXISTS workOnHoliday "+
        		"(id INTEGER PRIMARY KEY AUTOINCREMENT, employeeId INT, employeeName TEXT, date DATE, "+
        		"hours DOUBLE, reason TEXT, requestedDate DATETIME DEFAULT (datetime('now', 'localtime')), " +
        		"isSync BOOLEAN , status TEXT, company_id INT,remarks TEXT,lastSyncedDate DATE, syncErrorMessage TEXT, " +
                "reviewStatus TEXT, reviewedBy TEXT, reviewedStatus TEXT, reviewedDate TEXT, reviewedRemarks TEXT, " +
                "approveStatus TEXT, approvedBy TEXT, approvedStatus TEXT, approvedDate TEXT, approvedRemarks TEXT, "+
        		"recommendStatus TEXT, recommendedBy TEXT, recommendedStatus TEXT, recommendedDate TEXT, recommendedRemarks TEXT, " +
                "reference_no TEXT, isOffsetHours TEXT)";

        // Has one flag column per weekday for an employee and schedule. SQLite has no separate
        // boolean storage, so each flag holds the integer or text the writer supplied.
        createWorkdaysTableStmt="CREATE TABLE IF NOT EXISTS workDays (id INTEGER PRIMARY KEY AUTOINCREMENT, isMonday BOOLEAN,isTuesday BOOLEAN, " +
				"isWednesday BOOLEAN, isThursday BOOLEAN, isFriday BOOLEAN, isSaturday BOOLEAN, isSunday BOOLEAN, employeeId INT, company_id INT, scheduleId INT)";

        createErrorLogsTable="CREATE TABLE IF NOT EXISTS errorLogs "+
                "(id INTEGER PRIMARY KEY AUTOINCREMENT, errorlogsId INT, error_logs TEXT, date DATE) ";

        // dateTime fills itself with local time when an audit row is inserted without one.
        createAuditLogsTable="CREATE TABLE IF NOT EXISTS auditLog "+
                "(id INTEGER PRIMARY KEY AUTOINCREMENT, module TEXT, dateTime DATETIME DEFAULT (datetime('now', 'localtime')), " +
                "action TEXT, employeeId INT, employeeName TEXT, status TEXT, errorMessage TEXT, previousValue TEXT, newValue TEXT)";

        // is_synced starts at 0 for rows inserted without it. amount and amount_per_deduction use
        // NUMERIC affinity, so decimal text is stored as a number when it converts exactly.
        createEmployeeDeduction="CREATE TABLE IF NOT EXISTS employeeDeductions "+
                "(id INTEGER PRIMARY KEY AUTOINCREMENT, deduction_type_id INT, amount NUMERIC, date_requested DATE, remarks TEXT, status TEXT, " +
                "term TEXT, payment_term TEXT,amount_per_deduction NUMERIC, date_start DATE, date_end DATE, regular_id INT, employee_id INT, is_synced INT DEFAULT 0, " +
                "company_id INT, lastSyncedDate DATE, syncErrorMessage TEXT)";

        createDeductionType="CREATE TABLE IF NOT EXISTS deductionTypes "+
                "(id INTEGER PRIMARY KEY AUTOINCREMENT, deduction_type_id INT, name TEXT, company_id INT)";

        createHolidayTable="CREATE TABLE IF NOT EXISTS holiday " +
                "(id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INT, name TEXT, is_active BOOLEAN, holiday_type TEXT, date TEXT, is_yearly BOOLEAN, company_id INT)";

        // Has no employee or request id column. Its only link to other rows is the reference_no
        // text, which shares its name with the column in the overtime, undertime, rest-day and
        // holiday tables.
        createAttachmentTable="CREATE TABLE IF NOT EXISTS attachment "+
                "(id INTEGER PRIMARY KEY AUTOINCREMENT,  file_name TEXT, file_path TEXT, file_type TEXT, " +
                "is_synced INT DEFAULT 0, reference_no TEXT)";

        // This is the only table that onUpgrade creates, so this same string builds it both in new
        // files and in upgraded ones.
        createOfficialBusinessTableStmt = "CREATE TABLE IF NOT EXISTS officialBusiness "+
                "(id INTEGER PRIMARY KEY AUTOINCREMENT, employeeId INT, employeeName TEXT, obType TEXT, " +
                "dateFrom DATE, dateTo DATE, halfDayDate DATE, timeFrom TEXT, timeTo TEXT, daysLeave DOUBLE, leaveTypeId INT," +
                " leaveTypeName TEXT, reason TEXT, hours DOUBLE, requestedDate DATETIME DEFAULT (datetime('now', 'localtime'))," +
                " isSync BOOLEAN, company_id INT, status TEXT, lastSyncedDate DATE, syncErrorMessage TEXT, " +
                "reviewedBy TEXT, reviewStatus TEXT, reviewedStatus TEXT, reviewedDate TEXT, reviewedRemarks TEXT, " +
                "approvedBy TEXT, approveStatus TEXT, approvedStatus TEXT, approvedDate TEXT, approvedRemarks TEXT, " +
                "recommendedBy TEXT, recommendStatus TEXT, recommendedStatus TEXT, recommendedDate TEXT, recommendedRemarks TEXT, isEmergencyLeave TEXT)";


    }

    /**
     * Fills the SQL fields, then runs all seventeen CREATE statements in turn. Their order does
     * not matter, because none of them declares a foreign key.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {

        // creating required tables
        createTables();

        // These fields are read only after createTables has set them. Moving any execSQL above
        // that call would pass null.
        database.execSQL(employee);
        database.execSQL(employeeLogs);

        database.execSQL(createLeaveTableStmt);
        database.execSQL(createEmployeeLeaveBalanceTableStmt);
        database.execSQL(createLeaveTypeTableStmt);
        database.execSQL(createOvertimeTableStmt);
        database.execSQL(createUndertimeTableStmt);
        database.execSQL(createWorkOnRestdayTableStmt);
        database.execSQL(createWorkOnHolidayTableStmt);
        database.execSQL(createWorkdaysTableStmt);
        database.execSQL(createErrorLogsTable);
        database.execSQL(createAuditLogsTable);

        database.execSQL(createEmployeeDeduction);
        database.execSQL(createDeductionType);
        database.execSQL(createHolidayTable);
        database.execSQL(createAttachmentTable);
        database.execSQL(createOfficialBusinessTableStmt);



	}

    /**
     * The version arguments are used only for logging, so the same steps run whatever the old
     * version was. Every step is either IF NOT EXISTS or guarded by columnExist, so running the
     * upgrade again on an already upgraded file changes nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int _oldVersion, int _newVersion) {
        // Must run first, or createOfficialBusinessTableStmt would still be null on the next line.
        createTables();

        // Creates officialBusiness in files that lack it and does nothing where it already exists.
        db.execSQL(createOfficialBusinessTableStmt);


        // Each check-then-add pair assumes the leave table already exists, since onUpgrade creates
        // no table but officialBusiness. ALTER TABLE ADD appends the column at the end and gives
        // existing rows NULL, so an upgraded table can have a different column order than a new
        // one, and code must look columns up by name.
        if (!columnExist(db, "leave", "reviewedBy")) {
            db.execSQL("ALTER TABLE leave ADD reviewedBy TEXT");
        }
        if (!columnExist(db, "leave", "reviewStatus")) {
            db.execSQL("ALTER TABLE leave ADD reviewStatus TEXT");
        }
        if (!columnExist(db, "leave", "reviewedStatus")) {
            db.execSQL("ALTER TABLE leave ADD reviewedStatus TEXT");
        }
        if (!columnExist(db, "leave", "reviewedDate")) {
            db.execSQL("ALTER TABLE leave ADD reviewedDate TEXT");
        }
        if (!columnExist(db, "leave", "reviewedRemarks")) {
            db.execSQL("ALTER TABLE leave ADD reviewedRemarks TEXT");
        }
        if (!columnExist(db, "leave", "approvedBy")) {
            db.execSQL("ALTER TABLE leave ADD approvedBy TEXT");
        }
        if (!columnExist(db, "leave", "approveStatus")) {
            db.execSQL("ALTER TABLE leave ADD approveStatus TEXT");
        }
        if (!columnExist(db, "leave", "approvedStatus")) {
            db.execSQL("ALTER TABLE leave ADD approvedStatus TEXT");
        }
        if (!columnExist(db, "leave", "approvedDate")) {
            db.execSQL("ALTER TABLE leave ADD approvedDate TEXT");
        }
        if (!columnExist(db, "leave", "approvedRemarks")) {
            db.execSQL("ALTER TABLE leave ADD approvedRemarks TEXT");
        }
        if (!columnExist(db, "leave", "recommendedBy")) {
            db.execSQL("ALTER TABLE leave ADD recommendedBy TEXT");
        }
        if (!columnExist(db, "leave", "recommendStatus")) {
            db.execSQL("ALTER TABLE leave ADD recommendStatus TEXT");
        }
        if (!columnExist(db, "leave", "recommendedStatus")) {
            db.execSQL("ALTER TABLE leave ADD recommendedStatus TEXT");
        }
        if (!columnExist(db, "leave", "recommendedDate")) {
            db.execSQL("ALTER TABLE leave ADD recommendedDate TEXT");
        }
        if (!columnExist(db, "leave", "recommendedRemarks")) {
            db.execSQL("ALTER TABLE leave ADD recommendedRemarks TEXT");
        }
        // Stored as TEXT here, matching the CREATE statement, so existing leave rows get NULL
        // rather than a false value.
        if (!columnExist(db, "leave", "isEmergencyLeave")) {
            db.execSQL("ALTER TABLE leave ADD isEmergencyLeave TEXT");
        }



        // The overtime block checks seventeen columns: the fifteen workflow columns, plus
        // reference_no and isOTCompensation from its CREATE statement.
        if (!columnExist(db, "overtime", "reviewedBy")) {
            db.execSQL("ALTER TABLE overtime ADD reviewedBy TEXT");
        }
        if (!columnExist(db, "overtime", "reviewStatus")) {
            db.execSQL("ALTER TABLE overtime ADD reviewStatus TEXT");
        }
        if (!columnExist(db, "overtime", "reviewedStatus")) {
            db.execSQL("ALTER TABLE overtime ADD reviewedStatus TEXT");
        }
        if (!columnExist(db, "overtime", "reviewedDate")) {
            db.execSQL("ALTER TABLE overtime ADD reviewedDate TEXT");
        }
        if (!columnExist(db, "overtime", "reviewedRemarks")) {
            db.execSQL("ALTER TABLE overtime ADD reviewedRemarks TEXT");
        }
        if (!columnExist(db, "overtime", "approvedBy")) {
            db.execSQL("ALTER TABLE overtime ADD approvedBy TEXT");
        }
        if (!columnExist(db, "overtime", "approveStatus")) {
            db.execSQL("ALTER TABLE overtime ADD approveStatus TEXT");
        }
        if (!columnExist(db, "overtime", "approvedStatus")) {
            db.execSQL("ALTER TABLE overtime ADD approvedStatus TEXT");
        }
        if (!columnExist(db, "overtime", "approvedDate")) {
            db.execSQL("ALTER TABLE overtime ADD approvedDate TEXT");
        }
        if (!columnExist(db, "overtime", "approvedRemarks")) {
            db.execSQL("ALTER TABLE overtime ADD approvedRemarks TEXT");
        }
        if (!columnExist(db, "overtime", "recommendedBy")) {
            db.execSQL("ALTER TABLE overtime ADD recommendedBy TEXT");
        }
        if (!columnExist(db, "overtime", "recommendStatus")) {
            db.execSQL("ALTER TABLE overtime ADD recommendStatus TEXT");
        }
        if (!columnExist(db, "overtime", "recommendedStatus")) {
            db.execSQL("ALTER TABLE overtime ADD recommendedStatus TEXT");
        }
        if (!columnExist(db, "overtime", "recommendedDate")) {
            db.execSQL("ALTER TABLE overtime ADD recommendedDate TEXT");
        }
        if (!columnExist(db, "overtime", "recommendedRemarks")) {
            db.execSQL("ALTER TABLE overtime ADD recommendedRemarks TEXT");
        }
        if (!columnExist(db, "overtime", "reference_no")) {
            db.execSQL("ALTER TABLE overtime ADD reference_no TEXT");
        }
        if (!columnExist(db, "overtime", "isOTCompensation")) {
            db.execSQL("ALTER TABLE overtime ADD isOTCompensation TEXT");
        }



        // The undertime block checks the fifteen workflow columns and reference_no. Its CREATE
        // statement has no extra flag column, so none is added here.
        if (!columnExist(db, "undertime", "reviewedBy")) {
            db.execSQL("ALTER TABLE undertime ADD reviewedBy TEXT");
        }
        if (!columnExist(db, "undertime", "reviewStatus")) {
            db.execSQL("ALTER TABLE undertime ADD reviewStatus TEXT");
        }
        if (!columnExist(db, "undertime", "reviewedStatus")) {
            db.execSQL("ALTER TABLE undertime ADD reviewedStatus TEXT");
        }
        if (!columnExist(db, "undertime", "reviewedDate")) {
            db.execSQL("ALTER TABLE undertime ADD reviewedDate TEXT");
        }
        if (!columnExist(db, "undertime", "reviewedRemarks")) {
            db.execSQL("ALTER TABLE undertime ADD reviewedRemarks TEXT");
        }
        if (!columnExist(db, "undertime", "approvedBy")) {
            db.execSQL("ALTER TABLE undertime ADD approvedBy TEXT");
        }
        if (!columnExist(db, "undertime", "approveStatus")) {
            db.execSQL("ALTER TABLE undertime ADD approveStatus TEXT");
        }
        if (!columnExist(db, "undertime", "approvedStatus")) {
            db.execSQL("ALTER TABLE undertime ADD approvedStatus TEXT");
        }
        if (!columnExist(db, "undertime", "approvedDate")) {
            db.execSQL("ALTER TABLE undertime ADD approvedDate TEXT");
        }
        if (!columnExist(db, "undertime", "approvedRemarks")) {
            db.execSQL("ALTER TABLE undertime ADD approvedRemarks TEXT");
        }
        if (!columnExist(db, "undertime", "recommendedBy")) {
            db.execSQL("ALTER TABLE undertime ADD recommendedBy TEXT");
        }
        if (!columnExist(db, "undertime", "recommendStatus")) {
            db.execSQL("ALTER TABLE undertime ADD recommendStatus TEXT");
        }
        if (!columnExist(db, "undertime", "recommendedStatus")) {
            db.execSQL("ALTER TABLE undertime ADD recommendedStatus TEXT");
        }
        if (!columnExist(db, "undertime", "recommendedDate")) {
            db.execSQL("ALTER TABLE undertime ADD recommendedDate TEXT");
        }
        if (!columnExist(db, "undertime", "recommendedRemarks")) {
            db.execSQL("ALTER TABLE undertime ADD recommendedRemarks TEXT");
        }
        if (!columnExist(db, "undertime", "reference_no")) {
            db.execSQL("ALTER TABLE undertime ADD reference_no TEXT");
        }



        // The rest-day block checks the same seventeen columns as the holiday block below. The two
        // tables share a layout, including isOffsetHours.
        if (!columnExist(db, "workOnRestday", "reviewedBy")) {
            db.execSQL("ALTER TABLE workOnRestday ADD reviewedBy TEXT");
        }
        if (!columnExist(db, "workOnRestday", "reviewStatus")) {
            db.execSQL("ALTER TABLE workOnRestday ADD reviewStatus TEXT");
        }
        if (!columnExist(db, "workOnRestday", "reviewedStatus")) {
            db.execSQL("ALTER TABLE workOnRestday ADD reviewedStatus TEXT");
        }
        if (!columnExist(db, "workOnRestday", "reviewedDate")) {
            db.execSQL("ALTER TABLE workOnRestday ADD reviewedDate TEXT");
        }
        if (!columnExist(db, "workOnRestday", "reviewedRemarks")) {
            db.execSQL("ALTER TABLE workOnRestday ADD reviewedRemarks TEXT");
        }
        if (!columnExist(db, "workOnRestday", "approvedBy")) {
            db.execSQL("ALTER TABLE workOnRestday ADD approvedBy TEXT");
        }
        if (!columnExist(db, "workOnRestday", "approveStatus")) {
            db.execSQL("ALTER TABLE workOnRestday ADD approveStatus TEXT");
        }
        if (!columnExist(db, "workOnRestday", "approvedStatus")) {
            db.execSQL("ALTER TABLE workOnRestday ADD approvedStatus TEXT");
        }
        if (!columnExist(db, "workOnRestday", "approvedDate")) {
            db.execSQL("ALTER TABLE workOnRestday ADD approvedDate TEXT");
        }
        if (!columnExist(db, "workOnRestday", "approvedRemarks")) {
            db.execSQL("ALTER TABLE workOnRestday ADD approvedRemarks TEXT");
        }
        if (!columnExist(db, "workOnRestday", "recommendedBy")) {
            db.execSQL("ALTER TABLE workOnRestday ADD recommendedBy TEXT");
        }
        if (!columnExist(db, "workOnRestday", "recommendStatus")) {
            db.execSQL("ALTER TABLE workOnRestday ADD recommendStatus TEXT");
        }
        if (!columnExist(db, "workOnRestday", "recommendedStatus")) {
            db.execSQL("ALTER TABLE workOnRestday ADD recommendedStatus TEXT");
        }
        if (!columnExist(db, "workOnRestday", "recommendedDate")) {
            db.execSQL("ALTER TABLE workOnRestday ADD recommendedDate TEXT");
        }
        if (!columnExist(db, "workOnRestday", "recommendedRemarks")) {
            db.execSQL("ALTER TABLE workOnRestday ADD recommendedRemarks TEXT");
        }
        if (!columnExist(db, "workOnRestday", "reference_no")) {
            db.execSQL("ALTER TABLE workOnRestday ADD reference_no TEXT");
        }
        if (!columnExist(db, "workOnRestday", "isOffsetHours")) {
            db.execSQL("ALTER TABLE workOnRestday ADD isOffsetHours TEXT");
        }


        if (!columnExist(db, "workOnHoliday", "reviewedBy")) {
            db.execSQL("ALTER TABLE workOnHoliday ADD reviewedBy TEXT");
        }
        if (!columnExist(db, "workOnHoliday", "reviewStatus")) {
            db.execSQL("ALTER TABLE workOnHoliday ADD reviewStatus TEXT");
        }
        if (!columnExist(db, "workOnHoliday", "reviewedStatus")) {
            db.execSQL("ALTER TABLE workOnHoliday ADD reviewedStatus TEXT");
        }
        if (!columnExist(db, "workOnHoliday", "reviewedDate")) {
            db.execSQL("ALTER TABLE workOnHoliday ADD reviewedDate TEXT");
        }
        if (!columnExist(db, "workOnHoliday", "reviewedRemarks")) {
            db.execSQL("ALTER TABLE workOnHoliday ADD reviewedRemarks TEXT");
        }
        if (!columnExist(db, "workOnHoliday", "approvedBy")) {
            db.execSQL("ALTER TABLE workOnHoliday ADD approvedBy TEXT");
        }
        if (!columnExist(db, "workOnHoliday", "approveStatus")) {
            db.execSQL("ALTER TABLE workOnHoliday ADD approveStatus TEXT");
        }
        if (!columnExist(db, "workOnHoliday", "approvedStatus")) {
            db.execSQL("ALTER TABLE workOnHoliday ADD approvedStatus TEXT");
        }
        if (!columnExist(db, "workOnHoliday", "approvedDate")) {
            db.execSQL("ALTER TABLE workOnHoliday ADD approvedDate TEXT");
        }
        if (!columnExist(db, "workOnHoliday", "approvedRemarks")) {
            db.execSQL("ALTER TABLE workOnHoliday ADD approvedRemarks TEXT");
        }
        if (!columnExist(db, "workOnHoliday", "recommendedBy")) {
            db.execSQL("ALTER TABLE workOnHoliday ADD recommendedBy TEXT");
        }
        if (!columnExist(db, "workOnHoliday", "recommendStatus")) {
            db.execSQL("ALTER TABLE workOnHoliday ADD recommendStatus TEXT");
        }
        if (!columnExist(db, "workOnHoliday", "recommendedStatus")) {
            db.execSQL("ALTER TABLE workOnHoliday ADD recommendedStatus TEXT");
        }
        if (!columnExist(db, "workOnHoliday", "recommendedDate")) {
            db.execSQL("ALTER TABLE workOnHoliday ADD recommendedDate TEXT");
        }
        if (!columnExist(db, "workOnHoliday", "recommendedRemarks")) {
            db.execSQL("ALTER TABLE workOnHoliday ADD recommendedRemarks TEXT");
        }
        if (!columnExist(db, "workOnHoliday", "reference_no")) {
            db.execSQL("ALTER TABLE workOnHoliday ADD reference_no TEXT");
        }
        if (!columnExist(db, "workOnHoliday", "isOffsetHours")) {
            db.execSQL("ALTER TABLE workOnHoliday ADD isOffsetHours TEXT");
        }

        // Single missing columns on three other tables, each guarded in the same way so that a
        // second run skips them.
        if (!columnExist(db, "employeeDeductions", "payment_term")) {
            db.execSQL("ALTER TABLE employeeDeductions ADD payment_term TEXT");
        }

        if (!columnExist(db, "employee", "employee_id")) {
            db.execSQL("ALTER TABLE employee ADD employee_id TEXT");
        }

        // Because of DEFAULT 0, log rows that already exist read 0 for this column after the
        // upgrade instead of NULL.
        if (!columnExist(db, "employee_logs", "location_enable")) {
            db.execSQL("ALTER TABLE employee_logs ADD location_enable INTEGER DEFAULT 0");
        }

        // The only place the old and new version numbers are used.
        Debugger.logD("_oldVersion: " + _oldVersion + " _newVersion " + _newVersion);
    }

    /**
     * Reports whether tableName already has a column named columnName. For example,
     * columnExist(db, "leave", "reviewedBy") scans the leave table's column list and returns true
     * as soon as a row named reviewedBy appears, and onUpgrade then skips that ALTER.
     */
    private boolean columnExist(SQLiteDatabase db, String tableName, String columnName){
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        // If there is no cursor, the method falls through to false, so the caller goes on to try
        // the ALTER.
        if (cursor != null){
            while (cursor.moveToNext()){
                String name = cursor.getString(cursor.getColumnIndex("name"));
                // The match ignores case, as SQLite does for identifiers. For example, a stored
                // REVIEWEDBY counts as reviewedBy, which avoids an ALTER that SQLite would reject
                // as a duplicate column.
                if (columnName.equalsIgnoreCase(name)){
                    // The cursor is closed before the early return, so a match does not leave it
                    // open.
                    cursor.close();
                    return true;
                }
            }
            // Reached after every row is checked without a match. A table that does not exist
            // produces zero rows, so it also ends here and returns false.
            cursor.close();
        }
        return false;
    }
}
