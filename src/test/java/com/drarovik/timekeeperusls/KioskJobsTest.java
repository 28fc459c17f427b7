/*
 * Checks MainActivity's kiosk behaviour end to end. This covers locking and unlocking with the
 * company password, how Back acts given the lock state and the default home app, logging out,
 * opening the store to update, and the system-settings shortcuts. Each test calls start, which
 * logs in, downloads and builds MainActivity. Tests that need another launcher call
 * otherLauncherIsHome before start. Password checks reach the api-auth/ endpoint; the test
 * server's recorded requests are read back to see what was sent, and replies are awaited with
 * waitUntil.
 */
package com.drarovik.timekeeperusls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.drarovik.timekeeperusls.Activities.LoginActivity;
import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.Fragments.EmployeeFragment;
import com.drarovik.timekeeperusls.Fragments.HomeFragment;
import com.drarovik.timekeeperusls.Models.EmployeeLogs;
import com.drarovik.timekeeperusls.Utils.KioskMode;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

/** Kiosk lock, leaving the kiosk, log out, update and the device shortcuts. */
public class KioskJobsTest extends KioskTestBase {
    /**
     * The store page the update button is expected to open.
     */
    private static final String MARKET = "market://details?id=com.drarovik.timekeeperusls";
    private MainActivity main;

    @Test
    public void kioskSettingsOffersTheHomeScreenSettingsWhenAnotherAppIsHome() {
        // Another launcher is the default, so kiosk settings first ask for this app to be set as
        // the home screen.
        otherLauncherIsHome();
        start();
        shadowOf(main).clickMenuItem(R.id.action_kiosk_settings);
        DialogFragment dialog = (DialogFragment) fragment(main, "OPEN_SETTINGS_DIALOG");
        assertEquals("Set Home Screen", text(dialog, R.id.tv_title));
        assertEquals(main.getString(R.string.set_as_home_screen), text(dialog, R.id.tv_message));
        dialog.getView().findViewById(R.id.btn_settings).performClick();
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void kioskSettingsLocksAndUnlocksWithTheCompanyPassword() {
        start();
        // The token is kept, to show that locking and unlocking verify the password without
        // replacing the session.
        String token = UserSession.getToken(app);
        submit(openKioskSettings(), R.id.enter_password, R.id.btn_lock_unlock, password());
        waitForToast(R.string.setting_device_locked);
        assertTrue(lockIndicator().isVisible());
        // The password is checked against api-auth/ with the company email as the username.
        assertEquals(company().get("email").getAsString(), lastAuth().get("username").getAsString());

        DialogFragment dialog = openKioskSettings();
        assertEquals(main.getString(R.string.setting_unlock_device), text(dialog, R.id.btn_lock_unlock));
        submit(dialog, R.id.enter_password, R.id.btn_lock_unlock, password());
        waitForToast(R.string.setting_device_unlocked);
        assertFalse(lockIndicator().isVisible());
        assertFalse(KioskMode.getKioskMode().isLocked(app));
        assertEquals(token, UserSession.getToken(app));
    }

    @Test
    public void kioskSettingsRejectAnEmptyOrWrongPasswordAndNeedTheInternet() {
        start();
        DialogFragment dialog = openKioskSettings();
        // Of the three attempts only the wrong password reaches the server: the empty one is
        // caught on the device and the offline one is never sent, hence requests + 1.
        int requests = server.requestCount("api-auth/");
        submit(dialog, R.id.enter_password, R.id.btn_lock_unlock, "");
        assertEquals(main.getString(R.string.error_field_required), passwordError(dialog));
        submit(dialog, R.id.enter_password, R.id.btn_lock_unlock, "not-the-password");
        waitUntil(() -> main.getString(R.string.error_incorrect_password).equals(passwordError(dialog)));
        offline();
        submit(dialog, R.id.enter_password, R.id.btn_lock_unlock, password());
        assertEquals(main.getString(R.string.internet_required), passwordError(dialog));
        assertEquals(requests + 1, server.requestCount("api-auth/"));
        assertFalse(KioskMode.getKioskMode().isLocked(app));
        assertFalse(lockIndicator().isVisible());
    }

    @Test
    public void backOnHomeWhenLockedWarnsAndStays() {
        start();
        // Locks directly, without the dialog.
        KioskMode.getKioskMode().lockUnlock(main, true);
        main.onBackPressed();
        assertEquals(main.getString(R.string.setting_device_locked), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void backOnHomeWhileTheDefaultHomeAppAsksToChooseAnother() {
        start();
        // This app is the only, and so the default, home app, so Back asks the user to unselect it
        // rather than leave.
        main.onBackPressed();
        DialogFragment dialog = (DialogFragment) fragment(main, "OPEN_SETTINGS_DIALOG");
        assertEquals(main.getString(R.string.unselect_as_home_screen), text(dialog, R.id.tv_message));
        assertFalse(main.isFinishing());
    }

    @Test
    public void backOnHomeOtherwiseHandsOverToAnotherLauncher() {
        // With another launcher as default, Back starts that launcher and finishes this activity.
        otherLauncherIsHome();
        start();
        main.onBackPressed();
        assertEquals(new ComponentName("com.example.launcher", "com.example.launcher.Home"),
                shadowOf(main).getNextStartedActivity().getComponent());
        assertTrue(main.isFinishing());
    }

    @Test
    public void backOnAnotherDrawerScreenReturnsHome() {
        start();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        NavigationView navigation = main.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.nav_employee, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        // Leaving any drawer screen other than Home with Back returns to HomeFragment.
        waitUntil(() -> content() instanceof EmployeeFragment);
        main.onBackPressed();
        waitUntil(() -> content() instanceof HomeFragment);
        assertEquals("Home", main.getTitle().toString());
        assertFalse(main.isFinishing());
    }

    @Test
    public void logoutWithThePasswordClearsTheSessionAndShowsLogin() {
        start();
        // A saved log gives employee_logs a row, so the zero counts below show that logout empties
        // both tables.
        EmployeeLogs log = new EmployeeLogs();
        log.setEmployeeId(1);
        log.setLogType("IN");
        log.save(app);
        assertTrue(rows("employee") > 0);

        shadowOf(main).clickMenuItem(R.id.action_logout);
        DialogFragment dialog = (DialogFragment) fragment(main, "LOGOUT_DIALOG");
        assertEquals(main.getString(R.string.authentication_logout), text(dialog, R.id.tvTitle));
        submit(dialog, R.id.et_password, R.id.btn_confirm, password());
        waitUntil(main::isFinishing);
        // The logout request carries is_logout true. Afterwards LoginActivity starts and the
        // preferences are wiped.
        assertTrue(lastAuth().get("is_logout").getAsBoolean());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs().getAll().toString(), prefs().getAll().isEmpty());
        assertEquals(0, rows("employee"));
        assertEquals(0, rows("employee_logs"));
    }

    @Test
    public void logoutRejectsAnEmptyOrWrongPassword() {
        start();
        shadowOf(main).clickMenuItem(R.id.action_logout);
        DialogFragment dialog = (DialogFragment) fragment(main, "LOGOUT_DIALOG");
        submit(dialog, R.id.et_password, R.id.btn_confirm, "");
        // An empty password is reported in a message dialog, which is closed before the next
        // attempt.
        assertEquals("Password is required", text(message(dialog), R.id.tvDescription));
        message(dialog).getView().findViewById(R.id.btnMessage).performClick();

        submit(dialog, R.id.et_password, R.id.btn_confirm, "not-the-password");
        waitUntil(() -> message(dialog) != null);
        assertEquals("Failed!", text(message(dialog), R.id.tvMessage));
        // A wrong password shows the server's reply, and the session token stays.
        assertEquals("Login Failed\nInvalid username or password.", text(message(dialog), R.id.tvDescription));
        assertFalse(main.isFinishing());
        assertFalse(UserSession.getToken(app).isEmpty());
    }

    @Test
    public void updateAppWhenLockedAsksThePasswordThenOpensTheStore() {
        start();
        // When locked, the update button asks for the password first, in the dialog tagged
        // LOGOUT_DIALOG, and starts nothing yet.
        KioskMode.getKioskMode().lockUnlock(main, true);
        main.findViewById(R.id.btnUpdateApp).performClick();
        DialogFragment dialog = (DialogFragment) fragment(main, "LOGOUT_DIALOG");
        assertEquals(main.getString(R.string.update_app_auth), text(dialog, R.id.tvTitle));
        assertNull(shadowOf(main).peekNextStartedActivity());
        String token = UserSession.getToken(app);
        submit(dialog, R.id.et_password, R.id.btn_confirm, password());
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(MARKET, shadowOf(main).getNextStartedActivity().getDataString());
        // Confirming opens the store and leaves the session and the lock as they were.
        assertEquals(token, UserSession.getToken(app));
        assertTrue(KioskMode.getKioskMode().isLocked(app));
    }

    @Test
    public void updateAppWhenUnlockedOpensTheStoreOnlineOnly() {
        start();
        main.findViewById(R.id.btnUpdateApp).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(MARKET, store.getDataString());
        // Offline, the update button shows a toast and starts nothing.
        offline();
        main.findViewById(R.id.btnUpdateApp).performClick();
        assertEquals(main.getString(R.string.internet_required), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void deviceShortcutsOpenTheSystemSettings() {
        // Declaring NFC lets the NFC shortcut open its settings.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        start();
        assertEquals(Settings.ACTION_NFC_SETTINGS, clickShortcut(R.id.action_nfc).getAction());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, clickShortcut(R.id.action_open_wifi).getAction());
        // Mobile data opens the system data-usage screen by its component name.
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"),
                clickShortcut(R.id.action_open_data).getComponent());
    }

    @Test
    public void nfcSettingsWithoutNfcSayItIsNotSupported() {
        // Without the NFC feature, the shortcut shows a toast and starts nothing.
        start();
        shadowOf(main).clickMenuItem(R.id.action_nfc);
        assertEquals(main.getString(R.string.nfc_not_supported), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private void start() {
        loginAndDownload();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the work MainActivity posts while it starts up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** This app is the only HOME app the manifest gives Robolectric, so the default; this adds another one ahead of it. */
    private void otherLauncherIsHome() {
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "com.example.launcher";
        other.activityInfo.name = "com.example.launcher.Home";
        // Replaces the resolve list for the HOME intent with just this launcher.
        shadowOf(app.getPackageManager()).setResolveInfosForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), Collections.singletonList(other));
    }

    private void offline() {
        // With no active network, the app's internet checks fail.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private String password() {
        // The company record's password is the one each lock, logout and update check expects.
        return company().get("password").getAsString();
    }

    private DialogFragment openKioskSettings() {
        shadowOf(main).clickMenuItem(R.id.action_kiosk_settings);
        return (DialogFragment) fragment(main, "KioskSettingDialog");
    }

    private void submit(DialogFragment dialog, int field, int button, String password) {
        ((TextView) dialog.getView().findViewById(field)).setText(password);
        dialog.getView().findViewById(button).performClick();
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static String passwordError(DialogFragment dialog) {
        // Null when the field has no error set.
        CharSequence error = ((TextView) dialog.getView().findViewById(R.id.enter_password)).getError();
        return error == null ? null : error.toString();
    }

    private static Fragment message(DialogFragment dialog) {
        // Idles first, so that a dialog shown from a posted callback is attached; returns null if
        // none was shown.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getChildFragmentManager().findFragmentByTag("MESSAGE_DIALOG");
    }

    private void waitForToast(int message) {
        waitUntil(() -> main.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    private MenuItem lockIndicator() {
        // The toolbar's lock item is visible only while the device is locked.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_is_locked);
    }

    private JsonObject lastAuth() {
        List<JsonObject> requests = server.requests();
        // Scans from the newest request back, so this is the body of the last api-auth/ call, or
        // null if there was none.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).get("path").getAsString().equals("api-auth/")) {
                return requests.get(i).getAsJsonObject("body");
            }
        }
        return null;
    }

    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    private Intent clickShortcut(int item) {
        shadowOf(main).clickMenuItem(item);
        return shadowOf(main).getNextStartedActivity();
    }

    private long rows(String table) {
        // Opens its own adapter to count a table's rows and closes it afterwards.
        DbAdapter db = new DbAdapter(app);
        db.open();
        long count = DatabaseUtils.queryNumEntries(db.getDb(), table);
        db.close();
        return count;
    }
}
