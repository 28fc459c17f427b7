/*
 * These tests drive the kiosk's settings-related screens end to end under Robolectric, clicking
 * views as a user would and then checking dialogs, SharedPreferences, database row counts and the
 * requests counted by `server`. Every test calls start() first, because it logs in, downloads data
 * and builds the MainActivity that the `main` field holds for the drawer, toolbar menu and menu
 * clicks. Dialogs, fragment transactions and spinner callbacks are posted rather than run at once,
 * so most steps idle the main looper before reading results. Calls to System.exit are caught by
 * exitStatus, and email sending goes to a local GreenMail SMTPS server with the data directory
 * shadowed by DataDirectory.
 */
package com.drarovik.timekeeperusls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.timekeeperusls.Activities.AuditLogsActivity;
import com.drarovik.timekeeperusls.Activities.ErrorLogsActivity;
import com.drarovik.timekeeperusls.Activities.SettingsActivity;
import com.drarovik.timekeeperusls.Activities.SettingsTabActivity;
import com.drarovik.timekeeperusls.Activities.TimeInOutWithoutCameraActivity;
import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.DialogFragments.ExistingLogDialog;
import com.drarovik.timekeeperusls.Fragments.SettingsTabFragment;
import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.Models.DeviceSettings;
import com.drarovik.timekeeperusls.Models.EmployeeLogs;
import com.drarovik.timekeeperusls.Models.ErrorLogs;
import com.drarovik.timekeeperusls.Utils.DeveloperSettings;
import com.drarovik.timekeeperusls.Utils.HttpProvider;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;
import com.drarovik.timekeeperusls.services.SyncingService;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.Gson;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Permission;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

/** Audit and error logs, the Settings, Syncing and General tabs, and the options-menu Settings. */
public class SettingsJobsTest extends KioskTestBase {
    /**
     * Set by start(); enableLocationOffLogsWithoutCoordinates replaces it with a fresh instance so
     * the toolbar menu is rebuilt from the changed preference.
     */
    private MainActivity main;

    @Test
    public void auditLogsListWhatTheJobsWroteAndFilterByModule() {
        start();
        // The menu click is expected to add a CONTINOUS_MODE audit entry at position 0 of the
        // list, while MANUAL SYNCING - EMPLOYEE only has to appear somewhere in it.
        shadowOf(main).clickMenuItem(R.id.action_continuous_mode);
        Activity audit = openFromDrawer(R.id.nav_audit_logs, AuditLogsActivity.class);
        List<String> all = modules(audit);
        assertEquals("CONTINOUS_MODE", all.get(0));
        assertTrue(all.toString(), all.contains("MANUAL SYNCING - EMPLOYEE"));

        shadowOf(audit).clickMenuItem(R.id.action_filter);
        // The filter is a DialogFragment looked up by its tag; it is cast so its view, with the
        // module spinner and button, can be reached.
        DialogFragment filter = (DialogFragment) fragment((FragmentActivity) audit, "AUDIT_LOG_FILTER");
        select(filter.getView().findViewById(R.id.spnModules), "CONTINOUS_MODE");
        filter.getView().findViewById(R.id.btnFilter).performClick();
        // Filtering is applied through posted work, so the looper must idle before modules() lays
        // the list out again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("CONTINOUS_MODE"), modules(audit));
    }

    @Test
    public void errorLogsListTheStoredErrors() {
        start();
        // The error is saved straight to storage before the screen opens, so the list is expected
        // to hold exactly this one entry.
        ErrorLogs.save(app, "uploadEmployeeLogs timeout");
        Activity settings = openSettings();
        settings.findViewById(R.id.llShowErrorLogs).performClick();
        // follow fails unless the click started ErrorLogsActivity, then builds that activity from
        // the same intent.
        Activity errors = follow(settings, ErrorLogsActivity.class);
        assertEquals("Error Logs", errors.getTitle().toString());
        ListView list = errors.findViewById(R.id.lv_errorLogs);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("uploadEmployeeLogs timeout", ((ErrorLogs) list.getAdapter().getItem(0)).getName());
    }

    /**
     * DataDirectory replaces Environment.getDataDirectory for this test only; with Conscrypt off,
     * SSLContext.getDefault and setDefault act on the JVM's own TLS provider.
     */
    @Test
    @Config(shadows = DataDirectory.class)
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void emailDbFileSendsTheZippedDatabaseBySmtp() throws Exception {
        start();
        // A dynamic port lets the SMTPS server bind to any free port; the port is read back below
        // and written to SMTP_PORT.
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTPS.dynamicPort());
        // SSLContext.setDefault is JVM-wide, so the previous default is kept and restored in
        // finally, where it cannot leak into later tests.
        SSLContext defaultSsl = SSLContext.getDefault();
        try {
            smtp.start();
            smtp.setUser("db-sender@mail.example", "YOUR_EMAIL_PASSWORD");
            // commit writes the SMTP preferences synchronously, so they are already stored when
            // the click below reads them.
            prefs().edit().putString("SMTP_HOST", "127.0.0.1").putString("SMTP_PORT", String.valueOf(smtp.getSmtps().getPort())).commit();
            SSLContext.setDefault(trustingStandInCertificate());
            // Must run before the click, so that a path built from the shadowed data directory
            // reaches the real database file.
            DataDirectory.linkAppDataUnder(app);

            Activity settings = openSettings();
            settings.findViewById(R.id.llEmailDbFile).performClick();
            confirm("Email Database");
            Fragment tab = tab(settings, SettingsTabFragment.class);
            // The send result arrives asynchronously; message() idles the looper on each poll and
            // returns null until the message dialog exists.
            waitUntil(() -> message(tab) != null);
            assertEquals("Success! " + app.getString(R.string.db_sent), message(tab));

            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals("DATABASE TIMEKEEPER FROM " + company().get("name").getAsString(), mail.getSubject());
            assertEquals("db-support@mail.example", mail.getAllRecipients()[0].toString());
            // The first body part is expected to be the zip attachment, holding one non-empty
            // entry named after the database file.
            Part zip = ((Multipart) mail.getContent()).getBodyPart(0);
            assertEquals("zipped_db.zip", zip.getFileName());
            try (ZipInputStream entries = new ZipInputStream(zip.getInputStream())) {
                ZipEntry entry = entries.getNextEntry();
                assertEquals("yp_timekeeper.db", entry.getName());
                assertTrue(entries.readAllBytes().length > 0);
            }
        } finally {
            // Restoring the SSL default comes first, then the server is stopped, both even when an
            // assertion above failed.
            SSLContext.setDefault(defaultSsl);
            smtp.stop();
        }
    }

    @Test
    public void updateDeviceSettingsNowRewritesThem() {
        start();
        // The device settings JSON saved before the update, kept to prove below that auto_datetime
        // flips from false to true.
        String before = prefs().getString("DEVICE_SETTINGS", "");
        // The settings object that server.state() returns now carries auto_datetime true, so a
        // rewrite made from it shows as a changed flag.
        settingsOfStandIn().getAsJsonObject("device_settings").addProperty("auto_datetime", true);
        Activity settings = openSettings();
        settings.findViewById(R.id.llUpdateDeviceSettings).performClick();
        confirm("Update Device");
        Fragment tab = tab(settings, SettingsTabFragment.class);
        waitUntil(() -> message(tab) != null);
        assertEquals("Success! " + app.getString(R.string.device_setting_updated), message(tab));
        assertFalse(new Gson().fromJson(before, DeviceSettings.class).isAutoDateTime());
        assertTrue(new Gson().fromJson(prefs().getString("DEVICE_SETTINGS", ""), DeviceSettings.class).isAutoDateTime());
    }

    @Test
    public void clearSyncedLogsDeletesThoseInTheRange() {
        start();
        // Of the two logs, only the one passed through convertSyncStatus counts as synced, so
        // clearing leaves one row out of two.
        EmployeeLogs synced = saveLog("IN");
        synced.convertSyncStatus(app);
        saveLog("OUT");
        Activity settings = openSettings();
        // The date range dialog is accepted unchanged, so its default range has to cover logs
        // saved moments ago.
        clearSyncedLogs(settings);
        assertEquals("Success! Synced Logs Cleared", message(tab(settings, SettingsTabFragment.class)));
        assertEquals(1, rows("employee_logs"));
        // A successful clear records a CLEAR LOGS action under the SETTINGS module; the
        // empty-range test checks that a failed clear records none.
        assertEquals("CLEAR LOGS", AuditLog.read(app, "SETTINGS").get(0).getAction());
    }

    @Test
    public void logIntervalBlocksARepeatLogInsideIt() {
        start();
        Activity settings = openSettings();
        // Choosing "5" stores the interval as the string "5" under log_interval.
        select(settings.findViewById(R.id.spLogInterval), "5");
        assertEquals("5", prefs().getString("log_interval", ""));
        // Turning location off lets keypad logs save without coordinates, as
        // enableLocationOffLogsWithoutCoordinates shows.
        locationOff(settings);

        // The first IN log finishes its screen; a second IN for the same code inside 5 minutes
        // gets a warning and saves no row.
        finishLog(logTime("IN"));
        Activity again = logTime("IN");
        assertEquals("Warning! You need to wait for 5 minutes", message((FragmentActivity) again));
        assertEquals(1, rows("employee_logs"));
    }

    @Test
    public void timeInOutWithoutPictureOffersTheDisableCameraItem() {
        start();
        Activity settings = openSettings();
        // The disable-camera item stays hidden until time in/out without picture is allowed.
        assertFalse(menuItem(R.id.action_disable_camera).isVisible());
        select(settings.findViewById(R.id.spnTimeInOutWithoutPicture), "Yes");
        assertEquals("Yes", prefs().getString("ALLOW_TIME_IN_OUT_WITHOUT_CAMERA", ""));

        // The toolbar menu is only rebuilt after invalidation, and the rebuild runs when the
        // looper idles.
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menuItem(R.id.action_disable_camera).isVisible());
        // With the camera disabled from the menu, Time In is expected to start the screen without
        // camera instead.
        shadowOf(main).clickMenuItem(R.id.action_disable_camera);
        main.findViewById(R.id.btnTimeIn).performClick();
        assertEquals(TimeInOutWithoutCameraActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void enableLocationOffLogsWithoutCoordinates() {
        start();
        Activity settings = openSettings();
        locationOff(settings);
        // The default passed here is true, so reading false proves the unchecked box wrote
        // GEO_LOCATION.
        assertFalse(prefs().getBoolean("GEO_LOCATION", true));

        Activity log = logTime("IN");
        assertEquals(View.INVISIBLE, log.findViewById(R.id.tvCoordinates).getVisibility());
        finishLog(log);
        // The log saved just above is the only one, so it is read back at index 0.
        EmployeeLogs saved = EmployeeLogs.read(app, "").get(0);
        assertEquals("", saved.getLatitude());
        assertEquals("", saved.getLongitude());
        assertFalse(saved.isLocationEnable());

        // A newly built MainActivity creates its menu from the stored GEO_LOCATION, so the
        // location icon shows the off drawable.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.location_off, shadowOf(menuItem(R.id.action_location).getIcon()).getCreatedFromResId());
    }

    @Test
    public void instantSyncingStartsTheUploadAfterEachLogOnlyWhenOn() {
        start();
        Activity settings = openSettings();
        locationOff(settings);
        // swSyncPictures holds the instant_syncing setting here and starts out checked.
        Switch instant = settings.findViewById(R.id.swSyncPictures);
        assertTrue(instant.isChecked());

        finishLog(logTime("IN"));
        // start() cleared the recorded service starts, so this one comes from saving the log.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SyncingService.class.getName(), service.getComponent().getClassName());

        instant.performClick();
        assertFalse(prefs().getBoolean("instant_syncing", true));
        // The second log uses code 0002; with instant syncing off, saving it records no service
        // start.
        finishLog(logTime("OUT", "0002"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteAfterSyncingRemovesTheUploadedLogs() {
        start();
        Activity settings = openSettings();
        locationOff(settings);
        ((Switch) settings.findViewById(R.id.swDeleteSync)).performClick();
        assertTrue(prefs().getBoolean("delete_syncing", false));

        finishLog(logTime("IN"));
        // Robolectric only records started services, so the service is built from the recorded
        // intent and its command run by hand.
        Robolectric.buildService(SyncingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The upload runs asynchronously; once the local rows reach zero, the server must hold
        // exactly the one uploaded log.
        waitUntil(() -> rows("employee_logs") == 0);
        assertEquals(1, server.state().getAsJsonArray("logs").size());
    }

    @Test
    public void warnExistingAsksBeforeASecondLogOfTheSameType() {
        start();
        Activity settings = openSettings();
        locationOff(settings);
        finishLog(logTime("IN"));
        assertEquals(1, rows("employee_logs"));
        ((Switch) settings.findViewById(R.id.swWarningExisting)).performClick();
        assertTrue(prefs().getBoolean("warn_existing", false));

        FragmentActivity again = logTime("IN");
        shadowOf(Looper.getMainLooper()).idle();
        // Instead of saving, the screen shows an ExistingLogDialog, and the row count stays at 1.
        Fragment dialog = again.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ExistingLogDialog).findFirst().orElse(null);
        assertNotNull(dialog);
        assertEquals(1, rows("employee_logs"));
    }

    @Test
    public void developerModeRecreateDeletesTheDatabaseAndRestarts() {
        start();
        saveLog("IN");
        saveLog("OUT");
        Activity settings = openSettings();
        developerMode(settings, DeveloperSettings.DEVELOPER_MODE_PASSWORD);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btnDeleteDatabase).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.btnDeveloperMode).getVisibility());

        // The dialog counts the two unsynced logs saved above and zero leave records.
        View unsynced = openCheckUnsynced(settings);
        assertEquals("2", ((TextView) unsynced.findViewById(R.id.tvEmployeeLogs)).getText().toString());
        assertEquals("0", ((TextView) unsynced.findViewById(R.id.tvLeave)).getText().toString());
        unsynced.findViewById(R.id.btnRecreate).performClick();
        // The confirm click deletes the database and calls System.exit; exitStatus turns that call
        // into its status, expected to be 0.
        assertEquals(0, exitStatus(() -> confirm("Recreate will delete all records in this device.")));

        assertFalse(app.getDatabasePath("yp_timekeeper.db").exists());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Building MainActivity again after the restart recreates the database, and its tables
        // start out empty.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, rows("employee_logs"));
        assertEquals(0, rows("employee"));
    }

    @Test
    public void developerModeSyncUploadsFirstThenDeletesTheDatabase() {
        start();
        saveLog("IN");
        Activity settings = openSettings();
        developerMode(settings, DeveloperSettings.DEVELOPER_MODE_PASSWORD);
        View unsynced = openCheckUnsynced(settings);
        assertEquals("1", ((TextView) unsynced.findViewById(R.id.tvEmployeeLogs)).getText().toString());
        // The employee download count before syncing; it must not change, so the sync uploads
        // without downloading employees again.
        int employeeDownloads = server.requestCount("read-employees/");

        unsynced.findViewById(R.id.btnSync).performClick();
        // waitUntil(() -> false) never succeeds on its own; it keeps polling until the ExitCalled
        // thrown by System.exit ends it, and exitStatus returns that status.
        assertEquals(0, exitStatus(() -> waitUntil(() -> false)));
        assertEquals(1, server.state().getAsJsonArray("logs").size());
        assertEquals("Records synced!", ShadowToast.getTextOfLatestToast());
        assertFalse(app.getDatabasePath("yp_timekeeper.db").exists());
        assertEquals(employeeDownloads, server.requestCount("read-employees/"));
    }

    @Test
    public void developerModeSyncThatFailsKeepsTheDatabase() throws Exception {
        start();
        saveLog("IN");
        Activity settings = openSettings();
        developerMode(settings, DeveloperSettings.DEVELOPER_MODE_PASSWORD);
        View unsynced = openCheckUnsynced(settings);
        int closed;
        // An ephemeral port is bound and then closed at once, so nothing listens on it and every
        // connection to it fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        // SELECTED_API is LOCAL, as developerPasswordsRejectWrongOnes asserts, so the sync below
        // connects to this URL and fails.
        prefs().edit().putString("LOCAL_API_URL", "http://127.0.0.1:" + closed + "/api/").commit();

        unsynced.findViewById(R.id.btnSync).performClick();
        // Here exitStatus must end without an exit: waitUntil returns once a toast starting with
        // "Sync failed" appears, so exitStatus throws its own AssertionError; String.valueOf turns
        // a missing toast into "null".
        AssertionError noExit = assertThrows("System.exit was called", AssertionError.class, () -> exitStatus(() -> waitUntil(
                () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Sync failed"))));
        assertEquals("System.exit was not called", noExit.getMessage());
        assertTrue(app.getDatabasePath("yp_timekeeper.db").exists());
        assertEquals(1, EmployeeLogs.getUnSyncLogsCount(app));
    }

    @Test
    public void selectApiUrlChoosesTheBaseUrlHttpProviderUses() {
        start();
        Activity settings = openSettings();
        developerMode(settings, DeveloperSettings.DEVELOPER_MODE_PASSWORD);
        String standIn = server.baseUrl();

        // selectApi enters the change-API password and picks LIVE, leaving the dialog open for the
        // positive click.
        AlertDialog api = selectApi(settings, DeveloperSettings.CHANGE_API_PASSWORD, "LIVE");
        api.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(DeveloperSettings.BASE_URL_LIVE, HttpProvider.getBaseUrl(app));

        api = selectApi(settings, DeveloperSettings.CHANGE_API_PASSWORD, "STAGING");
        select(views(api.getWindow().getDecorView(), Spinner.class).get(1), "203.0.113.2");
        api.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("STAGING", prefs().getString("SELECTED_API", ""));
        assertEquals("http://203.0.113.2/api/", HttpProvider.getBaseUrl(app));

        api = selectApi(settings, DeveloperSettings.CHANGE_API_PASSWORD, "LOCAL");
        String typed = standIn.replace("http://", "").replace("/api/", "");
        views(api.getWindow().getDecorView(), EditText.class).get(0).setText(typed);
        api.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(typed, prefs().getString("LOCAL_API_URL", ""));
        assertEquals(standIn, HttpProvider.getBaseUrl(app));
        int settingsCalls = server.requestCount("timekeeper-settings/");
        // A real device-settings download must reach the server once more; any failures gathered
        // by Calls are shown if the count differs.
        Calls calls = new Calls();
        TransactionSyncer syncer = new TransactionSyncer(app);
        syncer.setOnRequestListener(calls);
        syncer.downloadDeviceSetting();
        assertEquals(calls.failures.toString(), settingsCalls + 1, server.requestCount("timekeeper-settings/"));
    }

    @Test
    public void optionsMenuSettingsOpensTheSettings() {
        start();
        // Settings chosen from the options menu opens SettingsActivity, unlike the drawer entry,
        // which opens SettingsTabActivity.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Activity settings = follow(main, SettingsActivity.class);
        assertEquals("Settings", settings.getTitle().toString());
        assertNotNull(settings.findViewById(R.id.llEmailDbFile));
        assertNotNull(settings.findViewById(R.id.swSyncPictures));
        assertNotNull(settings.findViewById(R.id.btnDeveloperMode));
    }

    @Test
    public void settingsNeedingTheServerWarnOfflineAndAnEmptyRangeHasNothingToClear() {
        start();
        Activity settings = openSettings();
        Fragment tab = tab(settings, SettingsTabFragment.class);
        // The baseline request count, so that going offline can be shown to cause no settings
        // request at all.
        int settingsCalls = server.requestCount("timekeeper-settings/");
        // With nothing synced, the clear fails and records no SETTINGS audit entry.
        clearSyncedLogs(settings);
        assertEquals("Failed! No synced logs to clear.", message(tab));
        assertTrue(AuditLog.read(app, "SETTINGS").isEmpty());

        // A null active network is how the app is expected to see it has no internet connection.
        offline();
        for (int row : new int[]{R.id.llEmailDbFile, R.id.llUpdateDeviceSettings}) {
            // The previous message dialog is dismissed first, so message() reads the one shown for
            // this row.
            dismiss(tab);
            settings.findViewById(row).performClick();
            assertEquals("Warning! " + app.getString(R.string.internet_required), message(tab));
        }
        // No confirm dialog of the androidx AlertDialog type was opened by either offline click.
        assertFalse(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertEquals(0, server.requestCount("timekeeper-settings/") - settingsCalls);
    }

    @Test
    public void developerPasswordsRejectWrongOnes() {
        start();
        Activity settings = openSettings();
        // A wrong admin password sets an error on the field and keeps the dialog open, leaving
        // developer buttons hidden.
        AlertDialog admin = promptDeveloperMode(settings, "wrong");
        assertEquals("Wrong Password", views(admin.getWindow().getDecorView(), EditText.class).get(0).getError().toString());
        assertTrue(admin.isShowing());
        assertEquals(View.GONE, settings.findViewById(R.id.btnSelectApiUrl).getVisibility());
        admin.dismiss();

        developerMode(settings, DeveloperSettings.DEVELOPER_MODE_PASSWORD);
        settings.findViewById(R.id.btnSelectApiUrl).performClick();
        // The developer password prompt is a platform AlertDialog whose custom view is the
        // EditText itself.
        AlertDialog password = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(password).getView()).setText("wrong");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Invalid Password", ShadowToast.getTextOfLatestToast());
        // A rejected password shows a toast only; the Select API fragment is never added and
        // SELECTED_API keeps LOCAL.
        assertNull(fragment((FragmentActivity) settings, "Select API"));
        assertEquals("LOCAL", prefs().getString("SELECTED_API", ""));
    }

    /**
     * loginAndDownload comes first, so MainActivity is built over downloaded data; clearing the
     * started services afterwards means tests see only the services their own steps start.
     */
    private void start() {
        loginAndDownload();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
    }

    /**
     * The drawer opens and closes without animation; performIdentifierAction fires the item's
     * listener, which is expected to start the given activity.
     */
    private Activity openFromDrawer(int item, Class<? extends Activity> expected) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        return follow(main, expected);
    }

    private Activity openSettings() {
        return openFromDrawer(R.id.nav_settings, SettingsTabActivity.class);
    }

    /**
     * The next activity is built from the recorded intent itself, so its extras reach the new
     * screen.
     */
    private static Activity follow(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(expected, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns the first fragment of the given type in the activity's support fragment manager, and
     * fails the test if there is none.
     */
    private static Fragment tab(Activity settings, Class<? extends Fragment> type) {
        for (Fragment fragment : ((FragmentActivity) settings).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Chooses the item with this text as a user would, then lets the spinner report it. */
    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Items are compared by toString, so a spinner without a matching item fails the test.
        fail("no item " + item);
    }

    /** Answers Yes in the app's confirm dialog that shows this text. */
    private static void confirm(String text) {
        // The latest dialog must be an androidx AlertDialog, or the cast fails; every TextView in
        // its window is collected, so the title or the message can match.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        views(dialog.getWindow().getDecorView(), TextView.class).forEach(view -> texts.add(view.getText().toString()));
        assertTrue(texts.toString(), texts.contains(text));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The clear flow takes three steps in order: open the DATE FILTER dialog, accept its range
     * with OK, then answer Are you sure? with Yes.
     */
    private void clearSyncedLogs(Activity settings) {
        settings.findViewById(R.id.llClearSyncedLogs).performClick();
        DialogFragment range = (DialogFragment) fragment((FragmentActivity) settings, "DATE FILTER");
        range.getView().findViewById(R.id.btnOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        confirm("Are you sure?");
    }

    /**
     * Clicks only when checked, so calling it twice still leaves location off.
     */
    private static void locationOff(Activity settings) {
        CheckBox location = settings.findViewById(R.id.cbLocation);
        if (location.isChecked()) location.performClick();
    }

    /** Types the employee code on the keypad of the time in/out screen without camera and taps Done. */
    private FragmentActivity logTime(String type) {
        return logTime(type, "0001");
    }

    /**
     * Each digit picks its key by digit - '0', so "0001" taps key 0 three times and then key 1; a
     * character that is not a digit would index outside the array.
     */
    private FragmentActivity logTime(String type, String code) {
        Intent intent = new Intent(app, TimeInOutWithoutCameraActivity.class).putExtra("LOG_TYPE", type);
        FragmentActivity screen = Robolectric.buildActivity(TimeInOutWithoutCameraActivity.class, intent).setup().get();
        int[] keys = {R.id.t9_key_0, R.id.t9_key_1, R.id.t9_key_2, R.id.t9_key_3, R.id.t9_key_4,
                R.id.t9_key_5, R.id.t9_key_6, R.id.t9_key_7, R.id.t9_key_8, R.id.t9_key_9};
        for (char digit : code.toCharArray()) {
            screen.findViewById(keys[digit - '0']).performClick();
        }
        screen.findViewById(R.id.t9_key_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * A finishing screen means the log was accepted; otherwise the shown message becomes the
     * failure text.
     */
    private static void finishLog(Activity screen) {
        assertTrue(message((FragmentActivity) screen), screen.isFinishing());
    }

    /**
     * Stores a log for employee 101 without image or coordinates, with a sync id such as
     * 0000101__IN, and asserts that save returned true.
     */
    private EmployeeLogs saveLog(String type) {
        EmployeeLogs log = new EmployeeLogs();
        log.setEmployeeId(101);
        log.setLogType(type);
        log.setLogImg("");
        log.setSyncId("0000101__" + type);
        log.setLatitude("");
        log.setLongitude("");
        assertTrue(log.save(app));
        return log;
    }

    /**
     * Succeeds only if the password revealed the Select API URL button.
     */
    private void developerMode(Activity settings, String password) {
        promptDeveloperMode(settings, password);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btnSelectApiUrl).getVisibility());
    }

    /**
     * Returns the dialog so the caller can read the field's error and whether the dialog is still
     * showing.
     */
    private static AlertDialog promptDeveloperMode(Activity settings, String password) {
        settings.findViewById(R.id.btnDeveloperMode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter Admin Password", shadowOf(dialog).getTitle().toString());
        views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * This dialog lives in the platform fragment manager, not the support one, and pending
     * transactions are run so it is attached before the lookup.
     */
    private static View openCheckUnsynced(Activity settings) {
        settings.findViewById(R.id.btnDeleteDatabase).performClick();
        settings.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return settings.getFragmentManager().findFragmentByTag("").getView();
    }

    /**
     * The password prompt comes first; after a correct password, the Select API fragment's dialog
     * opens, and its first spinner picks the API.
     */
    private static AlertDialog selectApi(Activity settings, String password, String api) {
        settings.findViewById(R.id.btnSelectApiUrl).performClick();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Developer Password", shadowOf(prompt).getTitle().toString());
        ((EditText) shadowOf(prompt).getView()).setText(password);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DialogFragment select = (DialogFragment) fragment((FragmentActivity) settings, "Select API");
        AlertDialog dialog = (AlertDialog) select.getDialog();
        select(views(dialog.getWindow().getDecorView(), Spinner.class).get(0), api);
        return dialog;
    }

    /**
     * Walks the tree depth first, root before children and children in order, so index 0 is the
     * first match in that order.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * A RecyclerView creates no child views until it is measured and laid out; a 1000 by 10000
     * layout gives every item a bound child, which the final assertion checks against the adapter
     * count.
     */
    private static List<String> modules(Activity audit) {
        RecyclerView list = audit.findViewById(R.id.rvAuditLogs);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        List<String> modules = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            modules.add(((TextView) list.getChildAt(i).findViewById(R.id.tvModule)).getText().toString());
        }
        assertEquals(list.getAdapter().getItemCount(), modules.size());
        return modules;
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Idles first so a dialog shown through posted work is attached; the result joins title and
     * description, such as "Success! Synced Logs Cleared".
     */
    private static String message(Fragment host) {
        shadowOf(Looper.getMainLooper()).idle();
        return text(host.getChildFragmentManager().findFragmentByTag("MESSAGE_DIALOG"));
    }

    /**
     * Same as above, but for a dialog shown by the activity rather than by a fragment.
     */
    private static String message(FragmentActivity host) {
        shadowOf(Looper.getMainLooper()).idle();
        return text(host.getSupportFragmentManager().findFragmentByTag("MESSAGE_DIALOG"));
    }

    /**
     * Returns null while there is no dialog or its view is not yet created, which is what
     * waitUntil polls on.
     */
    private static String text(Fragment dialog) {
        if (dialog == null || dialog.getView() == null) return null;
        return ((TextView) dialog.getView().findViewById(R.id.tvMessage)).getText() + " "
                + ((TextView) dialog.getView().findViewById(R.id.tvDescription)).getText();
    }

    /**
     * Dismissing idles the looper, so the old dialog is gone before the next click shows a new
     * one.
     */
    private static void dismiss(Fragment host) {
        Fragment dialog = host.getChildFragmentManager().findFragmentByTag("MESSAGE_DIALOG");
        if (dialog != null) {
            ((DialogFragment) dialog).dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void offline() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /**
     * The first entry in the server's settings array, whose device_settings are served by the
     * update.
     */
    private JsonObject settingsOfStandIn() {
        return server.state().getAsJsonArray("settings").get(0).getAsJsonObject();
    }

    /**
     * Opens its own adapter for each count and closes it afterwards, so nothing is held open
     * between calls.
     */
    private long rows(String table) {
        DbAdapter db = new DbAdapter(app);
        db.open();
        long count = DatabaseUtils.queryNumEntries(db.getDb(), table);
        db.close();
        return count;
    }

    /** The stand-in SMTP server's certificate is its own, so the test trusts it as a device would trust Gmail's. */
    private static SSLContext trustingStandInCertificate() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // Empty check methods accept any chain, and null key managers mean no client certificate
        // is offered.
        context.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return context;
    }

    /** Thrown in place of ending the process, so the test goes on from the System.exit call. */
    private static class ExitCalled extends Error {
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }

    /** Runs the action until it calls System.exit and returns the status it asked for. */
    @SuppressWarnings("removal")
    private static int exitStatus(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        // This manager allows every permission, so the action runs normally; only checkExit is
        // changed, throwing before the JVM can exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled(status);
            }
        });
        try {
            action.run();
        } catch (Throwable thrown) {
            // The ExitCalled may come wrapped in other exceptions, so the cause chain is searched;
            // anything else is rethrown unchanged.
            for (Throwable cause = thrown; cause != null; cause = cause.getCause()) {
                if (cause instanceof ExitCalled) return ((ExitCalled) cause).status;
            }
            throw thrown;
        } finally {
            // The previous manager is restored whether the action exited, threw or returned.
            System.setSecurityManager(previous);
        }
        // Reached only when the action returned normally, which
        // developerModeSyncThatFailsKeepsTheDatabase expects.
        throw new AssertionError("System.exit was not called");
    }

    /**
     * Environment.getDataDirectory() is /data on a device, where /data/data/<package> is the app's
     * data directory. Here it is a temporary directory with that same link.
     */
    @Implements(Environment.class)
    public static class DataDirectory {
        /**
         * Null until linkAppDataUnder runs, so the shadowed getDataDirectory returns null before
         * then.
         */
        private static File root;

        static void linkAppDataUnder(android.app.Application app) throws Exception {
            root = Files.createTempDirectory("android-data").toFile();
            File data = new File(root, "data");
            assertTrue(data.mkdirs());
            // The database file's parent is the databases folder, and that folder's parent is the
            // app's data directory that the link points to.
            File appData = app.getDatabasePath("yp_timekeeper.db").getParentFile().getParentFile();
            Files.createSymbolicLink(new File(data, app.getPackageName()).toPath(), appData.toPath());
        }

        @Implementation
        protected static File getDataDirectory() {
            return root;
        }
    }
}
