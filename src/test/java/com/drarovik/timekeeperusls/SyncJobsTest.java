/*
 * Tests the app's upload and download screens end to end under Robolectric, against the server
 * object the tests share. Pending records are written straight into the local database through the
 * model classes' own save methods. Screens are then opened the way a user reaches them: Upload All
 * on the home fragment, the drawer's Upload Data dashboard and each Unsynced list, or the Manual
 * Syncing activity. Outcomes are awaited with waitUntil on a status text or message dialog rather
 * than read right after the click. Each test checks what is shown, what the server recorded in its
 * request log and live JSON state, and what is still marked unsynced locally.
 */
package com.drarovik.timekeeperusls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.timekeeperusls.Activities.ManualSyncingActivity;
import com.drarovik.timekeeperusls.Activities.UnsycedOvertimeActivity;
import com.drarovik.timekeeperusls.Activities.UnsyncedCashAdvanceActivity;
import com.drarovik.timekeeperusls.Activities.UnsyncedLeaveActivity;
import com.drarovik.timekeeperusls.Activities.UnsyncedLogsActivity;
import com.drarovik.timekeeperusls.Activities.UnsyncedOfficialBusinessActivity;
import com.drarovik.timekeeperusls.Activities.UnsyncedUndertimeActivity;
import com.drarovik.timekeeperusls.Activities.UnsyncedWorkOnHolidayActivity;
import com.drarovik.timekeeperusls.Activities.UnsyncedWorkOnRestdayActivity;
import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.Models.Application;
import com.drarovik.timekeeperusls.Models.DeductionType;
import com.drarovik.timekeeperusls.Models.DeviceSettings;
import com.drarovik.timekeeperusls.Models.Employee;
import com.drarovik.timekeeperusls.Models.EmployeeDeduction;
import com.drarovik.timekeeperusls.Models.EmployeeLogs;
import com.drarovik.timekeeperusls.Models.Holiday;
import com.drarovik.timekeeperusls.Models.Leave;
import com.drarovik.timekeeperusls.Models.LeaveType;
import com.drarovik.timekeeperusls.Models.OfficialBusiness;
import com.drarovik.timekeeperusls.Models.Overtime;
import com.drarovik.timekeeperusls.Models.Undertime;
import com.drarovik.timekeeperusls.Models.WorkOnHoliday;
import com.drarovik.timekeeperusls.Models.WorkOnRestday;
import com.drarovik.timekeeperusls.Models.Workdays;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.UserPreferences;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** Upload All, the Upload Data dashboard, the eight Unsynced lists and manual syncing. */
public class SyncJobsTest extends KioskTestBase {
    private Employee juan;

    @Before
    public void login() {
        loginAndDownload();
        // Read only after loginAndDownload. get(0) throws if the download left the employee table
        // empty.
        juan = Employee.read(app, null).get(0);
    }

    @Test
    public void uploadAllSendsEveryPendingTypeInOrderAndClearsTheBadge() {
        createOnePendingOfEach();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = main.getSupportFragmentManager().findFragmentById(R.id.content_main).getView();
        // The home badge is expected to read 7 after the eight createOnePendingOfEach records
        // above.
        assertEquals("7", ((TextView) home.findViewById(R.id.tv_unsynced_count)).getText().toString());

        home.findViewById(R.id.btnUploadAll).performClick();
        // The Upload All dialog is found by its tag. Its result is a child fragment tagged
        // MESSAGE_DIALOG, so waiting for that child is how the test knows the run has finished.
        DialogFragment dialog = (DialogFragment) fragment(main, "UploadAllTag");
        waitUntil(() -> dialog.getChildFragmentManager().findFragmentByTag("MESSAGE_DIALOG") != null);
        assertEquals("Success! Successfully uploaded records", message(dialog.getChildFragmentManager().findFragmentByTag("MESSAGE_DIALOG")));
        // Seven status icons are checked and none is for official business, although its save
        // request is still asserted in uploadPaths below.
        for (int row : new int[]{R.id.iv_leave, R.id.iv_overtime, R.id.iv_undertime, R.id.iv_employee_logs, R.id.iv_resday, R.id.iv_holiday, R.id.ivCAshAdvance}) {
            ImageView icon = dialog.getView().findViewById(row);
            assertEquals(R.drawable.ic_success, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        assertEquals("", ((TextView) dialog.getView().findViewById(R.id.tvCashAdvanceError)).getText().toString());
        // uploadPaths keeps only the save/ and sync-logs/ requests, so this fixes both which eight
        // uploads happen and their order: leave, overtime, undertime, logs, rest day, holiday,
        // deductions, official business.
        assertEquals(List.of("leave-application/save/", "overtime-application/save/", "undertime-application/save/", "sync-logs/",
                "workon-restday-application/save/", "workon-holiday-application/save/", "employee_deductions/save/",
                "official-business-application/save/"), uploadPaths());
        assertEquals(0, pendingCount());
        // Logs are not stored as applications, so seven kinds appear here against eight upload
        // paths. The order still follows the upload order, with logs left out.
        assertEquals(List.of("leave", "overtime", "undertime", "restday", "holiday", "cash_advance", "ob"), kindsSentToStandIn());

        dialog.getView().findViewById(R.id.btn_UploadAllClose).performClick();
        // Idling the main looper lets the dialog's close and the home fragment's refresh run
        // before the badge and the date text are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, home.findViewById(R.id.tv_unsynced_count).getVisibility());
        TextView lastUpload = home.findViewById(R.id.tvDateSyncAll);
        assertEquals(View.VISIBLE, lastUpload.getVisibility());
        // The text must end in a three-letter month with a dot, a two-digit day, a four-digit year
        // and a 12-hour time with AM or PM. The actual text is passed as the assertion message, so
        // a failure shows it.
        assertTrue(lastUpload.getText().toString(), lastUpload.getText().toString().matches("Last upload in all records \\w{3}\\. \\d{2}, \\d{4} \\d{2}:\\d{2} [AP]M"));
    }

    @Test
    public void uploadAllOfflineShowsTheNoNetworkDialog() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Going offline only after setup means the activity was built online. The click itself is
        // what must notice there is no active network.
        offline();
        main.findViewById(R.id.btnUploadAll).performClick();
        // With no network, the button opens the settings prompt and never creates the Upload All
        // dialog.
        assertNotNull(fragment(main, "OPEN_SETTINGS_DIALOG"));
        assertNull(fragment(main, "UploadAllTag"));
    }

    @Test
    public void uploadAllThatTheServerRefusesOffersRetryAndIsNotRecordedAsDone() {
        createOvertime();
        // Locked on the server, as its state() documents, because requests may be handled while
        // the test runs. After the change the app's token matches no company, so every
        // authenticated call gets 401 Unauthorized.
        synchronized (server) {
            company().addProperty("token", "changed");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnUploadAll).performClick();
        DialogFragment dialog = (DialogFragment) fragment(main, "UploadAllTag");
        // A refused upload shows Retry and no MESSAGE_DIALOG. The last-upload date stays empty and
        // the overtime stays pending, so a later Upload All would send it again.
        waitUntil(() -> dialog.getView().findViewById(R.id.btn_retry).getVisibility() == View.VISIBLE);
        assertNull(dialog.getChildFragmentManager().findFragmentByTag("MESSAGE_DIALOG"));
        assertEquals("", UserPreferences.getDateSyncAll(app));
        assertEquals(1, pendingCount());
    }

    @Test
    public void uploadAllClosedBeforeItEndsStillRecordsTheUpload() {
        createOnePendingOfEach();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnUploadAll).performClick();
        // Close is clicked straight after the dialog opens, and executePendingTransactions makes
        // the dismissal take effect at once. The date being set and nothing left pending show the
        // upload still ran to its end.
        fragment(main, "UploadAllTag").getView().findViewById(R.id.btn_UploadAllClose).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        waitUntil(() -> !UserPreferences.getDateSyncAll(app).isEmpty());
        assertEquals(0, pendingCount());
    }

    @Test
    public void uploadAllSurvivesTheScreenBeingRecreated() {
        createOnePendingOfEach();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.btnUploadAll).performClick();
        assertNotNull(fragment(controller.get(), "UploadAllTag"));
        // recreate() destroys and rebuilds the activity. The dialog is then looked up again on the
        // new instance, and its final message plus an empty pending count show the upload carried
        // over.
        controller.recreate();
        DialogFragment dialog = (DialogFragment) fragment(controller.get(), "UploadAllTag");
        waitUntil(() -> dialog.getChildFragmentManager().findFragmentByTag("MESSAGE_DIALOG") != null);
        assertEquals(0, pendingCount());
    }

    @Test
    public void uploadDataShowsTheCountOfEachTypeOnItsOwnBadge() {
        createOnePendingOfEach();
        // One of each type plus an extra log and an extra overtime gives 2 on those two badges and
        // 1 on the other six.
        createLog(1);
        createOvertime();
        View dashboard = openUploadData(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("2", badge(dashboard, R.id.tv_logs_unsynced_count));
        assertEquals("2", badge(dashboard, R.id.tv_overtime_unsynced_count));
        for (int id : new int[]{R.id.tv_leave_unsynced_count, R.id.tv_undertime_unsynced_count, R.id.tv_restday_unsynced_count,
                R.id.tv_holiday_unsynced_count, R.id.tv_cash_advance_unsynced_count, R.id.tv_official_business_unsynced_count}) {
            assertEquals("1", badge(dashboard, id));
        }
    }

    @Test
    public void unsyncedLogsDeletesOneAndUploadsTwentyACall() {
        // 22 logs alternate IN and OUT. One is deleted, leaving 21, and after a single sync the
        // server holds 20 while 1 row remains, so one sync sends at most 20 logs.
        for (int i = 0; i < 22; i++) createLog(i);
        Activity list = openList(R.id.btnLogs, UnsyncedLogsActivity.class);
        deleteFirstRow(list, 22, "Logs Deleted");
        syncAndExpect(list, "Success! Successfully uploaded");
        assertEquals(20, server.state().getAsJsonArray("logs").size());
        assertEquals(1, rows(list));
    }

    @Test
    public void unsyncedLeaveDeletesAndUploads() {
        // This test and the five like it run the same scenario through deleteOneAndUploadTheOther.
        // Only the record maker, dashboard button, list screen, deletion message and application
        // kind change.
        deleteOneAndUploadTheOther(this::createLeave, R.id.btnLeave, UnsyncedLeaveActivity.class, "Leave Application Deleted", "leave");
    }

    @Test
    public void unsyncedOvertimeDeletesAndUploads() {
        deleteOneAndUploadTheOther(this::createOvertime, R.id.btnOvertime, UnsycedOvertimeActivity.class, "Overtime Application Deleted", "overtime");
    }

    @Test
    public void unsyncedUndertimeDeletesAndUploads() {
        deleteOneAndUploadTheOther(this::createUndertime, R.id.btnUndertime, UnsyncedUndertimeActivity.class, "Undertime Application Deleted", "undertime");
    }

    @Test
    public void unsyncedRestDayDeletesAndUploads() {
        deleteOneAndUploadTheOther(this::createRestDay, R.id.btnWorkOnRestday, UnsyncedWorkOnRestdayActivity.class,
                "Work on Restday Application Deleted", "restday");
    }

    @Test
    public void unsyncedHolidayDeletesAndUploads() {
        deleteOneAndUploadTheOther(this::createHoliday, R.id.btnWorkOnHoliday, UnsyncedWorkOnHolidayActivity.class,
                "Work on Holiday Application Deleted", "holiday");
    }

    @Test
    public void unsyncedCashAdvanceDeletesAndUploads() {
        deleteOneAndUploadTheOther(this::createCashAdvance, R.id.btnCashAdvance, UnsyncedCashAdvanceActivity.class,
                "Cash Advance Application Deleted!", "cash_advance");
    }

    @Test
    public void anUnsyncedCashAdvanceOfMillionsShowsItsAmountWithTwoDecimals() {
        createCashAdvance();
        // The amount is overwritten in SQL after the normal save, replacing createCashAdvance's
        // 3000 with 12500000. This checks thousands separators and the two decimals.
        withDb(db -> db.getDb().execSQL("UPDATE employeeDeductions SET amount = ?", new Object[]{12500000}));
        RecyclerView rows = openList(R.id.btnCashAdvance, UnsyncedCashAdvanceActivity.class).findViewById(R.id.rc_deduction);
        // Measuring and laying out the RecyclerView gives it a size, so
        // findViewHolderForAdapterPosition has a bound holder for row 0.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        assertEquals("12,500,000.00", ((TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvAmount)).getText().toString());
    }

    @Test
    public void unsyncedOfficialBusinessDeletesAndUploads() {
        deleteOneAndUploadTheOther(this::createOfficialBusiness, R.id.btnOfficialBusiness, UnsyncedOfficialBusinessActivity.class,
                "Official Business Application Deleted", "ob");
    }

    @Test
    public void anUnsyncedOvertimeTheServerRefusesIsReportedAndKept() {
        createOvertime();
        // A second overtime is saved for employee 102. The assert then confirms that index 1 of
        // the server's employees was 102 before removing it, so the server no longer knows that
        // employee.
        Overtime marias = application(new Overtime());
        marias.setEmployeeId(102);
        withDb(db -> assertTrue(marias.save(app, db)));
        synchronized (server) {
            assertEquals(102, server.state().getAsJsonArray("employees").remove(1).getAsJsonObject().get("id").getAsInt());
        }
        Activity list = openList(R.id.btnOvertime, UnsycedOvertimeActivity.class);
        shadowOf(list).clickMenuItem(R.id.action_sync);
        waitUntil(() -> message(fragment((FragmentActivity) list, "MESSAGE_DIALOG")) != null);
        String shown = message(fragment((FragmentActivity) list, "MESSAGE_DIALOG"));
        // The message must start with Failed! and name the employee, and one of the two rows stays
        // in the list.
        assertTrue(shown, shown.startsWith("Failed!") && shown.contains("Unknown employee: 102."));
        assertEquals(1, rows(list));
    }

    @Test
    public void syncWithNothingPendingOrOfflineWarns() {
        Activity list = openList(R.id.btnCashAdvance, UnsyncedCashAdvanceActivity.class);
        // With nothing pending the screen warns no_data_to_upload. After offline() the same menu
        // item warns internet_required. The empty uploadPaths shows neither case sent a request.
        syncAndExpect(list, "Warning! " + app.getString(R.string.no_data_to_upload));
        offline();
        syncAndExpect(list, "Warning! " + app.getString(R.string.internet_required));
        assertEquals(List.of(), uploadPaths());
    }

    /** One screen of each listener shape: OnRequestEnding, RequestListener.onJobDone, RequestListener.onFailed. */
    @Test
    public void aRejectedUploadShowsTheServersMessage() {
        createLeave();
        createUndertime();
        createHoliday();
        synchronized (server) {
            company().addProperty("token", "changed");
        }
        // message() puts one space between title and description. The leave screen's extra space
        // therefore comes from one of its two texts, and the holiday screen's description ends
        // with " error Work on Holiday".
        syncAndExpect(openList(R.id.btnLeave, UnsyncedLeaveActivity.class), "Failed!  Unauthorized\nInvalid or missing authentication token.");
        syncAndExpect(openList(R.id.btnUndertime, UnsyncedUndertimeActivity.class), "Failed! Unauthorized\nInvalid or missing authentication token.");
        syncAndExpect(openList(R.id.btnWorkOnHoliday, UnsyncedWorkOnHolidayActivity.class), "Failed! Unauthorized\nInvalid or missing authentication token. error Work on Holiday");
        // All three refused records stay pending.
        assertEquals(3, pendingCount());
    }

    @Test
    public void manualSyncingDownloadAllFillsEveryTable() {
        // Each of the six reference sets is changed on the server first, so every finished
        // download leaves a visible change in local data.
        changeReferenceDataInStandIn();
        Activity syncing = openManualSyncing();
        syncing.findViewById(R.id.btDownloadAll).performClick();
        // Rows are awaited in DOWNLOADS order. Each row must show download_complete and 100%, and
        // its referenceDataFilled flag must be true.
        for (int i = 0; i < DOWNLOADS.length; i++) {
            awaitRow(syncing, i, app.getString(R.string.download_complete));
            assertEquals("100%", ((TextView) syncing.findViewById(DOWNLOADS[i][2])).getText().toString());
            assertTrue("row " + i, referenceDataFilled().get(i));
        }
    }

    @Test
    public void eachManualDownloadFillsItsOwnTable() {
        changeReferenceDataInStandIn();
        Activity syncing = openManualSyncing();
        for (int i = 0; i < DOWNLOADS.length; i++) {
            // False before the click shows that neither the login download nor the earlier rows of
            // this loop already filled this table.
            assertFalse("row " + i, referenceDataFilled().get(i));
            syncing.findViewById(DOWNLOADS[i][0]).performClick();
            awaitRow(syncing, i, app.getString(R.string.download_complete));
            assertTrue("row " + i, referenceDataFilled().get(i));
        }
    }

    @Test
    public void aFailedDownloadShowsTheServersTextAndRetryAndOfflineWarns() {
        Activity syncing = openManualSyncing();
        // The token changes after the screen has opened, so every download row fails.
        synchronized (server) {
            company().addProperty("token", "changed");
        }
        syncing.findViewById(R.id.btDownloadAll).performClick();
        for (int i = 0; i < DOWNLOADS.length; i++) {
            // Each failed row shows the server's title and message on two lines, in red, and its
            // button turns into Retry.
            awaitRow(syncing, i, "Unauthorized\nInvalid or missing authentication token.");
            assertEquals(Color.RED, ((TextView) syncing.findViewById(DOWNLOADS[i][1])).getCurrentTextColor());
            assertEquals(app.getString(R.string.retry), ((Button) syncing.findViewById(DOWNLOADS[i][0])).getText().toString());
        }
        // The five employees from the login download remain, so a failed download leaves the table
        // as it was.
        assertEquals(5, Employee.read(app, null).size());

        offline();
        syncing.findViewById(R.id.btnEmployee).performClick();
        // Offline, a single download button only shows the internet_required toast.
        assertEquals(app.getString(R.string.internet_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmployeeDownloadWithABadRecordKeepsTheEmployees() {
        Activity syncing = openManualSyncing();
        synchronized (server) {
            // Gson's asList is a live view of the array, so this record, which has no id, is put
            // first in the server's employee list.
            server.state().getAsJsonArray("employees").asList().add(0, JsonParser.parseString(
                    "{company_id: 1, employeeid2: '0006', firstname: 'Lita', middlename: '', lastname: 'Santos'}"));
        }
        syncing.findViewById(R.id.btnEmployee).performClick();
        // The employee row ends on pls_contact_support. The five stored employees are kept rather
        // than replaced by the partial list.
        awaitRow(syncing, 0, app.getString(R.string.pls_contact_support));
        assertEquals(5, Employee.read(app, null).size());
    }

    // ---- steps ----

    /** Each manual download: its button, its status text and its percentage. */
    private static final int[][] DOWNLOADS = {
            {R.id.btnEmployee, R.id.tvEmployeeError, R.id.tvEmployeeProgress},
            {R.id.btnHoliday, R.id.tvHolidayError, R.id.tvHolidayProgress},
            {R.id.btnWorkDay, R.id.tvWorkDayError, R.id.tvWorkDayProgress},
            {R.id.btnLeaveType, R.id.tvLeaveTypeError, R.id.tvLeaveTypeProgress},
            {R.id.btnDeviceSetting, R.id.tvDeviceSettingError, R.id.tvDeviceSettingProgress},
            {R.id.btnDeductionType, R.id.tvDeductionTypeError, R.id.tvDeductionTypeProgress}};

    /** A new employee, holiday, Saturday shift, leave type and deduction type; emergency leave off. */
    private static void changeReferenceDataInStandIn() {
        // Synchronized on the server, as its state() asks, for every change below.
        synchronized (server) {
            JsonObject state = server.state();
            state.getAsJsonArray("employees").add(JsonParser.parseString(
                    "{id: 106, company_id: 1, employeeid2: '0006', firstname: 'Lita', middlename: '', lastname: 'Santos'}"));
            state.getAsJsonArray("holidays").add(JsonParser.parseString(
                    "{id: 4, company_id: 1, name: 'Labor Day', date: '2027-05-01', holiday_type: 'Regular Holiday', is_active: true}"));
            // Schedule keys are weekday indexes from Monday as 0, which is how the server's
            // rest-day check reads them: Saturday's DayOfWeek value 6 minus 1 is 5. Setting "5"
            // true makes Saturday a working day, which referenceDataFilled reads back with
            // isSaturday.
            state.getAsJsonArray("work_schedules").get(0).getAsJsonObject().addProperty("5", true);
            state.getAsJsonArray("leave_types").add(JsonParser.parseString("{id: 4, company_id: 1, name: 'Paternity Leave'}"));
            state.getAsJsonArray("settings").get(0).getAsJsonObject().addProperty("show_emergency_leave", false);
            state.getAsJsonArray("deduction_types").add(JsonParser.parseString("{id: 3, company_id: 1, name: 'Uniform'}"));
        }
    }

    /** Whether each table holds the stand-in's changed data, in the order of DOWNLOADS. */
    private List<Boolean> referenceDataFilled() {
        // Device settings are not a table. The download stores them as JSON in preferences under
        // DEVICE_SETTINGS, so they are read back with Gson. If nothing is stored, Gson gives null
        // and the isEmergencyLeave call below throws.
        DeviceSettings settings = new Gson().fromJson(prefs().getString("DEVICE_SETTINGS", ""), DeviceSettings.class);
        // Each size is the count after changeReferenceDataInStandIn's single addition, so a table
        // still holding only the earlier data gives false. The list order must match the rows of
        // DOWNLOADS.
        return List.of(Employee.read(app, null).size() == 6, Holiday.read(app, null).size() == 4,
                Workdays.get(app, "WHERE employeeId = 101").isSaturday(), LeaveType.read(app, null).size() == 4,
                !settings.isEmergencyLeave(), DeductionType.read(app, null).size() == 3);
    }

    private Activity openManualSyncing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer(main, R.id.nav_syncing);
        // The drawer item only records the intent and Robolectric does not start it, so the intent
        // is checked here and the activity is built from it by hand.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ManualSyncingActivity.class.getName(), next.getComponent().getClassName());
        // The lookup defaults to true, so a missing FROM_LOGIN extra fails this check as well as a
        // true one.
        assertFalse(next.getBooleanExtra("FROM_LOGIN", true));
        Activity syncing = Robolectric.buildActivity(ManualSyncingActivity.class, next).setup().get();
        assertEquals("Manual Syncing", syncing.getTitle().toString());
        return syncing;
    }

    private static void awaitRow(Activity syncing, int row, String text) {
        TextView status = syncing.findViewById(DOWNLOADS[row][1]);
        // Waits for an exact match, so a row showing any other status keeps the wait going.
        waitUntil(() -> text.equals(status.getText().toString()));
    }

    private static void drawer(MainActivity main, int item) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opening and closing without animation keeps the drawer's state settled.
        // performIdentifierAction runs the navigation listener as a tap would.
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        // Idling runs whatever the listener posted, such as a fragment swap or an activity start,
        // before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View openUploadData(MainActivity main) {
        drawer(main, R.id.nav_unsyced_records);
        // The Upload Data dashboard replaces the content_main fragment, and its view holds the
        // buttons and badges.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_main).getView();
    }

    private Activity openList(int button, Class<? extends Activity> type) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openUploadData(main).findViewById(button).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The list activity is built from the recorded intent, so extras put there by the
        // dashboard reach it.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static int rows(Activity list) {
        // A screen with an lvOvertime ListView is counted through that ListView's adapter.
        // Otherwise an rc_deduction RecyclerView is expected, as on the cash advance screen.
        View view = list.findViewById(R.id.lvOvertime);
        return view != null ? ((ListView) view).getAdapter().getCount()
                : ((RecyclerView) list.findViewById(R.id.rc_deduction)).getAdapter().getItemCount();
    }

    /** Taps the first row, chooses Delete in the options and confirms. */
    private void deleteFirstRow(Activity list, int pending, String deleted) {
        assertEquals(pending, rows(list));
        ListView listView = list.findViewById(R.id.lvOvertime);
        if (listView != null) {
            // Clicking row 0 opens the options dialog that the lines below read.
            listView.performItemClick(null, 0, 0);
        } else {
            RecyclerView recycler = list.findViewById(R.id.rc_deduction);
            recycler.measure(0, 0);
            recycler.layout(0, 0, 1000, 1000);
            // The holder has to be laid out first. The click goes to the cv_customer card inside
            // the row, not to the item view itself.
            recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cv_customer).performClick();
        }
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // Delete must be option 1. Tapping it opens a second confirmation dialog, whose positive
        // button completes the deletion.
        assertEquals("Delete", options.getListView().getAdapter().getItem(1).toString());
        options.getListView().performItemClick(null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Read without waiting, so the deletion message and the smaller row count must be in place
        // as soon as the confirm click returns.
        assertEquals("Success! " + deleted, message(fragment((FragmentActivity) list, "MESSAGE_DIALOG")));
        assertEquals(pending - 1, rows(list));
    }

    private void deleteOneAndUploadTheOther(Runnable create, int button, Class<? extends Activity> type, String deleted, String kind) {
        // Two records are made so one can be deleted and the other uploaded. The single kind on
        // the server then shows only the remaining record was sent.
        create.run();
        create.run();
        Activity list = openList(button, type);
        deleteFirstRow(list, 2, deleted);
        syncAndExpect(list, "Success! Successfully uploaded");
        assertEquals(List.of(kind), kindsSentToStandIn());
        assertEquals(0, rows(list));
    }

    private static void syncAndExpect(Activity list, String expected) {
        shadowOf(list).clickMenuItem(R.id.action_sync);
        // Waits for the exact text, so a different message keeps the wait going until waitUntil
        // gives up, rather than failing at once.
        waitUntil(() -> expected.equals(message(fragment((FragmentActivity) list, "MESSAGE_DIALOG"))));
    }

    private static String message(Fragment dialog) {
        // Null while the dialog is missing or has no view yet, so polling callers can compare
        // before it exists.
        if (dialog == null || dialog.getView() == null) return null;
        return ((TextView) dialog.getView().findViewById(R.id.tvMessage)).getText() + " "
                + ((TextView) dialog.getView().findViewById(R.id.tvDescription)).getText();
    }

    private static String badge(View dashboard, int id) {
        TextView badge = dashboard.findViewById(id);
        // An invisible badge returns "hidden", so a hidden badge fails the comparison with a
        // readable value rather than its stale text.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "hidden";
    }

    private void offline() {
        // With no active network info, the app's connectivity check sees the device as offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private static List<String> uploadPaths() {
        // Paths are relative to /api/, as the server records them. Every save/ endpoint plus
        // sync-logs/ counts as an upload; downloads and logins are dropped.
        return server.requests().stream().map(request -> request.get("path").getAsString())
                .filter(path -> path.endsWith("save/") || path.equals("sync-logs/")).collect(Collectors.toList());
    }

    /** Kinds of the applications the app sent, beyond the seed's five. */
    private static List<String> kindsSentToStandIn() {
        List<String> kinds = new ArrayList<>();
        for (JsonElement a : server.state().getAsJsonArray("applications")) {
            // Rows with an id of 100 or more count as sent by the app, which skips the seed's five
            // applications.
            if (a.getAsJsonObject().get("id").getAsInt() >= 100) kinds.add(a.getAsJsonObject().get("kind").getAsString());
        }
        return kinds;
    }

    private int pendingCount() {
        // Sums the unsynced rows of every type. Applications are filtered by isSync and the
        // session's company, logs by is_sync alone, and deductions by is_synced and company, since
        // each table names the flag differently.
        String where = "WHERE isSync = 0 and company_id = " + UserSession.getCompanyId(app);
        return Leave.load(app, where).size() + Overtime.load(app, where).size() + Undertime.load(app, where).size()
                + WorkOnRestday.load(app, where).size() + WorkOnHoliday.load(app, where).size() + OfficialBusiness.load(app, where).size()
                + EmployeeLogs.read(app, " AND is_sync = 0 ").size()
                + EmployeeDeduction.read(app, "WHERE employeeDeductions.is_synced = 0 AND employeeDeductions.company_id = " + UserSession.getCompanyId(app)).size();
    }

    // ---- pending records, made as the forms make them ----

    private void createOnePendingOfEach() {
        // createLog(0) makes one IN log.
        createLeave();
        createOvertime();
        createUndertime();
        createLog(0);
        createRestDay();
        createHoliday();
        createCashAdvance();
        createOfficialBusiness();
    }

    private <T extends Application> T application(T a) {
        // Sets the fields every application shares: 2.5 hours, the same reason, unsynced and
        // pending, requested now. It returns the same object typed as its subclass, so
        // type-specific setters can follow.
        a.setEmployeeId(juan.getId());
        a.setEmployeeName(juan.getFullName());
        a.setDate(new Date());
        a.setHours(2.5);
        a.setReason("Inventory");
        a.setSync(false);
        a.setStatus("pending");
        a.setDateRequestedString(DateToString.dateTimeFormat2(new Date()));
        return a;
    }

    private void withDb(Consumer<DbAdapter> save) {
        // Opens an adapter for a single save and closes it afterwards. Callers assert on the
        // save's result inside the consumer.
        DbAdapter db = new DbAdapter(app);
        db.open();
        save.accept(db);
        db.close();
    }

    private void createOvertime() {
        withDb(db -> assertTrue(application(new Overtime()).save(app, db)));
    }

    private void createUndertime() {
        withDb(db -> assertTrue(application(new Undertime()).save(app, db)));
    }

    private void createRestDay() {
        withDb(db -> assertTrue(application(new WorkOnRestday()).save(app, db)));
    }

    private void createHoliday() {
        withDb(db -> assertTrue(application(new WorkOnHoliday()).save(app, db)));
    }

    private void createLeave() {
        // A whole-day, one-day leave of type 2, saved through save(app) without a caller-supplied
        // adapter.
        Leave leave = application(new Leave());
        leave.setDay("whole");
        leave.setDateFrom(new Date());
        leave.setDateTo(new Date());
        leave.setDaysLeave(1);
        leave.setLeaveTypeId(2);
        leave.setLeaveTypeName("Sick Leave");
        assertTrue(leave.save(app));
    }

    private void createOfficialBusiness() {
        // Official business reuses the leave-style fields, including setDaysLeave, for a whole
        // single day.
        OfficialBusiness ob = application(new OfficialBusiness());
        ob.setDay("whole");
        ob.setDateFrom(new Date());
        ob.setDateTo(new Date());
        ob.setDaysLeave(1);
        assertTrue(ob.save(app));
    }

    private void createCashAdvance() {
        EmployeeDeduction deduction = new EmployeeDeduction();
        // Unsynced with an empty status. 3000 is deducted at 500 per deduction, and the requested
        // date uses the database format while the start and end dates use the display format.
        deduction.setSynced(false);
        deduction.setStatus("");
        deduction.setTerm("monthly");
        deduction.setPaymentTerm("regular");
        deduction.setEmployeeId(juan.getId());
        deduction.setDateRequested(DateToString.dbQuery(new Date()));
        deduction.setDeductionTypeId(1);
        deduction.setRemarks("School fees");
        deduction.setDateStart(DateToString.displayFormat(new Date()));
        deduction.setDateEnd(DateToString.displayFormat(new Date()));
        deduction.setAmount(3000);
        deduction.setAmountPerDeduct(500);
        withDb(db -> assertTrue(deduction.save(app, 0, db)));
    }

    private void createLog(int n) {
        EmployeeLogs log = new EmployeeLogs();
        log.setEmployeeId(juan.getId());
        // Each n gets its own image path.
        log.setLogImg(app.getFilesDir() + "/IMG_" + n + ".png");
        // Even n gives IN and odd n gives OUT, so a run of logs alternates.
        log.setLogType(n % 2 == 0 ? "IN" : "OUT");
        // The sync id is unique per n, for example employee id 7 and n 3 give 00007__3. The server
        // stores each sync_id once, so reusing an n would not add a second server log.
        log.setSyncId("0000" + juan.getId() + "__" + n);
        log.setLongitude("121.0");
        log.setLatitude("14.5");
        assertTrue(log.save(app));
    }
}
