/*
 * Drives the app's screens under Robolectric through a session's life: launch with no token, the
 * login form, the first reference download in ManualSyncingActivity, a blocked company, and the
 * home screen's badge, drawer header and location icon. Tests that need an existing session create
 * it through TransactionSyncer directly, with logIn or loginAndDownload, rather than through the
 * UI. Navigation that finishes on other threads is awaited with peekNextStartedActivity, which
 * leaves the intent queued. It is then read with getNextStartedActivity, which removes it. Offline
 * cases clear the active network in the ConnectivityManager shadow before building the activity.
 */
package com.drarovik.timekeeperusls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.drarovik.timekeeperusls.Activities.LoginActivity;
import com.drarovik.timekeeperusls.Activities.ManualSyncingActivity;
import com.drarovik.timekeeperusls.Activities.SettingsTabActivity;
import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.Fragments.HomeFragment;
import com.drarovik.timekeeperusls.Models.EmployeeLogs;
import com.drarovik.timekeeperusls.Models.Leave;
import com.drarovik.timekeeperusls.Models.Overtime;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

public class SessionJobsTest extends KioskTestBase {

    @Test
    public void launchWithoutTokenOpensLogin() {
        // Using the package's launch intent starts MainActivity the way the launcher would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity must also close itself, so Back cannot return to it without a session.
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void loginWithTheAccountStartsTheFirstDownload() {
        LoginActivity login = submitLogin(company().get("password").getAsString());
        // peek leaves the intent queued, so the getNextStartedActivity call below still finds it.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ManualSyncingActivity.class.getName(), next.getComponent().getClassName());
        // FROM_LOGIN marks this start as the first download after a login.
        assertTrue(next.getBooleanExtra("FROM_LOGIN", false));
        assertEquals(company().get("token").getAsString(), UserSession.getToken(app));
        assertEquals("Northwind Trading", UserSession.getCompany(app));
        assertTrue(login.isFinishing());
    }

    @Test
    public void emptyPasswordShowsTheFieldErrorAndSendsNothing() {
        LoginActivity login = submitLogin("");
        // Idling runs any work the click posted before the checks read the form.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.error_field_required),
                String.valueOf(((TextInputLayout) login.findViewById(R.id.tiPassword)).getError()));
        assertNull(((TextInputLayout) login.findViewById(R.id.tiUsername)).getError());
        // Zero auth requests show that validation stops the login before anything is sent.
        assertEquals(0, server.requestCount("api-auth/"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity login = submitLogin("not-the-password");
        // The dialog is added with the MESSAGE_DIALOG tag once the server's reply comes back, so
        // the test polls for that tag.
        waitUntil(() -> fragment(login, "MESSAGE_DIALOG") != null);

        View dialog = ((DialogFragment) fragment(login, "MESSAGE_DIALOG")).requireView();
        assertEquals("Failed!", text(dialog, R.id.tvMessage));
        // The description carries the same title-and-message text that ServerTalkTest sees in the
        // failure list.
        assertEquals("Login Failed\nInvalid username or password.", text(dialog, R.id.tvDescription));
        // Null means the screen started no other activity after the refusal.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", UserSession.getToken(app));
    }

    @Test
    public void firstDownloadFillsTheReferenceDataAndOpensHome() {
        // Only the token is created here, so every reference table is still empty when the
        // download starts.
        logIn();
        ManualSyncingActivity sync = Robolectric.buildActivity(ManualSyncingActivity.class, fromLogin()).setup().get();
        waitUntil(() -> shadowOf(sync).peekNextStartedActivity() != null);

        Intent next = shadowOf(sync).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Each table must hold as many rows as the matching array in the server's state.
        assertEquals(server.state().getAsJsonArray("employees").size(), rows("employee"));
        assertEquals(server.state().getAsJsonArray("holidays").size(), rows("holiday"));
        assertEquals(server.state().getAsJsonArray("work_schedules").size(), rows("workDays"));
        assertEquals(server.state().getAsJsonArray("leave_types").size(), rows("leaveType"));
        assertEquals(server.state().getAsJsonArray("deduction_types").size(), rows("deductionTypes"));
        // The stored device settings JSON must contain the menuItems key.
        assertTrue(prefs().getString("DEVICE_SETTINGS", "").contains("menuItems"));

        // Building MainActivity from the intent that ManualSyncingActivity sent checks that home
        // actually opens, with the time-in button showing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof HomeFragment);
        assertTrue(main.findViewById(R.id.btnTimeIn).isShown());
    }

    @Test
    public void firstDownloadOfflineWarnsAndStays() {
        logIn();
        // A null active network makes the app see itself as offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ManualSyncingActivity sync = Robolectric.buildActivity(ManualSyncingActivity.class, fromLogin()).setup().get();
        // Idling lets the posted toast appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.internet_required), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(sync).getNextStartedActivity());
        // An empty employee table shows that no download ran while offline.
        assertEquals(0, rows("employee"));
    }

    @Test
    public void blockedDeviceLosesItsSessionAndReturnsToLogin() {
        loginAndDownload();
        // The company is blocked only after the download, so the check that runs when home
        // launches is what detects it.
        company().addProperty("blocked", true);

        MainActivity main = launchHome();
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);

        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", UserSession.getToken(app));
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeShowsTheUnsyncedBadgeAndTheDrawerHeader() {
        loginAndDownload();
        // Setting ANDROID_ID gives the drawer header a known device id to show.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "kiosk-07");
        // One overtime is left unsynced and one is marked synced. The leave and time log saved
        // below add further local records.
        saveOvertime(false);
        saveOvertime(true);
        Leave leave = new Leave();
        leave.setDay("whole");
        leave.setDateFrom(new Date());
        leave.setDateTo(new Date());
        leave.setEmployeeId(102);
        leave.setStatus("pending");
        assertTrue(leave.save(app));
        saveTimeLog();

        MainActivity main = launchHome();

        TextView badge = main.findViewById(R.id.tv_unsynced_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        assertEquals("Northwind Trading", text(main, R.id.tvCompanyName));
        assertEquals(company().get("email").getAsString(), text(main, R.id.tvCompanyEmail));
        // The header shows the ANDROID_ID set above, after a "Device ID: " prefix.
        assertEquals("Device ID: kiosk-07", text(main, R.id.tvDeviceId));
    }

    @Test
    public void unsyncedTimeLogsCountInTheBadgeWhenOffline() {
        loginAndDownload();
        saveTimeLog();
        // The network is cut only after saving, so the badge has to come from the local rows
        // alone.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        MainActivity main = launchHome();

        TextView badge = main.findViewById(R.id.tv_unsynced_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void locationIconFollowsGeoLocationAndOpensTheSettingsTabs() {
        loginAndDownload();
        // The controller is kept so that pause and resume can be driven later in the test.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        MainActivity main = controller.get();
        // Icons are compared by fill color, since drawable instances differ. Both sides must be
        // GradientDrawables, or the cast in color() throws.
        assertEquals(color(R.drawable.ic_location), color(locationItem(main).getIcon()));

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_location, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsTabActivity.class.getName(), next.getComponent().getClassName());

        UserSession.setLocationEnable(app, false);
        // Location is disabled while the activity runs. The test expects the icon to be
        // re-evaluated when the activity resumes.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(color(R.drawable.location_off), color(locationItem(main).getIcon()));
    }

    private LoginActivity submitLogin(String password) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are filled in.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.etUsername)).setText(company().get("email").getAsString());
        ((TextView) login.findViewById(R.id.etPassword)).setText(password);
        // The click listener runs synchronously, but the server's reply arrives later, so callers
        // idle or poll afterwards.
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /**
     * Same as loginAndDownload but without any downloads, which leaves the tables empty for the
     * first-download tests.
     */
    private void logIn() {
        Calls calls = new Calls();
        TransactionSyncer syncer = new TransactionSyncer(app);
        syncer.setOnRequestListener(calls);
        syncer.login(company().get("password").getAsString(), company().get("email").getAsString());
        assertEquals("[]", calls.failures.toString());
    }

    private Intent fromLogin() {
        // Carries the same extra that LoginActivity's successful login puts on its intent.
        return new Intent(app, ManualSyncingActivity.class).putExtra("FROM_LOGIN", true);
    }

    private MainActivity launchHome() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Idling applies posted UI updates, such as the badge and header, before the test reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private MenuItem locationItem(MainActivity main) {
        // Idling first lets the toolbar menu inflate or refresh before the item is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_location);
    }

    private int color(int drawableId) {
        return color(ContextCompat.getDrawable(app, drawableId));
    }

    private static int color(Drawable drawable) {
        // getColor returns a ColorStateList, and its default color stands for the icon.
        return ((GradientDrawable) drawable).getColor().getDefaultColor();
    }

    private void saveTimeLog() {
        EmployeeLogs log = new EmployeeLogs();
        log.setEmployeeId(101);
        log.setLogType("IN");
        log.setSyncId("0000101__1");
        log.setLogImg("IMG.jpg");
        assertTrue(log.save(app));
    }

    private void saveOvertime(boolean synced) {
        Overtime overtime = new Overtime();
        overtime.setEmployeeId(101);
        overtime.setDate(new Date());
        overtime.setHours(2);
        overtime.setReason("Inventory");
        overtime.setSync(synced);
        // Overtime.save needs an open DbAdapter passed in. The adapter is closed again once the
        // row is written.
        DbAdapter db = new DbAdapter(app);
        db.open();
        assertTrue(overtime.save(app, db));
        db.close();
    }

    private int rows(String table) {
        DbAdapter db = new DbAdapter(app);
        db.open();
        // queryNumEntries counts every row in the named table.
        int count = (int) android.database.DatabaseUtils.queryNumEntries(db.getDb(), table);
        db.close();
        return count;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searching from the decor view also finds views outside the content area, such as the drawer
     * header.
     */
    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
