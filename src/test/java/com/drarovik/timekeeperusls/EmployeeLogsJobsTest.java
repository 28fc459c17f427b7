/*
 * Drives the employee and log screens through Robolectric the way a user would. It opens the
 * Employees screen from MainActivity's drawer, picks the employee coded 0001, and opens their logs
 * in EmployeeLogsActivity and one log in ViewLogsActivity; it also exports logs to CSV. Each test
 * first logs in and downloads, then creates logs for that employee with a real PNG photo and given
 * coordinates, and checks what each screen shows. The navigation helpers chain: openLogs goes
 * through openEmployees, and openDetail takes the activity openLogs returns. Each next activity is
 * built from the intent the previous screen started. The map is never rendered; readyMap hands the
 * screen a GoogleMap over proxies and returns the calls it received.
 */
package com.drarovik.timekeeperusls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.timekeeperusls.Activities.EmployeeLogsActivity;
import com.drarovik.timekeeperusls.Activities.ViewLogsActivity;
import com.drarovik.timekeeperusls.Fragments.EmployeeFragment;
import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.Models.Employee;
import com.drarovik.timekeeperusls.Models.EmployeeLogs;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The Employees list, an employee's logs, the log detail with its map, and the CSV export. */
public class EmployeeLogsJobsTest extends KioskTestBase {
    /**
     * The employee coded 0001, for whom every log in these tests is created.
     */
    private Employee juan;
    /**
     * Built fresh for each test after login, so each test starts from MainActivity's first screen.
     */
    private MainActivity main;

    @Before
    public void login() {
        loginAndDownload();
        juan = Employee.read(app, " WHERE employee_id = '0001'").get(0);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void employeesAreListedAndTheSearchNarrowsByCodeOrName() {
        // A log with a photo exists before the list opens. The first row's image fills in
        // asynchronously, hence the waitUntil.
        createLog("IN", "14.5", "121.0");
        View list = openEmployees();
        // The download gives five employees, with code 0001 in the first row.
        assertEquals(5, rows(list));
        assertEquals(List.of("0001", juan.getFullName()), row(list, 0));
        ImageView photo = ((RecyclerView) list.findViewById(R.id.rcEmployee)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.logImage);
        waitUntil(() -> photo.getDrawable() != null);

        // The search matches an employee code ("0002") or part of a name regardless of case
        // ("garc" finds 0003); no match empties the list.
        search(list, "0002");
        assertEquals(1, rows(list));
        assertEquals("0002", row(list, 0).get(0));
        search(list, "garc");
        assertEquals(1, rows(list));
        assertEquals("0003", row(list, 0).get(0));
        search(list, "nobody");
        assertEquals(0, rows(list));
    }

    @Test
    public void anEmployeesLogsShowInOrOutWithTheirSyncStateAndFollowTheDateFilter() {
        EmployeeLogs in = createLog("IN", "14.5", "121.0");
        createLog("OUT", "14.5", "121.0");
        // The first IN becomes synced. The second IN stays unsynced and gets a server message
        // attached.
        in.convertSyncStatus(app);
        EmployeeLogs rejected = createLog("IN", "14.5", "121.0");
        rejected.attachMessage(app, "employee_logs", "Rejected by server");
        Activity logs = openLogs();

        ListView list = logs.findViewById(R.id.lv_employeeLogs);
        // The logs screen starts on IN logs, so the OUT log is hidden. The two IN rows come newest
        // first: the rejected log at 0, the synced one at 1.
        assertEquals(2, list.getAdapter().getCount());
        String date = DateToString.displayFormat(new Date());
        // The columns, as logRow reads them, are name, date, "(TYPE) time", sync state and error
        // message; a synced log has an empty message.
        assertEquals(List.of(juan.getFullName(), date, "(IN) " + rejected.getDisplayLogTime(), "NOT SYNCED", "Rejected by server"), logRow(list, 0));
        assertEquals(List.of(juan.getFullName(), date, "(IN) " + in.getDisplayLogTime(), "SYNCED", ""), logRow(list, 1));

        // btnOUT switches the list to OUT logs, and the one OUT log shows with its "(OUT) "
        // prefix.
        logs.findViewById(R.id.btnOUT).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("(OUT) ", logRow(list, 0).get(2).substring(0, 6));

        DialogFragment filter = openFilter(logs);
        Calendar today = Calendar.getInstance();
        // A From date of today still includes today's OUT log, so the list stays visible with one
        // row.
        pick(filter, R.id.etDateFrom, today);
        filter.getView().findViewById(R.id.btnOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void theDateFilterKeepsToOnOrAfterFromAndAnEmptyRangeShowsNoLogs() {
        createLog("IN", "14.5", "121.0");
        Activity logs = openLogs();
        DialogFragment filter = openFilter(logs);
        Calendar later = Calendar.getInstance();
        // Three days ahead, so no log falls in the range.
        later.add(Calendar.DATE, 3);
        pick(filter, R.id.etDateFrom, later);
        EditText to = filter.getView().findViewById(R.id.etDateTo);
        // Picking a From date also sets To to the same date.
        assertEquals(DateToString.formFormat(later.getTime()), to.getText().toString());
        to.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The To picker may not go earlier than From. Both sides are cut to midnight, because the
        // picker's minimum can carry a time of day.
        assertEquals(startOfDay(later), startOfDay(picker.getDatePicker().getMinDate()));
        picker.cancel();

        // Cancel drops the chosen range, and the single log still shows.
        filter.getView().findViewById(R.id.btnCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ListView) logs.findViewById(R.id.lv_employeeLogs)).getAdapter().getCount());

        filter = openFilter(logs);
        pick(filter, R.id.etDateFrom, later);
        filter.getView().findViewById(R.id.btnOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty range shows the no-logs text and hides the list.
        assertEquals(View.VISIBLE, logs.findViewById(R.id.tvnoLogs).getVisibility());
        assertEquals(View.GONE, logs.findViewById(R.id.lv_employeeLogs).getVisibility());
    }

    @Test
    @Config(shadows = OneAddressGeocoder.class)
    public void aLogsDetailShowsEveryFieldAndItsMapMarksTheLog() throws Exception {
        EmployeeLogs log = createLog("IN", "14.5995", "120.9842");
        // Synced and given a reference id, then read again so that the database-set fields, such
        // as the last synced date, can be compared with the screen.
        log.convertSyncStatus(app);
        log.attachSyncReferenceId(app, "REF-77");
        log = EmployeeLogs.read(app, " AND employee_logs.id = " + log.getId()).get(0);
        Activity detail = openDetail(openLogs());

        assertEquals(juan.getFullName(), text(detail, R.id.tvName));
        assertEquals(log.getSyncId(), text(detail, R.id.tvCode));
        assertEquals(DateToString.displayFormat(new Date()), text(detail, R.id.tvDate));
        assertEquals("(IN) " + log.getLogTime(), text(detail, R.id.tvTime));
        // Location is shown as "Location (lat, lon)" with the strings exactly as stored.
        assertEquals("Location (14.5995, 120.9842)", text(detail, R.id.tvLocation));
        assertEquals(log.getLastSyncedDate(), text(detail, R.id.tvDateUploaded));
        assertEquals("REF-77", text(detail, R.id.tvReference));
        assertEquals("Synced", text(detail, R.id.tvStatus));
        assertTrue(((ViewLogsActivity) detail).getSupportFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);

        List<Object[]> mapCalls = readyMap((ViewLogsActivity) detail);
        // The first map call is addMarker, whose one argument is the MarkerOptions; the second is
        // moveCamera.
        MarkerOptions marker = (MarkerOptions) mapCalls.get(0)[1];
        assertEquals(new LatLng(14.5995, 120.9842), marker.getPosition());
        assertEquals("This location", marker.getTitle());
        assertEquals("moveCamera", mapCalls.get(1)[0]);
        // The address line is OneAddressGeocoder's feature, sub-locality, locality, sub-admin area
        // and country joined by ", ".
        assertEquals("Rizal Park, Ermita, Manila, Metro Manila, Philippines", text(detail, R.id.tvAddress));

        // Tapping the photo shows a dialog; tapping the open-in-maps text starts a geo: intent
        // aimed at the Google Maps app.
        detail.findViewById(R.id.logImage).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        detail.findViewById(R.id.tvOpenGoogleMap).performClick();
        Intent maps = shadowOf(detail).getNextStartedActivity();
        assertEquals("geo:14.5995,120.9842", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());
    }

    @Test
    public void aLogWithoutCoordinatesOpensWithoutAMarker() {
        // Coordinates "0" and "0" mean no location. Being an OUT log, it is reached through
        // openLogsOut.
        createLog("OUT", "0", "0");
        ViewLogsActivity detail = (ViewLogsActivity) openDetail(openLogsOut());
        assertEquals("Location (0, 0)", text(detail, R.id.tvLocation));
        assertEquals("UnSynced", text(detail, R.id.tvStatus));
        // With no location, the map gets no marker or camera calls and the address stays empty.
        assertEquals(List.of(), readyMap(detail));
        assertEquals("", text(detail, R.id.tvAddress));
    }

    @Test
    public void exportWritesTheCsvNotifiesWithTheFileAndAudits() throws Exception {
        EmployeeLogs in = createLog("IN", "14.5", "121.0");
        // One synced IN and one unsynced OUT, so the CSV's SYNC column shows True and False.
        in.convertSyncStatus(app);
        EmployeeLogs out = createLog("OUT", "14.5", "121.0");
        // Robolectric's media player needs media info registered for a data source before it can
        // play it. This registers the default notification sound with a 500 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(500, 0));

        // As on a device, the public Download folder lies inside the external storage the FileProvider shares.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The app's export folder under the public Download directory.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DRAROVIKTimekeeper");
        DialogFragment export = openExport();
        ((CheckBox) export.getView().findViewById(R.id.cb_unsync)).setChecked(true);
        exportAndWait(export);
        assertEquals("Success! Export Logs Successful!", message(fragment(main, "MESSAGE_DIALOG")));
        File csv = new File(folder, "Employeelogs.csv");
        String name = juan.getFullName();
        // The header, then one row per log: name, code, type, time, date, and True or False for
        // synced.
        assertEquals(List.of("NAME,EMPLOYEE ID,LOG TYPE,LOG TIME,DATE,SYNC",
                name + ",0001,IN," + in.getLogTime() + "," + in.getDate() + ",True",
                name + ",0001,OUT," + out.getLogTime() + "," + out.getDate() + ",False"), Files.readAllLines(csv.toPath()));

        // The export posts notification id 0 on "channel-01". Its content intent opens the file
        // through the FileProvider URI with the CSV MIME type.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("Export Finished", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("channel-01", notification.getChannelId());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("content://com.drarovik.timekeeperusls.fileProvider/external_files/Download/DRAROVIKTimekeeper/Employeelogs.csv",
                open.getDataString());
        assertEquals(MimeTypeMap.getSingleton().getMimeTypeFromExtension("csv"), open.getType());
        // A successful export writes an audit row under module "EXPORT LOGS".
        AuditLog audit = AuditLog.read(app, "EXPORT LOGS").get(0);
        assertEquals("EXPORT", audit.getAction());
        assertEquals("SUCCESS", audit.getStatus());

        // With the default boxes, only the synced IN is exported. Because Employeelogs.csv already
        // exists, the new file is named Employeelogs(0).csv.
        exportAndWait(openExport());
        assertEquals(List.of("NAME,EMPLOYEE ID,LOG TYPE,LOG TIME,DATE,SYNC",
                name + ",0001,IN," + in.getLogTime() + "," + in.getDate() + ",True"),
                Files.readAllLines(new File(folder, "Employeelogs(0).csv").toPath()));
    }

    @Test
    public void exportRefusesNoTypeAnEmptyRangeAndOneClearedDate() {
        createLog("OUT", "14.5", "121.0");
        DialogFragment export = openExport();
        View view = export.getView();
        CheckBox synced = view.findViewById(R.id.cb_sync);
        CheckBox unsynced = view.findViewById(R.id.cb_unsync);

        // With neither type checked, export only shows a toast.
        synced.setChecked(false);
        view.findViewById(R.id.btn_export).performClick();
        assertEquals(app.getString(R.string.pls_select_type), ShadowToast.getTextOfLatestToast());

        // Only an unsynced OUT log exists, so a synced-only export finds nothing.
        synced.setChecked(true);
        assertEquals("Warning! No synced logs for this date range", exportMessage(export));
        // Checking and unchecking cb_unsync leaves the result as it was.
        unsynced.setChecked(true);
        unsynced.setChecked(false);
        assertEquals("Warning! No synced logs for this date range", exportMessage(export));

        synced.setChecked(false);
        unsynced.setChecked(true);
        // An unsynced-only export over a range of one day last month finds nothing.
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        pick(export, R.id.et_date_from, lastMonth);
        pick(export, R.id.et_date_to, lastMonth);
        assertEquals("Warning! No unsynced logs for this date range", exportMessage(export));

        EditText from = view.findViewById(R.id.et_date_from);
        EditText to = view.findViewById(R.id.et_date_to);
        // Either date left blank is flagged as required, and no export runs.
        to.setText("");
        view.findViewById(R.id.btn_export).performClick();
        assertEquals(app.getString(R.string.error_field_required), to.getError().toString());
        to.setText(DateToString.formFormat(new Date()));
        from.setText("");
        view.findViewById(R.id.btn_export).performClick();
        assertEquals(app.getString(R.string.error_field_required), from.getError().toString());

        // None of these attempts leaves a message dialog, a CSV file or an audit entry.
        assertNull(export.getChildFragmentManager().findFragmentByTag("MESSAGE_DIALOG"));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "DRAROVIKTimekeeper/Employeelogs.csv").exists());
        assertTrue(AuditLog.read(app, "EXPORT LOGS").isEmpty());
    }

    // ---- steps ----

    /** Reverse geocoding as a device with a geocoder answers it. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setFeatureName("Rizal Park");
            address.setSubLocality("Ermita");
            address.setLocality("Manila");
            address.setSubAdminArea("Metro Manila");
            address.setCountryName("Philippines");
            return List.of(address);
        }
    }

    private EmployeeLogs createLog(String type, String latitude, String longitude) {
        try {
            // The log image is a real 4x4 PNG in the app's files directory, so screens that load
            // it get a decodable file. nanoTime keeps each file name, and so each sync id,
            // distinct.
            File photo = new File(app.getFilesDir(), "IMG_" + System.nanoTime() + ".png");
            try (FileOutputStream stream = new FileOutputStream(photo)) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            EmployeeLogs log = new EmployeeLogs();
            log.setEmployeeId(juan.getId());
            log.setLogImg(photo.getPath());
            log.setLogType(type);
            // The sync id is "0000", then the employee id, then "__" and the photo file name.
            log.setSyncId("0000" + juan.getId() + "__" + photo.getName());
            log.setLatitude(latitude);
            log.setLongitude(longitude);
            assertTrue(log.save(app));
            return log;
        } catch (Exception e) {
            // Wraps the file write's checked exceptions so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    private void drawer(int item) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer opens and closes without animation, so no frames need to run. Idling the main
        // looper lets the fragment change from the menu action complete.
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View openEmployees() {
        drawer(R.id.nav_employee);
        // The Employees item shows EmployeeFragment in content_main and sets the title to
        // "Employees".
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(fragment instanceof EmployeeFragment);
        assertEquals("Employees", main.getTitle().toString());
        return fragment.getView();
    }

    private static void search(View list, String text) {
        ((SearchView) list.findViewById(R.id.etSearchView)).setQuery(text, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int rows(View list) {
        return ((RecyclerView) list.findViewById(R.id.rcEmployee)).getAdapter().getItemCount();
    }

    private static List<String> row(View list, int position) {
        RecyclerView recycler = list.findViewById(R.id.rcEmployee);
        // An unlaid-out RecyclerView binds no view holders, so findViewHolderForAdapterPosition
        // would return null. Measuring and laying it out at 480x800 creates holders for the
        // visible rows.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        View item = recycler.findViewHolderForAdapterPosition(position).itemView;
        return List.of(((TextView) item.findViewById(R.id.tvCode)).getText().toString(),
                ((TextView) item.findViewById(R.id.tvName)).getText().toString());
    }

    /** Employees → Juan → his logs. */
    private Activity openLogs() {
        View list = openEmployees();
        search(list, "0001");
        // Lays out the list so that position 0 has a view holder to click.
        row(list, 0);
        RecyclerView recycler = list.findViewById(R.id.rcEmployee);
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EmployeeLogsActivity.class.getName(), next.getComponent().getClassName());
        // The employee's code travels in the "EmployeeLogs" extra, and the logs activity is built
        // from that same intent.
        assertEquals("0001", next.getStringExtra("EmployeeLogs"));
        return Robolectric.buildActivity(EmployeeLogsActivity.class, next).setup().get();
    }

    private Activity openLogsOut() {
        Activity logs = openLogs();
        // Switches the logs screen to OUT logs before it is returned.
        logs.findViewById(R.id.btnOUT).performClick();
        return logs;
    }

    private static List<String> logRow(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row. A null text is read as "".
        View row = list.getAdapter().getView(position, null, list);
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.tvMemberName, R.id.tvDate, R.id.txTime, R.id.txTimeOut, R.id.tvErrorMsg}) {
            CharSequence text = ((TextView) row.findViewById(id)).getText();
            texts.add(text == null ? "" : text.toString());
        }
        return texts;
    }

    private static DialogFragment openFilter(Activity logs) {
        Menu menu = shadowOf(logs).getOptionsMenu();
        // The search item is hidden on the logs screen. The filter dialog is found under the tag
        // "DATE FILTER".
        assertFalse(menu.findItem(R.id.action_search).isVisible());
        menu.performIdentifierAction(R.id.action_filter, 0);
        return (DialogFragment) fragment((EmployeeLogsActivity) logs, "DATE FILTER");
    }

    /** Taps a date field and sets the picker it opens. */
    private static void pick(DialogFragment dialog, int field, Calendar date) {
        dialog.getView().findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as updateDate expects.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        // The positive button applies the date to the field; idling lets its listener run.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long startOfDay(Calendar calendar) {
        return startOfDay(calendar.getTimeInMillis());
    }

    private static long startOfDay(long millis) {
        // Truncates to local midnight: for example, 14:35 on a day becomes 00:00 that day.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(millis);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    private Activity openDetail(Activity logs) {
        ListView list = logs.findViewById(R.id.lv_employeeLogs);
        // Clicks the first row and builds ViewLogsActivity from the intent it started.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent next = shadowOf(logs).getNextStartedActivity();
        assertEquals(ViewLogsActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ViewLogsActivity.class, next).setup().get();
    }

    /**
     * Hands the screen the map the library builds over its delegate: a GoogleMap over a proxy of
     * IGoogleMapDelegate, with the camera factory given a proxy too. Returns the calls the map got.
     */
    private static List<Object[]> readyMap(ViewLogsActivity detail) {
        List<Object[]> calls = new ArrayList<>();
        // The camera factory proxy answers each call with its arguments wrapped in ObjectWrapper,
        // so building a camera update does not fail.
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) Proxy.newProxyInstance(EmployeeLogsJobsTest.class.getClassLoader(),
                new Class<?>[]{ICameraUpdateFactoryDelegate.class}, (proxy, method, args) -> ObjectWrapper.wrap(args)));
        IGoogleMapDelegate delegate = (IGoogleMapDelegate) Proxy.newProxyInstance(EmployeeLogsJobsTest.class.getClassLoader(),
                new Class<?>[]{IGoogleMapDelegate.class}, (proxy, method, args) -> {
                    // Records each map call's method name and first argument. Every call returns
                    // null.
                    calls.add(new Object[]{method.getName(), args == null ? null : args[0]});
                    return null;
                });
        detail.onMapReady(new GoogleMap(delegate));
        return calls;
    }

    private DialogFragment openExport() {
        drawer(R.id.nav_export_csv);
        // The export dialog is shown under the tag "export".
        return (DialogFragment) fragment(main, "export");
    }

    private void exportAndWait(DialogFragment export) {
        export.getView().findViewById(R.id.btn_export).performClick();
        // A successful export dismisses the dialog; waitUntil polls until it has been removed.
        waitUntil(() -> !export.isAdded());
    }

    private static String exportMessage(DialogFragment export) {
        export.getView().findViewById(R.id.btn_export).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The message dialog lives in the export dialog's child fragment manager. It is dismissed
        // after reading, so the next call finds a new one.
        DialogFragment message = (DialogFragment) export.getChildFragmentManager().findFragmentByTag("MESSAGE_DIALOG");
        String text = message(message);
        message.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    private static String message(Fragment dialog) {
        assertNotNull(dialog);
        // Joins the title and description with a space, for example "Success!" and "Export Logs
        // Successful!".
        return ((TextView) dialog.getView().findViewById(R.id.tvMessage)).getText() + " "
                + ((TextView) dialog.getView().findViewById(R.id.tvDescription)).getText();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
