/*
 * Saves rows through the models' own save methods or the syncer's download, then reads them back
 * with the same SQL clause fragments the screens build and checks counts, order and fields. The
 * employee-log, leave-balance and official-business tests call loginAndDownload first, so the
 * employees and session company they read against are in place. The audit-log test seeds and reads
 * its own rows without a login. The helpers fill only the fields each read depends on and assert
 * that every save succeeds.
 */
package com.drarovik.timekeeperusls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.Models.EmployeeLeaveBalance;
import com.drarovik.timekeeperusls.Models.EmployeeLogs;
import com.drarovik.timekeeperusls.Models.OfficialBusiness;
import com.drarovik.timekeeperusls.Utils.DateTimeHandler;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The models on the schema DbAdapter creates, read with the clauses the screens pass. */
public class DataLayerTest extends KioskTestBase {

    @Test
    public void employeeLogsAreReadForTheSessionCompanyWithTheScreensFilters() {
        loginAndDownload();
        // Three logs for company 1: employee 101 IN and OUT, and employee 102 IN.
        saveLog(101, "IN");
        saveLog(101, "OUT");
        saveLog(102, "IN");
        // EmployeeLogs.read takes a clause that starts with AND and may end in ORDER BY. Ordering
        // by id makes element 0 the first IN saved, employee 101's, which is then marked synced.
        EmployeeLogs.read(app, " AND employee_logs.log_type = 'IN' ORDER BY employee_logs.id ").get(0).convertSyncStatus(app);
        // Switching COMPANY_ID to 2 for one save, then back to 1, puts a fourth log under another
        // company. The count below only comes out right if reads keep to the session company.
        prefs().edit().putInt("COMPANY_ID", 2).commit();
        saveLog(101, "OUT");
        prefs().edit().putInt("COMPANY_ID", 1).commit();

        List<EmployeeLogs> unsynced = EmployeeLogs.read(app, " AND is_sync = 0 ");
        // Of the three company-1 logs, one was synced above, leaving 2 (101 OUT, 102 IN); the
        // company-2 OUT is not counted.
        assertEquals(2, unsynced.size());

        // The same date as both bounds limits the range to today only.
        String today = DateTimeHandler.convertDatetoStringDate(new Date());
        List<EmployeeLogs> juanIn = EmployeeLogs.read(app, " AND employee.employee_id = '0001'"
                + " AND employee_logs.log_type = 'IN' AND date >= '" + today + "' AND date <= '" + today + "'"
                + " ORDER BY employee_logs.id DESC ");
        // One IN matches: the one marked synced, so employee 101 is the row whose code is 0001.
        // The joined employeeObject carries that employee's name and code.
        assertEquals(1, juanIn.size());
        assertTrue(juanIn.get(0).isSync());
        assertEquals("Juan", juanIn.get(0).employeeObject.getFirstname());
        assertEquals("0001", juanIn.get(0).employeeObject.getEmployeeId());
    }

    @Test
    public void auditLogIsFilteredByTheChosenModule() {
        AuditLog.saveAuditLog(app, "LEAVE", "SAVE", "SUCCESS", "Juan Dela Cruz");
        AuditLog.saveAuditLog(app, "MANUAL SYNCING - LEAVE", "SYNC", "SUCCESS", "NONE");
        AuditLog.saveAuditLog(app, "MANUAL SYNCING - LEAVE TYPE", "SYNC", "FAILED", "NONE");

        // The module match is exact: "MANUAL SYNCING - LEAVE" returns 1, not the LEAVE TYPE entry
        // as well, and "LEAVE" below also returns 1.
        ArrayList<AuditLog> leaveSync = AuditLog.read(app, "MANUAL SYNCING - LEAVE");
        assertEquals(1, leaveSync.size());
        assertEquals("SUCCESS", leaveSync.get(0).getStatus());
        assertEquals(1, AuditLog.read(app, "LEAVE").size());

        // "ALL" returns all three, with the last saved first.
        ArrayList<AuditLog> all = AuditLog.read(app, "ALL");
        assertEquals(3, all.size());
        assertEquals("MANUAL SYNCING - LEAVE TYPE", all.get(0).getModule());
    }

    @Test
    public void leaveBalancesAreLookedUpAsTheLeaveFormReadsThem() {
        loginAndDownload();
        Calls calls = new Calls();
        TransactionSyncer syncer = new TransactionSyncer(app);
        syncer.setOnRequestListener(calls);
        // Downloading twice still yields two balances below, so a repeat download does not add
        // duplicate rows. The failures list prints as "[]" only if neither call recorded one.
        syncer.downloadLeaveBalance();
        syncer.downloadLeaveBalance();
        assertEquals("[]", calls.failures.toString());

        // Unlike EmployeeLogs.read, this read takes a full clause beginning with WHERE.
        ArrayList<EmployeeLeaveBalance> balances = EmployeeLeaveBalance.read(app,
                "WHERE employeeId = 104 AND company_id = 1 ORDER BY leaveTypeId");
        assertEquals(2, balances.size());
        assertEquals("Vacation Leave", balances.get(0).getLeaveTypeName());
        assertEquals(0.0, balances.get(0).getTotal(), 0);
        assertEquals(2, balances.get(1).getLeaveTypeId());
        assertEquals(1.5, balances.get(1).getTotal(), 0);
    }

    @Test
    public void officialBusinessIsReadBackWithItsType() {
        loginAndDownload();
        // One unsynced "hours" entry and one synced "whole" entry, both for employee 101.
        saveOfficialBusiness("hours", false);
        saveOfficialBusiness("whole", true);

        // Ordering by id returns them in save order.
        ArrayList<OfficialBusiness> all = OfficialBusiness.load(app, "WHERE employeeId = 101 AND company_id = 1 ORDER BY id ");
        assertEquals("hours", all.get(0).getDay());
        assertEquals("08:00", all.get(0).getTimeFrom());
        assertEquals("whole", all.get(1).getDay());
        assertTrue(all.get(1).getDateTo() != null);

        // Only the unsynced "hours" entry comes back, with its fields intact.
        ArrayList<OfficialBusiness> unsynced = OfficialBusiness.readUnsyncedRecords(app);
        assertEquals(1, unsynced.size());
        assertEquals("hours", unsynced.get(0).getDay());
        assertEquals("12:00", unsynced.get(0).getTimeTo());
        assertFalse(unsynced.get(0).isSync());
    }

    private void saveLog(int employee, String type) {
        EmployeeLogs log = new EmployeeLogs();
        log.setEmployeeId(employee);
        log.setLogType(type);
        // Appending nanoTime makes each sync id differ between saves, even for the same employee.
        log.setSyncId(employee + "__" + System.nanoTime());
        log.setLogImg("IMG.jpg");
        assertTrue(log.save(app));
    }

    private void saveOfficialBusiness(String type, boolean synced) {
        OfficialBusiness ob = new OfficialBusiness();
        ob.setDay(type);
        // Both dates are now, and the times are 08:00 to 12:00; the reads above compare against
        // these values.
        ob.setDateFrom(new Date());
        ob.setDateTo(new Date());
        ob.setTimeFrom("08:00");
        ob.setTimeTo("12:00");
        ob.setEmployeeId(101);
        ob.setEmployeeName("Juan Dela Cruz");
        ob.setReason("Client visit");
        ob.setStatus("pending");
        ob.setSync(synced);
        assertTrue(ob.save(app));
    }
}
