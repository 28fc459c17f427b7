/*
 * Exercises TransactionSyncer's login, download and upload calls and HttpProvider's choice of base
 * URL against the ApiServer. It checks what ends up in UserSession, the database tables and the
 * preferences. Every syncer() built in one test reports to the same Calls recorder, so failures
 * from all of that test's calls collect in one list. Several tests edit the server's JSON state
 * after login to shape the next response. Private helpers then read stored logs and settings back
 * for comparison.
 */
package com.drarovik.timekeeperusls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarovik.timekeeperusls.Models.DeviceSettings;
import com.drarovik.timekeeperusls.Models.Employee;
import com.drarovik.timekeeperusls.Models.EmployeeLogs;
import com.drarovik.timekeeperusls.Utils.DeveloperSettings;
import com.drarovik.timekeeperusls.Utils.HttpProvider;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The app's server calls through TransactionSyncer and HttpProvider against the API stand-in. */
public class ServerTalkTest extends KioskTestBase {
    /**
     * JUnit builds a new instance of the class for each test method, so this recorder starts empty
     * in every test.
     */
    private final Calls calls = new Calls();

    private TransactionSyncer syncer() {
        TransactionSyncer syncer = new TransactionSyncer(app);
        syncer.setOnRequestListener(calls);
        return syncer;
    }

    /**
     * Taking the password as a parameter lets one path cover both the correct and the wrong
     * credentials.
     */
    private void logIn(String password) {
        syncer().login(password, company().get("email").getAsString());
    }

    @Test
    public void loginStoresTheSession() {
        logIn(company().get("password").getAsString());
        // Comparing the list's text with "[]" makes a failing assertion print the recorded
        // failures.
        assertEquals("[]", calls.failures.toString());
        assertEquals(company().get("token").getAsString(), UserSession.getToken(app));
        assertEquals("Northwind Trading", UserSession.getCompany(app));
        assertEquals(company().get("email").getAsString(), UserSession.getCompanyEmail(app));
        assertEquals(1, UserSession.getCompanyId(app));
        assertEquals(4, UserSession.getEmployeeIdDigits(app));
    }

    @Test
    public void wrongPasswordReportsTheServersTitleAndMessage() {
        logIn("not-the-password");
        // The failure entry is the source "login", then the server's title and message joined by a
        // newline.
        assertEquals("[login: Login Failed\nInvalid username or password.]", calls.failures.toString());
        // The token reads back empty, meaning a refused login stores no session.
        assertEquals("", UserSession.getToken(app));
    }

    @Test
    public void downloadedEmployeesReplaceTheTable() {
        logIn(company().get("password").getAsString());
        // This local employee does not exist on the server. Its absence after the download shows
        // the table is replaced rather than merged.
        Employee gone = new Employee();
        gone.setId(999);
        gone.setEmployeeId("9999");
        gone.save(app);

        syncer().downloadEmployee(false);

        ArrayList<Employee> employees = Employee.read(app, null);
        assertEquals(5, employees.size());
        // get() throws if employee 103 was not downloaded, which fails the test.
        Employee jose = employees.stream().filter(e -> e.getId() == 103).findFirst().get();
        assertEquals("0003", jose.getEmployeeId());
        // The middle name is expected to be an empty string rather than null.
        assertEquals("", jose.getMiddlename());
        assertEquals("04:C3:5D:9E", jose.getRfid());
        assertTrue(employees.stream().noneMatch(e -> e.getId() == 999));
    }

    @Test
    public void uploadedLogsBecomeSyncedWithTheServersReference() {
        loginAndDownload();
        saveLog(101, "IN", "0000101__1");
        saveLog(102, "OUT", "0000102__2");

        syncer().uploadEmployeeLogs();

        assertEquals("[]", calls.failures.toString());
        List<EmployeeLogs> logs = EmployeeLogs.read(app, " ORDER BY employee_logs.id ");
        assertEquals(2, logs.size());
        for (EmployeeLogs log : logs) {
            assertTrue(log.isSync());
            // Each local log is matched to the server's copy by its sync id. The local reference
            // id must be the server's numeric id written as text.
            assertEquals(String.valueOf(storedLog(log.getSyncId()).get("id").getAsInt()), log.getReferenceId());
            assertEquals(log.getEmployeeId(), storedLog(log.getSyncId()).get("employee").getAsInt());
        }
    }

    @Test
    public void refusedLogStaysUnsyncedWithTheServersMessage() {
        loginAndDownload();
        // The server holds no employee 999, so it refuses this upload.
        saveLog(999, "IN", "0000999__1");

        syncer().uploadEmployeeLogs();

        // An empty filter reads every row, and only one log was saved.
        EmployeeLogs log = EmployeeLogs.read(app, "").get(0);
        assertFalse(log.isSync());
        assertEquals("Sync Failed\nUnknown employee: 999", log.getErrorMessage());
        // Counting unsynced rows confirms the refused log is still the single row waiting for
        // upload.
        assertEquals(1, EmployeeLogs.read(app, " AND is_sync = 0 ").size());
    }

    @Test
    public void deviceSettingsAreStoredAsTheServerSendsThem() {
        logIn(company().get("password").getAsString());
        // Before the download, time_in and leave are switched off in the server's settings. The
        // menu items left untouched are expected to arrive as true.
        JsonObject menu = companySettings().getAsJsonObject("device_settings").getAsJsonObject("visible_menu_items");
        menu.addProperty("time_in", false);
        menu.getAsJsonObject("applications").addProperty("leave", false);

        syncer().downloadDeviceSetting();

        DeviceSettings stored = storedSettings();
        assertFalse(stored.isAutoDateTime());
        assertFalse(stored.getVisibleMenuItems().isTimeIn());
        assertTrue(stored.getVisibleMenuItems().isTimeOut());
        assertFalse(stored.getVisibleMenuItems().isLeave());
        assertTrue(stored.getVisibleMenuItems().isOvertime());
    }

    @Test
    public void deviceWithoutServerSettingsGetsEverythingEnabled() {
        logIn(company().get("password").getAsString());
        // In the case this test names, the server sends no settings for the device. The app is
        // expected to store defaults with every checked flag on, without reporting a failure.
        companySettings().addProperty("mode", "missing");

        syncer().downloadDeviceSetting();

        assertEquals("[]", calls.failures.toString());
        DeviceSettings stored = storedSettings();
        assertTrue(stored.isAutoDateTime());
        assertTrue(stored.getVisibleMenuItems().isTimeIn());
        assertTrue(stored.getVisibleMenuItems().isLeave());
    }

    @Test
    public void baseUrlFollowsTheSelectedApi() {
        // Clearing every preference removes the API selection, so the live URL is expected.
        prefs().edit().clear().commit();
        assertEquals(DeveloperSettings.BASE_URL_LIVE, HttpProvider.getBaseUrl(app));

        // The stored value holds only host and port, yet getBaseUrl must equal server.baseUrl(),
        // so HttpProvider has to complete the address itself.
        prefs().edit().putString("SELECTED_API", "LOCAL").putString("LOCAL_API_URL", "127.0.0.1:" + server.port()).commit();
        assertEquals(server.baseUrl(), HttpProvider.getBaseUrl(app));
        logIn(company().get("password").getAsString());
        assertEquals("[]", calls.failures.toString());
        // Exactly one auth request on the server shows that the login went to the selected URL.
        assertEquals(1, server.requestCount("api-auth/"));
    }

    private void saveLog(int employee, String type, String syncId) {
        EmployeeLogs log = new EmployeeLogs();
        log.setEmployeeId(employee);
        log.setLogType(type);
        log.setSyncId(syncId);
        // The image path is only stored on the row; no file is created.
        log.setLogImg("/data/none/IMG_" + syncId + ".jpg");
        assertTrue(log.save(app));
    }

    private JsonObject storedLog(String syncId) {
        for (JsonElement log : server.state().getAsJsonArray("logs")) {
            if (log.getAsJsonObject().get("sync_id").getAsString().equals(syncId)) {
                return log.getAsJsonObject();
            }
        }
        // Failing with the sync id names the log that the server lacks.
        throw new AssertionError("the stand-in holds no log " + syncId);
    }

    private JsonObject companySettings() {
        return server.state().getAsJsonArray("settings").get(0).getAsJsonObject();
    }

    private DeviceSettings storedSettings() {
        // A missing preference falls back to an empty string. Gson returns null for empty input,
        // so the callers' getters would then throw a NullPointerException.
        return new Gson().fromJson(prefs().getString("DEVICE_SETTINGS", ""), DeviceSettings.class);
    }
}
