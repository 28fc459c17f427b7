/*
 * Robolectric tests that walk an employee through each application type the way the home screen
 * offers it. The path runs from the Applications button through the type dialog, the employee-code
 * dialog and the list screen to the form, the save, and the result handed back to the list. Each
 * test checks four things: what the MESSAGE_DIALOG fragment shows, what server.state() holds under
 * applications, which local rows stay unsynced, and what the list rows display. main and network
 * are shared between the steps; offline() has to run before online(), because online restores the
 * NetworkInfo that offline saved. Requests finish off the main thread, so the helpers idle the
 * main looper and poll with waitUntil and settle instead of asserting at once.
 */
package com.drarovik.timekeeperusls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.timekeeperusls.Activities.CameraActivity;
import com.drarovik.timekeeperusls.Activities.CashAdvanceCreateActivity;
import com.drarovik.timekeeperusls.Activities.CashAdvanceListActivity;
import com.drarovik.timekeeperusls.Activities.CreateHolidayActivity;
import com.drarovik.timekeeperusls.Activities.CreateLeaveActivity;
import com.drarovik.timekeeperusls.Activities.CreateOfficialBusinessActivity;
import com.drarovik.timekeeperusls.Activities.CreateOvertimeActivity;
import com.drarovik.timekeeperusls.Activities.CreateRestDayActivity;
import com.drarovik.timekeeperusls.Activities.CreateUndertimeActivity;
import com.drarovik.timekeeperusls.Activities.LeaveApplicationsActivity;
import com.drarovik.timekeeperusls.Activities.OfficialBusinessApplicationsActivity;
import com.drarovik.timekeeperusls.Activities.OvertimeApplicationsActivity;
import com.drarovik.timekeeperusls.Activities.SubstituteListActivity;
import com.drarovik.timekeeperusls.Activities.UndertimeApplicationsActivity;
import com.drarovik.timekeeperusls.Activities.WorkOnHolidayApplicationsActivity;
import com.drarovik.timekeeperusls.Activities.WorkOnRestdayApplicationsActivity;
import com.drarovik.timekeeperusls.Models.Leave;
import com.drarovik.timekeeperusls.Models.Undertime;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/** Employee applications, from Home › Applications to the synced list. */
public class ApplicationJobsTest extends KioskTestBase {
    /**
     * The home screen, built fresh for each test after the login and download in start.
     */
    private MainActivity main;
    /**
     * The active NetworkInfo saved by offline(); it is null until then, so online() without an
     * earlier offline() leaves no active network.
     */
    private NetworkInfo network;

    @Before
    public void start() {
        // Runs before MainActivity is built, so the home screen is created after that download.
        loginAndDownload();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void applicationsListsOnlyEnabledTypesAndChecksTheEmployeeCode() {
        // Server state is changed under the server's lock, as everywhere in this class where
        // state() is edited. Here overtime and substitute are switched off in the applications
        // menu of the first settings entry.
        synchronized (server) {
            JsonObject menu = server.state().getAsJsonArray("settings").get(0).getAsJsonObject().getAsJsonObject("device_settings")
                    .getAsJsonObject("visible_menu_items").getAsJsonObject("applications");
            menu.addProperty("overtime", false);
            menu.addProperty("substitute", false);
        }
        TransactionSyncer syncer = new TransactionSyncer(app);
        syncer.setOnRequestListener(new Calls());
        // Downloads the edited settings, so the app knows about the two hidden types before the
        // dialog opens.
        syncer.downloadDeviceSetting();
        main.findViewById(R.id.btnApplications).performClick();
        // Overtime and Substitute, the two types switched off, are exactly the ones missing, and
        // the others keep their order.
        assertEquals(List.of("Leave", "Undertime", "Work on Restday", "Work on Holiday", "Official Business", "Cash Advance"), typesOffered());

        // An empty code is refused first and code 0099 is refused as unknown; neither starts a
        // list screen.
        DialogFragment input = chooseType("Undertime");
        input.getView().findViewById(R.id.btnOk).performClick();
        assertEquals("Failed! Employee Code is required", childMessage(input));
        ((EditText) input.getView().findViewById(R.id.etEmployeeId)).setText("0099");
        input.getView().findViewById(R.id.btnOk).performClick();
        assertEquals("Failed! Invalid employee code", childMessage(input));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void leaveGoesStraightToTheServerAndIsListed() {
        // Leave is sent to the server during the save, which the check for unsynced rows below
        // confirms.
        AppCompatActivity list = openList("Leave", "0001", LeaveApplicationsActivity.class);
        Activity form = openForm(list, CreateLeaveActivity.class);
        assertEquals("Leave Form", form.getTitle().toString());
        settle();
        // Months are zero-based, so 0 is January; January 4 to January 5, 2027 counts as 2.0 days.
        pickDate(form, R.id.etDateFrom, 2027, 0, 4);
        settle();
        pickDate(form, R.id.etDateTo, 2027, 0, 5);
        settle();
        assertEquals("No. of days leave: 2.0", text(form, R.id.tvNoOfDays));
        // Spinner position 1 reaches the server as leave_type2 = 2.
        select(form, R.id.spLeaveType, 1);
        type(form, R.id.etReason, "Flu");
        saveAndReturn(list, form, R.id.btnSaveLeave, "Success! " + app.getString(R.string.successfully_created));
        JsonObject sent = lastSaved("leave");
        assertEquals("2027-01-04", sent.get("date_from").getAsString());
        assertEquals(2, sent.get("leave_type2").getAsInt());
        // After a successful leave save, no leave waits unsynced in the local table.
        assertEquals(0, Leave.load(app, "WHERE isSync = 0").size());
        assertTrue(listed(list).toString(), listed(list).contains("Jan. 04, 2027 - Jan. 05, 2027"));

        // A half-day leave from 1 PM to 5 PM reaches the server in 24-hour time.
        form = openForm(list, CreateLeaveActivity.class);
        settle();
        ((RadioButton) form.findViewById(R.id.rbHalfDay)).setChecked(true);
        settle();
        pickDate(form, R.id.etHalfDayDate, 2027, 0, 7);
        settle();
        pickTime(form, R.id.etTimeFrom, 13);
        pickTime(form, R.id.etTimeTo, 17);
        select(form, R.id.spLeaveType, 1);
        type(form, R.id.etReason, "Checkup");
        saveAndReturn(list, form, R.id.btnSaveLeave, "Success! " + app.getString(R.string.successfully_created));
        sent = lastSaved("leave");
        // Only the hour and minute are compared; the seconds part is left open.
        assertTrue(sent.toString(), sent.get("time_from").getAsString().startsWith("13:00:"));
        assertTrue(sent.toString(), sent.get("time_to").getAsString().startsWith("17:00:"));
    }

    @Test
    public void leaveFormRefusesAnEmptyReasonARestDayOrTooLittleBalance() {
        // Uses employee 0004; the refusals below depend on that employee's rest days and leave
        // balance in the server data.
        Activity form = openForm(openList("Leave", "0004", LeaveApplicationsActivity.class), CreateLeaveActivity.class);
        settle();
        // With nothing filled in, the reason is the first check that fails.
        form.findViewById(R.id.btnSaveLeave).performClick();
        assertEquals("Failed! Please enter reason", message(fragment((FragmentActivity) form, "MESSAGE_DIALOG")));
        // 2027-01-02 is expected to fall on a rest day for this employee.
        pickDate(form, R.id.etDateFrom, 2027, 0, 2);
        settle();
        type(form, R.id.etReason, "Trip");
        form.findViewById(R.id.btnSaveLeave).performClick();
        assertEquals("Failed! " + app.getString(R.string.this_leave_fall_restday), message(fragment((FragmentActivity) form, "MESSAGE_DIALOG")));
        pickDate(form, R.id.etDateFrom, 2027, 0, 4);
        settle();
        pickDate(form, R.id.etDateTo, 2027, 0, 4);
        // Waits for the count to change to 1.0, so the balance check sees a one-day leave.
        waitUntil(() -> text(form, R.id.tvNoOfDays).equals("No. of days leave: 1.0"));
        // With position 0 selected, the expected refusal names Vacation Leave.
        select(form, R.id.spLeaveType, 0);
        form.findViewById(R.id.btnSaveLeave).performClick();
        // The balance is checked after the logs check the save sends first.
        waitUntil(() -> "Failed! Not Enough Vacation Leave Leave Balance".equals(message(fragment((FragmentActivity) form, "MESSAGE_DIALOG"))));
        // The refusal comes before any save request reaches the server.
        assertEquals(0, server.requestCount("leave-application/save/"));
    }

    @Test
    public void overtimeIsSavedThenUploadedAndListed() {
        AppCompatActivity list = openList("Overtime", "0001", OvertimeApplicationsActivity.class);
        assertEquals("Overtime Applications", list.getSupportActionBar().getTitle().toString());
        // The subtitle is the name of the employee behind code 0001.
        assertEquals("Juan S. Dela Cruz", list.getSupportActionBar().getSubtitle().toString());
        // Month 11 is December; 2 hours 30 minutes is sent as 2 + 30/60 = 2.5.
        Activity form = hoursForm(list, CreateOvertimeActivity.class, 2026, 11, 21, "2", "30", "Inventory");
        type(form, R.id.etRemarks, "Warehouse");
        saveAndReturn(list, form, R.id.btnSaveOvertime, "Success! Overtime Application Created!");
        JsonObject sent = lastSaved("overtime");
        assertEquals("2026-12-21", sent.get("date").getAsString());
        assertEquals(2.5, sent.get("hours").getAsDouble(), 0.001);
        assertTrue(listed(list).toString(), listed(list).contains("December 21, 2026"));
    }

    @Test
    public void hoursFormsRefuseMissingValuesBadMinutesAndADateAskedTwice() {
        // Each refusal is for the first missing or bad field, so each input clears one check and
        // exposes the next: hours, minutes, a minute value of 60, reason, remarks.
        AppCompatActivity list = openList("Overtime", "0001", OvertimeApplicationsActivity.class);
        Activity form = openForm(list, CreateOvertimeActivity.class);
        pickDate(form, R.id.etDate, 2026, 11, 22);
        expectRefusal(form, R.id.btnSaveOvertime, "Please enter hours");
        type(form, R.id.etHours, "1");
        expectRefusal(form, R.id.btnSaveOvertime, "Please enter minutes");
        // 60 is refused here, while 0, 15 and 30 pass elsewhere in these tests.
        type(form, R.id.etMinutes, "60");
        expectRefusal(form, R.id.btnSaveOvertime, app.getString(R.string.invalid_min));
        type(form, R.id.etMinutes, "0");
        expectRefusal(form, R.id.btnSaveOvertime, "Please enter reason");
        type(form, R.id.etReason, "Audit");
        expectRefusal(form, R.id.btnSaveOvertime, "Please enter remarks");
        type(form, R.id.etRemarks, "Year end");
        saveAndReturn(list, form, R.id.btnSaveOvertime, "Success! Overtime Application Created!");

        // A second overtime for the same date, 2026-12-22, is refused as already requested,
        // although every field is valid.
        form = hoursForm(list, CreateOvertimeActivity.class, 2026, 11, 22, "1", "0", "Again");
        type(form, R.id.etRemarks, "Year end");
        expectRefusal(form, R.id.btnSaveOvertime, app.getString(R.string.already_requested_message));
    }

    @Test
    public void undertimeIsSavedThenUploadedAndListed() {
        AppCompatActivity list = openList("Undertime", "0001", UndertimeApplicationsActivity.class);
        // 1 hour 15 minutes is 1 + 15/60 = 1.25 hours.
        Activity form = hoursForm(list, CreateUndertimeActivity.class, 2026, 11, 23, "1", "15", "Dentist");
        saveAndReturn(list, form, R.id.btnSaveUndertime, "Success! Undertime Application Created!");
        assertEquals(1.25, lastSaved("undertime").get("hours").getAsDouble(), 0.001);
        assertTrue(listed(list).toString(), listed(list).contains("December 23, 2026"));
    }

    @Test
    public void undertimeWithMinutesIsSavedUnderACommaDecimalLocale() {
        Locale before = Locale.getDefault();
        // The German locale uses a comma as its decimal mark, so 1.25 could turn into 1,25. Both
        // the stored row and the sent JSON must still hold 1.25. The default locale is JVM-wide,
        // hence the restore in finally.
        Locale.setDefault(Locale.GERMANY);
        try {
            AppCompatActivity list = openList("Undertime", "0001", UndertimeApplicationsActivity.class);
            Activity form = hoursForm(list, CreateUndertimeActivity.class, 2026, 11, 23, "1", "15", "Dentist");
            saveAndReturn(list, form, R.id.btnSaveUndertime, "Success! Undertime Application Created!");
            assertEquals(1.25, Undertime.load(app, null).get(0).getHours(), 0.001);
            assertEquals(1.25, lastSaved("undertime").get("hours").getAsDouble(), 0.001);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void undertimeRefusedByTheServerShowsTheFailureAndStaysUnsynced() {
        AppCompatActivity list = openList("Undertime", "0001", UndertimeApplicationsActivity.class);
        // With employee 101 gone, the server rejects the upload, and the app shows the server's
        // reason after its own Saving Failed line.
        synchronized (server) {
            server.state().getAsJsonArray("employees").remove(0); // employee 101, code 0001
        }
        Activity form = hoursForm(list, CreateUndertimeActivity.class, 2026, 11, 23, "1", "15", "Dentist");
        // These are saveAndReturn's steps written out, because here the message is awaited
        // whatever its text and compared only after settle.
        form.findViewById(R.id.btnSaveUndertime).performClick();
        waitUntil(form::isFinishing);
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, shadowOf(form).getResultCode(),
                shadowOf(form).getResultIntent());
        waitUntil(() -> message(fragment(list, "MESSAGE_DIALOG")) != null);
        settle();
        assertEquals("Failed! Saving Failed\nUnknown employee: 101.", message(fragment(list, "MESSAGE_DIALOG")));
        // The refused undertime stays in the local table with isSync = 0, ready for another
        // upload.
        assertEquals(1, Undertime.load(app, "WHERE isSync = 0").size());
    }

    @Test
    public void workOnRestDayIsSavedThenUploadedAndListed() {
        AppCompatActivity list = openList("Work on Restday", "0001", WorkOnRestdayApplicationsActivity.class);
        Activity form = hoursForm(list, CreateRestDayActivity.class, 2026, 11, 16, "8", "0", "Stock take");
        // 2026-12-16 is refused as not a rest day; only the date is then changed, to 2026-12-19,
        // with the other fields kept.
        expectRefusal(form, R.id.btnSaveWorkOnRestday, "2026-12-16 is not a Rest Day!");
        pickDate(form, R.id.etDate, 2026, 11, 19);
        saveAndReturn(list, form, R.id.btnSaveWorkOnRestday, "Success! Work on Restday Application Created!");
        assertEquals("2026-12-19", lastSaved("restday").get("date").getAsString());
        assertTrue(listed(list).toString(), listed(list).contains("December 19, 2026"));
    }

    @Test
    public void workOnHolidayIsSavedThenUploadedAndListedOnlyForAHoliday() {
        AppCompatActivity list = openList("Work on Holiday", "0001", WorkOnHolidayApplicationsActivity.class);
        Activity form = hoursForm(list, CreateHolidayActivity.class, 2026, 11, 24, "4", "0", "Delivery");
        // With 0 minutes the holiday check refuses 2026-12-24. With 75 minutes on the same date
        // the minutes message is shown instead, so minutes are checked before the holiday.
        expectRefusal(form, R.id.btnSaveWorkOnHoliday, app.getString(R.string.this_date_is_not_holiday));
        type(form, R.id.etMinutes, "75");
        expectRefusal(form, R.id.btnSaveWorkOnHoliday, "Invalid minutes");
        type(form, R.id.etMinutes, "0");
        // 2027-12-25 is accepted as a holiday in the server data.
        pickDate(form, R.id.etDate, 2027, 11, 25);
        saveAndReturn(list, form, R.id.btnSaveWorkOnHoliday, "Success! Work on Holiday Application Created!");
        assertEquals("2027-12-25", lastSaved("holiday").get("date").getAsString());
        assertTrue(listed(list).toString(), listed(list).contains("December 25, 2027"));
    }

    @Test
    public void officialBusinessGoesStraightToTheServerAndIsListed() {
        AppCompatActivity list = openList("Official Business", "0001", OfficialBusinessApplicationsActivity.class);
        Activity form = openForm(list, CreateOfficialBusinessActivity.class);
        assertEquals("Official Business Form", form.getTitle().toString());
        settle();
        pickDate(form, R.id.etDateFrom, 2027, 0, 6);
        settle();
        type(form, R.id.etReason, "Client visit");
        saveAndReturn(list, form, R.id.btnSaveLeave, "Success! " + app.getString(R.string.successfully_created));
        JsonObject sent = lastSaved("ob");
        assertEquals("2027-01-06", sent.get("date_from").getAsString());
        // With the default whole-day choice, ob_type is sent as whole.
        assertEquals("whole", sent.get("ob_type").getAsString());
        assertTrue(listed(list).toString(), listed(list).contains("Jan. 06, 2027"));
    }

    @Test
    public void officialBusinessOverlappingAnotherStillPicksDatesAndIsNotSavedOnARefusedOne() {
        AppCompatActivity list = openList("Official Business", "0001", OfficialBusinessApplicationsActivity.class);
        synchronized (server) {
            // Adds two pending official business entries for employee 101: id 60 for today and id
            // 61 for 2027-01-07. They are written in Gson's lenient syntax, with unquoted names
            // and single quotes.
            String[] dates = {LocalDate.now().toString(), "2027-01-07"};
            for (int i = 0; i < dates.length; i++) {
                server.state().getAsJsonArray("applications").add(JsonParser.parseString("{id: " + (60 + i) + ", company_id: 1, kind: 'ob', "
                        + "employee: 101, status: 'pending', date_from: '" + dates[i] + "', date_to: '" + dates[i] + "'}"));
            }
        }
        Activity form = openForm(list, CreateOfficialBusinessActivity.class);
        settle();
        pickDate(form, R.id.etDateFrom, 2027, 0, 6);
        settle();
        // 2027-01-07 is the date of entry 61; the date can still be picked, and the save is
        // refused afterwards.
        pickDate(form, R.id.etDateFrom, 2027, 0, 7);
        settle();
        type(form, R.id.etReason, "Client visit");
        // The refusal expected for the overlap is the this_official_business_fall_restday text.
        expectRefusal(form, R.id.btnSaveLeave, app.getString(R.string.this_official_business_fall_restday));
        // No save request reaches the server for the refused entry.
        assertEquals(0, server.requestCount("official-business-application/save/"));
    }

    @Test
    public void officialBusinessShowsAPhotoTakenForIt() throws Exception {
        CreateOfficialBusinessActivity form = openForm(openList("Official Business", "0001", OfficialBusinessApplicationsActivity.class),
                CreateOfficialBusinessActivity.class);
        Bundle camera = new Bundle();
        camera.putString("FILE_TYPE", "CAMERA");
        // onFilterDone is called directly with FILE_TYPE CAMERA and must start an activity for
        // result; the reply carries the photo path under result.
        form.onFilterDone(camera);
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("result", new ArrayList<>(List.of(file("visit.jpg", 1000)))));
        // One attachment row appears for the one path returned.
        assertEquals(1, ((RecyclerView) form.findViewById(R.id.rvAttachment)).getAdapter().getItemCount());
    }

    @Test
    public void officialBusinessRefusesARestDayAShortRangeAndOffline() {
        AppCompatActivity list = openList("Official Business", "0001", OfficialBusinessApplicationsActivity.class);
        Activity form = openForm(list, CreateOfficialBusinessActivity.class);
        settle();
        type(form, R.id.etReason, "Client visit");
        // 2027-01-03 is expected to be a rest day for employee 0001.
        pickDate(form, R.id.etDateFrom, 2027, 0, 3);
        settle();
        expectRefusal(form, R.id.btnSaveLeave, app.getString(R.string.this_official_business_fall_restday));
        ((RadioButton) form.findViewById(R.id.rbHalfDay)).setChecked(true);
        settle();
        pickDate(form, R.id.etHalfDayDate, 2027, 0, 6);
        settle();
        // A half day that has a date but no chosen times is refused for its time range.
        expectRefusal(form, R.id.btnSaveLeave, "Please input correct time range.");
        assertEquals(0, server.requestCount("official-business-application/save/"));
        // While offline, the list does not open a form and shows a warning instead.
        offline();
        list.findViewById(R.id.fab).performClick();
        assertEquals("Warning! " + app.getString(R.string.internet_required), message(fragment(list, "MESSAGE_DIALOG")));
    }

    @Test
    public void substituteIsSentWithTheDaysScheduleAndListed() {
        AppCompatActivity list = openList("Substitute", "0001", SubstituteListActivity.class);
        list.findViewById(R.id.fab).performClick();
        // The substitute form is a dialog fragment on the list, tagged Create/Edit Substitute, not
        // a separate activity.
        DialogFragment form = (DialogFragment) fragment(list, "Create/Edit Substitute");
        // No input is given until the confirm button has become visible.
        waitUntil(() -> form.getView().findViewById(R.id.btnConfirm).getVisibility() == View.VISIBLE);
        View view = form.getView();
        pickDate(view, R.id.etDate, 2027, 0, 4);
        // Picking 2027-01-04 fills the schedule spinner, which is expected to hold two entries;
        // position 1 is chosen further down.
        waitUntil(() -> ((Spinner) view.findViewById(R.id.spSchedule)).getCount() == 2);
        view.findViewById(R.id.btnConfirm).performClick();
        // Each confirm shows the first missing item: the reason, then the employee to substitute,
        // then the schedule.
        assertEquals("Failed! Please enter reason", childMessage(form));
        ((EditText) view.findViewById(R.id.etReason)).setText("Seminar");
        view.findViewById(R.id.btnConfirm).performClick();
        assertEquals("Failed! " + app.getString(R.string.please_select_emp_to), childMessage(form));
        ((Spinner) view.findViewById(R.id.spEmployeeTo)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        view.findViewById(R.id.btnConfirm).performClick();
        assertEquals("Failed! " + app.getString(R.string.pls_provide_sched), childMessage(form));
        ((Spinner) view.findViewById(R.id.spSchedule)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        view.findViewById(R.id.btnConfirm).performClick();
        waitUntil(() -> ("Success! " + app.getString(R.string.successfully_created)).equals(childMessage(form)));
        JsonObject sent = lastSaved("substitute");
        // Position 1 of spEmployeeTo is sent as employee 102, and position 1 of spSchedule as
        // schedule 1.
        assertEquals(102, sent.get("employee_to").getAsInt());
        assertEquals(1, sent.get("schedule").getAsInt());
        // Cancelling the dialog makes the list reload, after which it holds the one substitute.
        form.getDialog().cancel();
        waitUntil(() -> ((RecyclerView) list.findViewById(R.id.rcSubstitute)).getAdapter().getItemCount() == 1);
        assertTrue(listed(list).toString(), listed(list).contains("Seminar"));
    }

    @Test
    public void cashAdvanceEndDateFollowsTheAmountsAndIsUploadedAndListed() {
        AppCompatActivity list = openList("Cash Advance", "0001", CashAdvanceListActivity.class);
        Activity form = openForm(list, CashAdvanceCreateActivity.class);
        assertEquals("Cash Advance Form", form.getTitle().toString());
        select(form, R.id.spDeductionType, 1);
        form.findViewById(R.id.etAmount).requestFocus();
        type(form, R.id.etAmount, "3000");
        type(form, R.id.etAmountPerDeduct, "1000");
        select(form, R.id.spSchedule, 3);
        pickDate(form, R.id.etStartDate, 2027, 0, 10);
        // The amount field shows 3000 with a grouping comma.
        assertEquals("3,000", text(form, R.id.etAmount));
        // 3000 at 1000 per deduction is three deductions. With schedule position 3, sent as
        // monthly, they fall on January 10, February 10 and March 10, 2027, so the end shown is
        // March 10 (GregorianCalendar month 2).
        assertEquals(DateToString.displayFormat(new GregorianCalendar(2027, 2, 10).getTime()), text(form, R.id.etEndDate));
        type(form, R.id.etReason, "Tuition");
        form.findViewById(R.id.btnConfirm).performClick();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure about your form ?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // save is 0 because the confirm dialog's positive button has already started the save.
        saveAndReturn(list, form, 0, "Success! Cash Advance Application Saved!");
        JsonObject sent = lastSaved("cash_advance");
        assertEquals(3000, sent.get("amount").getAsDouble(), 0.001);
        assertEquals("monthly", sent.get("term").getAsString());
        assertEquals("2027-03-10", sent.get("dateend").getAsString());
        // The list shows the amount with two decimals and a grouping comma.
        assertTrue(listed(list).toString(), listed(list).contains("3,000.00"));
    }

    @Test
    public void cashAdvanceBelowOneDeductionEndsWeeklyOnTheStartDate() {
        Activity form = openForm(openList("Cash Advance", "0001", CashAdvanceListActivity.class), CashAdvanceCreateActivity.class);
        select(form, R.id.spDeductionType, 1);
        form.findViewById(R.id.etAmount).requestFocus();
        type(form, R.id.etAmount, "500");
        type(form, R.id.etAmountPerDeduct, "1000");
        select(form, R.id.spSchedule, 1);
        pickDate(form, R.id.etStartDate, 2027, 0, 10);
        // 500 at 1000 per deduction is less than one deduction, so the end date equals the start
        // date, January 10, 2027.
        assertEquals(DateToString.displayFormat(new GregorianCalendar(2027, 0, 10).getTime()), text(form, R.id.etEndDate));
    }

    @Test
    public void cashAdvanceRefusesMissingFieldsAndAmountsOfZero() {
        Activity form = openForm(openList("Cash Advance", "0001", CashAdvanceListActivity.class), CashAdvanceCreateActivity.class);
        // The checks run in a fixed order: deduction type, schedule, amount, amount per deduction,
        // reason, and then the values themselves. An amount of 0 passes the presence check and is
        // refused only once the reason is given.
        expectRefusal(form, R.id.btnConfirm, "Please enter deduction type");
        select(form, R.id.spDeductionType, 1);
        expectRefusal(form, R.id.btnConfirm, "Please enter schedule");
        form.findViewById(R.id.etAmount).requestFocus();
        select(form, R.id.spSchedule, 1);
        expectRefusal(form, R.id.btnConfirm, "Please enter amount");
        type(form, R.id.etAmount, "0");
        expectRefusal(form, R.id.btnConfirm, "Please enter amount per deduction");
        type(form, R.id.etAmountPerDeduct, "100");
        expectRefusal(form, R.id.btnConfirm, "Please enter reason");
        type(form, R.id.etReason, "Tuition");
        expectRefusal(form, R.id.btnConfirm, "Input valid amount.");
        type(form, R.id.etAmount, "500");
        // With a valid amount of 500, a per-deduction amount of 0 is refused.
        type(form, R.id.etAmountPerDeduct, "0");
        expectRefusal(form, R.id.btnConfirm, "Input valid amount per deduction.");
    }

    @Test
    public void attachmentsFromCameraAndStorageGoBase64WithTheApplication() throws Exception {
        AppCompatActivity list = openList("Overtime", "0001", OvertimeApplicationsActivity.class);
        Activity form = hoursForm(list, CreateOvertimeActivity.class, 2026, 11, 28, "1", "0", "Repairs");
        type(form, R.id.etRemarks, "Roof");
        attachFromCamera(form, file("photo.jpg", 300000));
        attachFromStorage(form, file("memo.pdf", 200000));
        // 300,000 + 200,000 = 500,000 bytes are accepted; this 1,000,000-byte photo would make
        // 1,500,000, so it is refused with a warning and two attachments remain.
        attachFromCamera(form, file("huge.jpg", 1000000));
        assertEquals("Warning! Attachment limit reached \n You can't attach file over 1 MB", message(fragment((FragmentActivity) form, "MESSAGE_DIALOG")));
        assertEquals(2, ((RecyclerView) form.findViewById(R.id.rvAttachment)).getAdapter().getItemCount());
        saveAndReturn(list, form, R.id.btnSaveOvertime, "Success! Overtime Application Created!");
        // Attachments go inside the overtime JSON in the order they were attached, each with its
        // name and its size in bytes.
        JsonArray sent = lastSaved("overtime").getAsJsonArray("attachments");
        assertEquals("photo.jpg", sent.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(300000, sent.get(0).getAsJsonObject().get("size").getAsInt());
        assertEquals(200000, sent.get(1).getAsJsonObject().get("size").getAsInt());
    }

    @Test
    public void attachmentsOfOneMegabyteInTotalStopTheSave() throws Exception {
        AppCompatActivity list = openList("Undertime", "0001", UndertimeApplicationsActivity.class);
        Activity form = hoursForm(list, CreateUndertimeActivity.class, 2026, 11, 29, "1", "0", "Clinic");
        // 600,000 + 400,000 = 1,000,000 bytes in total; the save must be refused, the form must
        // stay open, and nothing is stored locally.
        attachFromCamera(form, file("a.jpg", 600000));
        attachFromCamera(form, file("b.jpg", 400000));
        expectRefusal(form, R.id.btnSaveUndertime, "Attachment limit reached \n You can't attach file over 1 MB");
        assertFalse(form.isFinishing());
        assertEquals(0, Undertime.load(app, "WHERE isSync = 0").size());
    }

    @Test
    public void rowOptionsViewASyncedRowReadOnlyAndDeleteAPendingOne() {
        AppCompatActivity list = openList("Work on Restday", "0001", WorkOnRestdayApplicationsActivity.class);
        Activity form = hoursForm(list, CreateRestDayActivity.class, 2026, 11, 26, "3", "0", "Inventory");
        saveAndReturn(list, form, R.id.btnSaveWorkOnRestday, "Success! Work on Restday Application Created!");
        // Saved while online, the row is synced and offers only View and Cancel.
        assertEquals(List.of("View", "Cancel"), options(list, 0));
        // Item 0, View, opens the form read-only: it has the edit title and no save button.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Activity view = Robolectric.buildActivity(CreateRestDayActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("Edit Work on Restday", view.getTitle().toString());
        assertEquals(View.GONE, view.findViewById(R.id.btnSaveWorkOnRestday).getVisibility());

        offline();
        // While offline both saves stay local, which gives three rows.
        for (int day : new int[]{27, 20}) {
            form = hoursForm(list, CreateRestDayActivity.class, 2026, 11, day, "3", "0", "Cleanup " + day);
            saveAndReturn(list, form, R.id.btnSaveWorkOnRestday, "Success! Work on Restday Application Created!");
        }
        // An unsynced row at position 0 offers four items; item 2 is Delete, confirmed with the
        // positive button.
        assertEquals(List.of("View/Edit", "Upload", "Delete", "Cancel"), options(list, 0));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Success! Work on Restday Application Deleted!", message(fragment(list, "MESSAGE_DIALOG")));
        // Three rows minus the deleted one leave two.
        assertEquals(2, recycler(list).getAdapter().getItemCount());

        online();
        options(list, 0);
        // Item 1 is Upload; the row now at position 0 is the one with reason Cleanup 20.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        waitUntil(() -> lastSaved("restday").get("reason").getAsString().equals("Cleanup 20"));
        settle();
        // After the upload, the row at position 1 offers only the synced options, and the row
        // count is unchanged.
        assertEquals(List.of("View", "Cancel"), options(list, 1));
        assertEquals(2, recycler(list).getAdapter().getItemCount());
    }

    @Test
    public void anEditedRestDaySendsItsAttachmentOnce() throws Exception {
        AppCompatActivity list = openList("Work on Restday", "0001", WorkOnRestdayApplicationsActivity.class);
        offline();
        Activity form = hoursForm(list, CreateRestDayActivity.class, 2026, 11, 26, "3", "0", "Inventory");
        attachFromCamera(form, file("memo.jpg", 1000));
        saveAndReturn(list, form, R.id.btnSaveWorkOnRestday, "Success! Work on Restday Application Created!");
        options(list, 0);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        // On an unsynced row item 0 is View/Edit; the edit form is built from the intent the list
        // started.
        Activity edit = Robolectric.buildActivity(CreateRestDayActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        Thread.sleep(1100); // the reference number is a timestamp in seconds
        // Saving the edit must not add a second copy of the attachment to the later upload.
        saveAndReturn(list, edit, R.id.btnSaveWorkOnRestday, "Success! Work on Restday Application Edited!");
        online();
        options(list, 0);
        // Item 1 uploads the edited row.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        waitUntil(() -> lastSaved("restday").get("reason").getAsString().equals("Inventory"));
        // Exactly one attachment is sent.
        assertEquals(1, lastSaved("restday").getAsJsonArray("attachments").size());
    }

    @Test
    public void anAttachmentDeletedFromAnEditedOvertimeIsNotSent() throws Exception {
        AppCompatActivity list = openList("Overtime", "0001", OvertimeApplicationsActivity.class);
        offline();
        Activity form = hoursForm(list, CreateOvertimeActivity.class, 2026, 11, 28, "1", "0", "Repairs");
        type(form, R.id.etRemarks, "Roof");
        attachFromCamera(form, file("photo.jpg", 1000));
        saveAndReturn(list, form, R.id.btnSaveOvertime, "Success! Overtime Application Created!");
        options(list, 0);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Activity edit = Robolectric.buildActivity(CreateOvertimeActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        RecyclerView attachments = edit.findViewById(R.id.rvAttachment);
        // The RecyclerView is measured and laid out by hand so it creates a view holder for
        // position 0; without a layout, findViewHolderForAdapterPosition returns null.
        attachments.measure(0, 0);
        attachments.layout(0, 0, 1000, 1000);
        // llOption on the attachment row opens a PopupMenu.
        attachments.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.llOption).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup item with id 2 is run through the popup's click listener; the test expects
        // that item to remove the attachment.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(2));
        saveAndReturn(list, edit, R.id.btnSaveOvertime, "Success! Overtime Application Edited!");
        online();
        options(list, 0);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        // Waits for the one save request the upload sends, then checks that it carried no
        // attachments.
        waitUntil(() -> server.requestCount("overtime-application/save/") == 1);
        assertEquals(0, lastSaved("overtime").getAsJsonArray("attachments").size());
    }

    // ---- steps ----

    private List<String> typesOffered() {
        // Reads the item texts of the dialog tagged Select Application, in the order the user sees
        // them.
        ListView items = ((AlertDialog) ((DialogFragment) fragment(main, "Select Application")).getDialog()).getListView();
        List<String> types = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) types.add(items.getAdapter().getItem(i).toString());
        return types;
    }

    /** Taps the type in SelectApplicationDialog and returns the employee-code dialog it opens. */
    private DialogFragment chooseType(String type) {
        // The type must be offered; its position in that list is the one tapped.
        int index = typesOffered().indexOf(type);
        ((AlertDialog) ((DialogFragment) fragment(main, "Select Application")).getDialog()).getListView().performItemClick(null, index, index);
        DialogFragment input = (DialogFragment) fragment(main, "EMPLOYEE_SYSTEM_ID");
        // The code dialog's title must be the chosen type.
        assertEquals(type, ((TextView) input.getView().findViewById(R.id.tvTitle)).getText().toString());
        return input;
    }

    /** Home › Applications › the type › the employee code › OK, then the list screen it opens. */
    private <T extends AppCompatActivity> T openList(String type, String code, Class<T> screen) {
        main.findViewById(R.id.btnApplications).performClick();
        DialogFragment input = chooseType(type);
        ((EditText) input.getView().findViewById(R.id.etEmployeeId)).setText(code);
        input.getView().findViewById(R.id.btnOk).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The started screen must be the expected class; it is built from the started intent, so
        // the intent's extras reach it.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        T list = Robolectric.buildActivity(screen, next).setup().get();
        // Lets the list finish loading before the caller acts on it.
        settle();
        return list;
    }

    /** Waits until the spinner of the screen's running request is gone. */
    private static void settle() {
        // True at once when no dialog has been shown or the latest one is not a ProgressDialog;
        // otherwise it waits until that spinner is dismissed.
        waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }

    private static <T extends Activity> T openForm(Activity list, Class<T> form) {
        // The floating button on the list starts the form, which is built from that intent.
        list.findViewById(R.id.fab).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(form.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(form, next).setup().get();
    }

    /** A new date-and-hours form (overtime, undertime, rest day, holiday) filled in. */
    private static Activity hoursForm(Activity list, Class<? extends Activity> type, int year, int month, int day,
                                      String hours, String minutes, String reason) {
        Activity form = openForm(list, type);
        // Date first, then hours, minutes and reason; remarks and attachments are left to the
        // caller.
        pickDate(form, R.id.etDate, year, month, day);
        type(form, R.id.etHours, hours);
        type(form, R.id.etMinutes, minutes);
        type(form, R.id.etReason, reason);
        return form;
    }

    /** Saves the form (0: already saved), hands its result back to the list and waits for the list's message. */
    private static void saveAndReturn(Activity list, Activity form, int save, String expected) {
        // Pass 0 when the save has already been started, as after a confirm dialog.
        if (save != 0) form.findViewById(save).performClick();
        waitUntil(form::isFinishing);
        // Activities built one by one under Robolectric are not linked, so the form's result code
        // and intent are handed to the list's onActivityResult here.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, shadowOf(form).getResultCode(),
                shadowOf(form).getResultIntent());
        // The list's message must equal expected exactly, for example Success! Overtime
        // Application Created!
        waitUntil(() -> expected.equals(message(fragment((FragmentActivity) list, "MESSAGE_DIALOG"))));
        settle();
    }

    private static void expectRefusal(Activity form, int save, String text) {
        form.findViewById(save).performClick();
        String shown = message(fragment((FragmentActivity) form, "MESSAGE_DIALOG"));
        // Only the end is compared, so text leaves out the Failed! or Warning! prefix; a missing
        // dialog fails with null as the message.
        assertTrue(shown, shown != null && shown.endsWith(" " + text));
    }

    private static void pickDate(Activity form, int field, int year, int month, int day) {
        // month is zero-based (0 is January), as DatePickerDialog expects.
        pickDate(form.getWindow().getDecorView(), field, year, month, day);
    }

    private static void pickDate(View root, int field, int year, int month, int day) {
        root.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the date listener posted to the main looper before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickTime(Activity form, int field, int hour) {
        form.findViewById(field).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Minutes are always 0, and hour is in 24-hour form, 0 to 23.
        picker.updateTime(hour, 0);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity form, int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
        // Idling lets whatever the text change posted to the main looper run before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void select(Activity form, int spinner, int position) {
        ((Spinner) form.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity form, int field) {
        return ((TextView) form.findViewById(field)).getText().toString();
    }

    private static String message(Fragment dialog) {
        if (dialog == null || dialog.getView() == null) return null;
        // Joins tvMessage and tvDescription with one space, so Failed! and Please enter reason
        // give Failed! Please enter reason; returns null when the dialog is absent or has no view.
        return ((TextView) dialog.getView().findViewById(R.id.tvMessage)).getText() + " "
                + ((TextView) dialog.getView().findViewById(R.id.tvDescription)).getText();
    }

    private static String childMessage(DialogFragment dialog) {
        shadowOf(Looper.getMainLooper()).idle();
        // A message shown from inside a DialogFragment is looked up in that fragment's child
        // fragment manager, not in the activity's.
        return message(dialog.getChildFragmentManager().findFragmentByTag("MESSAGE_DIALOG"));
    }

    private static RecyclerView recycler(Activity list) {
        // Returns the first of these ids the screen has; a screen with none of them fails the
        // test.
        for (int id : new int[]{R.id.rcUndertime, R.id.rcOfficialBusiness, R.id.rcSubstitute}) {
            if (list.findViewById(id) != null) return list.findViewById(id);
        }
        throw new AssertionError("no list");
    }

    private static View row(Activity list, int position) {
        RecyclerView recycler = recycler(list);
        recycler.measure(0, 0);
        // A fixed 1000 by 3000 layout gives the rows view holders; a row outside that area would
        // have none, and the next line would throw.
        recycler.layout(0, 0, 1000, 3000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts shown in the rows of the list. */
    private static List<String> listed(Activity list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < recycler(list).getAdapter().getItemCount(); i++) collect(row(list, i), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Only the TextView's own visibility is checked, not its parents'.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Taps a row and returns the options offered. */
    private static List<String> options(Activity list, int position) {
        // Tapping the card opens the options dialog, which is left open so the caller can click an
        // item by its position.
        row(list, position).findViewById(R.id.cvEmployee).performClick();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> options = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) options.add(items.getAdapter().getItem(i).toString());
        return options;
    }

    private void offline() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Remembers the current network so online() can put it back.
        network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    private void online() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
    }

    private String file(String name, int size) throws Exception {
        File file = new File(app.getCacheDir(), name);
        // Writes size zero bytes, so the attachment limit sees exactly that many bytes.
        Files.write(file.toPath(), new byte[size]);
        return file.getPath();
    }

    /** Attachment › Camera, with CameraActivity returning the photo's path. */
    private static void attachFromCamera(Activity form, String path) {
        ShadowActivity.IntentForResult camera = chooseAttachment(form, R.id.btnCamera);
        // The camera option must start CameraActivity for a result.
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        // CameraActivity's reply carries the paths as a string list extra named result.
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result", new ArrayList<>(List.of(path))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Attachment › Storage, with the picker returning a document whose data column is the path. */
    private static void attachFromStorage(Activity form, String path) {
        // Registers PickedFiles under the authority picked.files, which the reply URI below uses.
        Robolectric.setupContentProvider(PickedFiles.class, "picked.files");
        ShadowActivity.IntentForResult storage = chooseAttachment(form, R.id.btnOpenStorage);
        assertEquals(Intent.ACTION_GET_CONTENT, storage.intent.getAction());
        shadowOf(form).receiveResult(storage.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked.files" + path)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowActivity.IntentForResult chooseAttachment(Activity form, int option) {
        form.findViewById(R.id.btnAttachment).performClick();
        // The Attachment button opens the dialog tagged OPTION; the chosen button starts the
        // camera or the picker for a result, which is returned here.
        DialogFragment dialog = (DialogFragment) fragment((FragmentActivity) form, "OPTION");
        dialog.getView().findViewById(option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(form).getNextStartedActivityForResult();
    }

    /** A document picker's provider: the data column of content://picked.files/PATH is PATH. */
    public static class PickedFiles extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Always one row, whatever the projection or selection, with the URI's path in the
            // DATA column.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The last application of the kind the stand-in stored. */
    private static JsonObject lastSaved(String kind) {
        // Keeps the last match, so the newest stored entry of the kind is returned, or null when
        // there is none. The kinds used here are leave, overtime, undertime, restday, holiday, ob,
        // substitute and cash_advance.
        JsonObject found = null;
        for (JsonElement a : server.state().getAsJsonArray("applications")) {
            if (kind.equals(a.getAsJsonObject().get("kind").getAsString())) found = a.getAsJsonObject();
        }
        return found;
    }
}
