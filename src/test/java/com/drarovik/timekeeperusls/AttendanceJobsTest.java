/*
 * Robolectric tests that drive the kiosk's Home screen and its time-in/out screens end to end,
 * then check the stored employee logs, the audit entries and what the local server receives. Each
 * test seeds preferences or server state first, calls start to log in, download and open Home, and
 * opens a screen with open. It then enters a code on the keypad with type, or presents a card with
 * holdCard, and reads results through message, text, logs and onlyLog. The field screen holds the
 * one open screen controller, so holdCard and the next open act on it. A custom camera shadow
 * supplies a real JPEG frame so each photo log has a decodable image.
 */
package com.drarovik.timekeeperusls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.drarovik.timekeeperusls.Activities.TimeIn;
import com.drarovik.timekeeperusls.Activities.TimeInOutWithoutCameraActivity;
import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.Models.EmployeeLogs;
import com.drarovik.timekeeperusls.services.SyncingService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/** Time in and out with photo, by card, without camera, and their upload. */
@Config(shadows = AttendanceJobsTest.CameraWithFrames.class)
public class AttendanceJobsTest extends KioskTestBase {
    /**
     * Keypad buttons indexed by digit value, so KEYS[7] is the button for 7; type depends on this
     * order.
     */
    private static final int[] KEYS = {R.id.t9_key_0, R.id.t9_key_1, R.id.t9_key_2, R.id.t9_key_3, R.id.t9_key_4,
            R.id.t9_key_5, R.id.t9_key_6, R.id.t9_key_7, R.id.t9_key_8, R.id.t9_key_9};
    /**
     * Card tag ids that the tests expect to resolve to employees 101 and 102.
     */
    private static final byte[] JUANS_CARD = {0x04, (byte) 0xA1, 0x3F, 0x7B};
    private static final byte[] MARIAS_CARD = {0x04, (byte) 0xB2, 0x4C, (byte) 0x8D};
    /**
     * The Home activity whose buttons and toolbar menu the helpers use; replaced when a test
     * rebuilds it.
     */
    private MainActivity main;
    /**
     * Controller of the currently open time screen, kept so open can tear it down and holdCard can
     * deliver intents to it.
     */
    private ActivityController<? extends Activity> screen;

    @Test
    public void timeInWithPhotoSavesTheLogWithLocationAndAudit() {
        start();
        TimeIn timeIn = open(R.id.btnTimeIn, TimeIn.class);
        assertEquals("TIME IN", text(timeIn, R.id.txLogType));
        type(timeIn, "0001");
        assertEquals("Juan S. Dela Cruz", text(timeIn, R.id.txStudentName));
        // With the fixed location fix no address resolves, so the screen shows its fallback text.
        assertEquals("No address found", text(timeIn, R.id.tvLocation));
        timeIn.findViewById(R.id.t9_key_done).performClick();

        assertEquals("Time IN Successful", message(timeIn));
        assertTrue(timeIn.isFinishing());
        EmployeeLogs log = onlyLog();
        assertEquals(101, log.getEmployeeId());
        assertEquals("IN", log.getLogType());
        // The sync id must begin with employee id 101 padded to seven digits and two underscores.
        assertTrue(log.getSyncId(), log.getSyncId().startsWith("0000101__"));
        assertEquals("14.5995", log.getLatitude());
        assertEquals("120.9842", log.getLongitude());
        assertFalse(log.isSync());
        // The photo must sit under app_my_images/3sImage, named IMG_ followed by eight digits, an
        // underscore, six digits and .jpg.
        assertTrue(log.getLogImg(), log.getLogImg().matches(".*/app_my_images/3sImage/IMG_\\d{8}_\\d{6}\\.jpg"));
        assertNotNull(BitmapFactory.decodeFile(log.getLogImg()));
        assertEquals("Juan S. Dela Cruz", AuditLog.read(app, "TIME IN").get(0).getEmployeeName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the start's graphics mode: the photo is decoded for real
    public void instantSyncingUploadsTheNewLogToTheStandIn() {
        start();
        TimeIn timeIn = open(R.id.btnTimeOut, TimeIn.class);
        type(timeIn, "0002");
        timeIn.findViewById(R.id.t9_key_done).performClick();

        Intent sync = null;
        // Scans every started service and keeps the last intent aimed at SyncingService.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (started.getComponent().getClassName().equals(SyncingService.class.getName())) {
                sync = started;
            }
        }
        assertNotNull(sync);
        // The default is true, so this passes only if the extra was explicitly set to false.
        assertFalse(sync.getBooleanExtra("NOTIFY", true));
        // Runs the service's onStartCommand with flags 0 and start id 1; the upload may finish
        // later, hence the wait on the log's sync flag.
        Robolectric.buildService(SyncingService.class, sync).create().startCommand(0, 1);
        waitUntil(() -> onlyLog().isSync());
        JsonObject stored = server.state().getAsJsonArray("logs").get(0).getAsJsonObject();
        assertEquals(onlyLog().getSyncId(), stored.get("sync_id").getAsString());
        assertEquals("OUT", stored.get("log_type").getAsString());
        assertTrue(stored.get("log_img_size").getAsInt() > 0);
        // After upload the local log keeps the server's numeric id as its reference id, in string
        // form.
        assertEquals(String.valueOf(stored.get("id").getAsInt()), onlyLog().getReferenceId());
    }

    @Test
    public void cardOfAnEmployeeLogsThemAndTheScreenWaitsForTheNext() {
        nfc();
        prefs().edit().putBoolean("RFID_MODE", true).commit();
        start();
        TimeIn timeIn = open(R.id.btnTimeIn, TimeIn.class);
        // In RFID mode the screen shows the hold-card panel instead of waiting for keypad input.
        assertEquals(View.VISIBLE, timeIn.findViewById(R.id.llHoldCard).getVisibility());
        holdCard(JUANS_CARD);

        assertEquals("Successfully Time IN", text(timeIn, R.id.tvSuccessful));
        assertEquals(101, onlyLog().getEmployeeId());
        // Card mode keeps the screen open for the next card rather than finishing after one log.
        assertFalse(timeIn.isFinishing());
        // Advancing the main looper's clock by three seconds runs the delayed work that hides the
        // success text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, timeIn.findViewById(R.id.tvSuccessful).getVisibility());
        holdCard(MARIAS_CARD);
        // Ordered by id, so index 1 is the log made by the second card.
        assertEquals(102, logs().get(1).getEmployeeId());
    }

    @Test
    public void cardNobodyHasIsNotRegistered() {
        nfc();
        prefs().edit().putBoolean("RFID_MODE", true).commit();
        start();
        TimeIn timeIn = open(R.id.btnTimeIn, TimeIn.class);
        holdCard(new byte[]{0x01, 0x02, 0x03, 0x04});

        assertEquals("Card is not registered", text(timeIn, R.id.tvSuccessful));
        // A failed card read leaves the code field empty.
        assertEquals("", text(timeIn, R.id.etStudentCode));
        assertTrue(logs().isEmpty());
    }

    @Test
    public void withoutCameraTheLogGetsTheBundledPicture() {
        prefs().edit().putString("ALLOW_TIME_IN_OUT_WITHOUT_CAMERA", "Yes").commit();
        start();
        // The menu item only takes effect once the preference set above allows time in and out
        // without a camera.
        menu(R.id.action_disable_camera);
        TimeInOutWithoutCameraActivity screen = open(R.id.btnTimeOut, TimeInOutWithoutCameraActivity.class);
        type(screen, "0003");
        screen.findViewById(R.id.t9_key_done).performClick();

        assertEquals("Time OUT Successful", message(screen));
        EmployeeLogs log = onlyLog();
        assertEquals(103, log.getEmployeeId());
        assertEquals("OUT", log.getLogType());
        // The image is stored directly in the app's files directory under its own file name.
        assertEquals(new File(app.getFilesDir(), new File(log.getLogImg()).getName()).getPath(), log.getLogImg());
        assertTrue(log.getLogImg().endsWith(".png"));
        assertNotNull(BitmapFactory.decodeFile(log.getLogImg()));
    }

    @Test
    public void warnExistingOffersToChangeTheType() {
        prefs().edit().putBoolean("warn_existing", true).commit();
        start();
        TimeIn timeIn = open(R.id.btnTimeIn, TimeIn.class);
        type(timeIn, "0001");
        timeIn.findViewById(R.id.t9_key_done).performClick();
        timeIn = open(R.id.btnTimeIn, TimeIn.class);
        type(timeIn, "0001");
        timeIn.findViewById(R.id.t9_key_done).performClick();

        Fragment dialog = fragment(timeIn, "");
        // The dialog shows the log that already exists, IN, with the name written surname first.
        assertEquals("IN", text(dialog, R.id.tvType));
        assertEquals("Dela Cruz, Juan S.", text(dialog, R.id.tvName));
        assertEquals("Change Type to OUT and Save Log", text(dialog, R.id.btnChangeLog));
        // Accepting the dialog saves the second log with its type switched to OUT.
        dialog.getView().findViewById(R.id.btnChangeLog).performClick();
        assertEquals("Time OUT Successful", message(timeIn));
        List<EmployeeLogs> logs = logs();
        assertEquals(2, logs.size());
        assertEquals("OUT", logs.get(1).getLogType());
    }

    @Test
    public void continuousModeKeepsTheScreenOpenAndCleared() {
        start();
        menu(R.id.action_continuous_mode);
        // The preference key is spelled CONTINOUS_MODE, and the test reads it as written.
        assertTrue(prefs().getBoolean("CONTINOUS_MODE", false));
        TimeIn timeIn = open(R.id.btnTimeIn, TimeIn.class);
        type(timeIn, "0004");
        timeIn.findViewById(R.id.t9_key_done).performClick();

        assertEquals("Time IN Successful", message(timeIn));
        assertFalse(timeIn.isFinishing());
        // In continuous mode the code field is cleared and the screen stays open for the next
        // employee.
        assertEquals("", text(timeIn, R.id.etStudentCode));
        assertEquals(104, onlyLog().getEmployeeId());
        // Enabling the mode writes exactly one audit entry under that key.
        assertEquals(1, AuditLog.read(app, "CONTINOUS_MODE").size());
        type(timeIn, "0005");
        timeIn.findViewById(R.id.t9_key_done).performClick();
        assertEquals(105, logs().get(1).getEmployeeId());
    }

    @Test
    public void rfidModeFromTheMenuOpensTheCardScreen() {
        nfc();
        start();
        menu(R.id.action_rfid_mode);
        assertTrue(prefs().getBoolean("RFID_MODE", false));
        TimeIn timeIn = open(R.id.btnTimeIn, TimeIn.class);
        assertEquals(View.VISIBLE, timeIn.findViewById(R.id.llHoldCard).getVisibility());
    }

    @Test
    public void disableCameraFromTheMenuOpensTheScreenWithoutCamera() {
        start();
        // The disable-camera item stays hidden until ALLOW_TIME_IN_OUT_WITHOUT_CAMERA is Yes.
        assertFalse(menuItemVisible(R.id.action_disable_camera));
        prefs().edit().putString("ALLOW_TIME_IN_OUT_WITHOUT_CAMERA", "Yes").commit();
        assertTrue(menuItemVisible(R.id.action_disable_camera));
        menu(R.id.action_disable_camera);
        assertTrue(prefs().getBoolean("DISABLE_CAMERA", false));
        open(R.id.btnTimeIn, TimeInOutWithoutCameraActivity.class);
        // A second pick toggles the preference back off, so Time In opens the camera screen again.
        menu(R.id.action_disable_camera);
        assertFalse(prefs().getBoolean("DISABLE_CAMERA", true));
        open(R.id.btnTimeIn, TimeIn.class);
    }

    @Test
    public void withNoStoredDeviceSettingsOfflineTheKeypadStillLogs() {
        start();
        // Removes the stored settings after login, then cuts the network so Home cannot fetch them
        // again.
        prefs().edit().remove("DEVICE_SETTINGS").commit();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Home is rebuilt so it starts with no stored settings and no connection.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TimeIn timeIn = open(R.id.btnTimeIn, TimeIn.class);
        type(timeIn, "0001");
        timeIn.findViewById(R.id.t9_key_done).performClick();

        assertEquals("Time IN Successful", message(timeIn));
        assertEquals(101, onlyLog().getEmployeeId());
    }

    @Test
    public void doneWithAnEmptyOrUnknownCodeSelectsNobody() {
        start();
        TimeIn timeIn = open(R.id.btnTimeIn, TimeIn.class);
        timeIn.findViewById(R.id.t9_key_done).performClick();
        assertEquals("No Employee Selected", message(timeIn));
        type(timeIn, "9999");
        // An unknown code shows the placeholder name rather than an employee.
        assertEquals("...", text(timeIn, R.id.txStudentName));
        timeIn.findViewById(R.id.t9_key_done).performClick();
        assertEquals("No Employee Selected", message(timeIn));
        assertTrue(logs().isEmpty());
        assertFalse(timeIn.isFinishing());
    }

    @Test
    public void aSecondLogInsideTheLogIntervalMustWait() {
        // The interval is stored as a string preference, in minutes.
        prefs().edit().putString("log_interval", "5").commit();
        start();
        TimeIn timeIn = open(R.id.btnTimeIn, TimeIn.class);
        type(timeIn, "0001");
        timeIn.findViewById(R.id.t9_key_done).performClick();
        timeIn = open(R.id.btnTimeOut, TimeIn.class);
        type(timeIn, "0001");
        timeIn.findViewById(R.id.t9_key_done).performClick();

        // The pattern accepts 4 or 5 so the test does not depend on how the screen rounds the
        // remaining wait.
        assertTrue(message(timeIn), message(timeIn).matches("You need to wait for [45] minutes"));
        assertEquals(1, logs().size());
        // A different employee is not held back by the first employee's interval, so their log is
        // saved.
        type(timeIn, "");
        type(timeIn, "0002");
        timeIn.findViewById(R.id.t9_key_done).performClick();
        assertEquals(2, logs().size());
    }

    @Test
    public void timeOutBeforeTheBreakWindowIsRefused() throws InterruptedException {
        // Adds a break window that begins later today, so a time out now falls before it.
        breakWindowLaterToday();
        start();
        TimeIn timeIn = open(R.id.btnTimeOut, TimeIn.class);
        type(timeIn, "0001");
        timeIn.findViewById(R.id.t9_key_done).performClick();

        assertTrue(message(timeIn), message(timeIn).startsWith("You cannot time out this time, Wait after "));
        assertTrue(logs().isEmpty());
        // The window limits only time out; time in still succeeds.
        timeIn = open(R.id.btnTimeIn, TimeIn.class);
        type(timeIn, "0001");
        timeIn.findViewById(R.id.t9_key_done).performClick();
        assertEquals("Time IN Successful", message(timeIn));
    }

    private void start() {
        loginAndDownload();
        // Registers a back and a front camera so a screen can open either facing.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo camera = new Camera.CameraInfo();
            camera.facing = facing;
            ShadowCamera.addCameraInfo(facing, camera);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains posted main-thread work so Home's buttons and menu are ready.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a Home button and starts the screen it asks for, with its surface, camera and a location fix. */
    private <T extends Activity> T open(int button, Class<T> expected) {
        // Destroys the previous screen so only one is live and later card intents reach the new
        // one.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails the test if the button started a different screen than the one expected.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        screen = controller;
        T activity = controller.get();
        SurfaceView preview = activity.findViewById(R.id.camerePreview);
        if (preview != null) {
            // Reports a 640 by 480 preview surface, as a device would once the preview view is
            // laid out.
            shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
        }
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(14.5995);
        fix.setLongitude(120.9842);
        fix.setTime(System.currentTimeMillis());
        // Feeds a network fix; the wait returns once the screen shows the latitude.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        waitUntil(() -> text(activity, R.id.tvCoordinates).startsWith("Lat : 14.5995"));
        return activity;
    }

    private static void type(Activity activity, String code) {
        // Clears first, so type replaces the code; an empty string only clears it.
        activity.findViewById(R.id.t9_key_clear).performClick();
        for (char digit : code.toCharArray()) {
            // Subtracting '0' turns a digit character into its key index, so "0004" presses 0, 0,
            // 0, 4; any other character falls outside KEYS and throws.
            activity.findViewById(KEYS[digit - '0']).performClick();
        }
    }

    private void nfc() {
        // Declares NFC as a system feature and enables the adapter, so the screens can use card
        // reading.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    /** The tag arrives as the foreground dispatch delivers it: a new intent to the open screen. */
    private void holdCard(byte[] id) {
        // A mock tag carrying only the id, with no technologies or extras.
        Tag tag = Tag.createMockTag(id, new int[0], new android.os.Bundle[0], 0);
        screen.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        // Drains the main looper so the screen finishes handling the tag before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A break window that starts later today, at the top of the next hour (or 23:59 in the last hour). */
    private static void breakWindowLaterToday() throws InterruptedException {
        // At 23:59 no later start exists today, so it sleeps into the next minute; at 23:59:20 it
        // sleeps 61000 - 20000 = 41000 ms, landing at 00:00:01.
        Calendar now = Calendar.getInstance();
        if (now.get(Calendar.HOUR_OF_DAY) == 23 && now.get(Calendar.MINUTE) == 59) {
            Thread.sleep(61000 - now.get(Calendar.SECOND) * 1000L);
            now = Calendar.getInstance();
        }
        // Before 23:00 the window starts at the next full hour, so at 14:37 it is "15:00"; during
        // hour 23 it is "23:59".
        String start = now.get(Calendar.HOUR_OF_DAY) < 23
                ? String.format("%02d:00", now.get(Calendar.HOUR_OF_DAY) + 1) : "23:59";
        // Gson's lenient parser accepts the unquoted keys and single-quoted values; start and end
        // are the same time and the interval is 30.
        JsonElement window = JsonParser.parseString(
                "{time_out_start: '" + start + "', time_out_end: '" + start + "', interval: 30}");
        // The server state is changed while holding the server object's lock.
        synchronized (server) {
            server.state().getAsJsonArray("settings").get(0).getAsJsonObject().getAsJsonObject("device_settings")
                    .getAsJsonArray("break_interval_settings_list").add(window);
        }
    }

    private boolean menuItemVisible(int item) {
        return toolbarMenu().findItem(item).isVisible();
    }

    /** Picks an item of the options menu as it is shown, checked state included. */
    private void menu(int item) {
        toolbarMenu().performIdentifierAction(item, 0);
    }

    private Menu toolbarMenu() {
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    private List<EmployeeLogs> logs() {
        // Ordered by row id, so index 0 is the first log saved.
        return EmployeeLogs.read(app, " ORDER BY employee_logs.id");
    }

    private EmployeeLogs onlyLog() {
        List<EmployeeLogs> logs = logs();
        // Fails unless exactly one log exists.
        assertEquals(1, logs.size());
        return logs.get(0);
    }

    private static String message(FragmentActivity activity) {
        Fragment dialog = fragment(activity, "MESSAGE_DIALOG");
        // Fails with this message when no dialog is present under MESSAGE_DIALOG.
        assertNotNull("no message shown", dialog);
        return text(dialog, R.id.tvDescription);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric's camera answers only the three-callback takePicture, with empty frames; the app
     * calls the four-callback form, which a device answers with a JPEG frame.
     */
    @Implements(Camera.class)
    public static class CameraWithFrames extends ShadowCamera {
        /**
         * The real Camera this shadow stands in for, handed to the callback as a device would.
         */
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            // A blank 640 by 480 bitmap compressed at quality 90, giving a JPEG that BitmapFactory
            // can decode.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, frame);
            // Calls the shutter callback and then the JPEG callback; raw and postview are not
            // called.
            shutter.onShutter();
            jpeg.onPictureTaken(frame.toByteArray(), camera);
        }
    }
}
