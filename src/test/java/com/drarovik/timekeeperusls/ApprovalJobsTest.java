/*
 * Robolectric tests that log in, open Approve Requests from the navigation drawer, open a request
 * list, narrow it by status filter and toolbar search, and tap a row into its approval screen to
 * recommend or approve it. Each check then reads what the app sent to, or what is stored in, the
 * in-process `server`, whose JSON state is shared with the app and is always accessed under a lock
 * on `server`. `TYPES` drives the four request kinds through the same helpers. Fault tests run
 * each `faults()` action, expect its message in the latest alert, then call `restore()` before the
 * next fault.
 */
package com.drarovik.timekeeperusls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.timekeeperusls.Activities.LeaveRequestsActivity;
import com.drarovik.timekeeperusls.Activities.OvertimeApprovalRequestActivity;
import com.drarovik.timekeeperusls.Activities.OvertimeRequestsActivity;
import com.drarovik.timekeeperusls.Activities.UnderTimeApprovalRequestActivity;
import com.drarovik.timekeeperusls.Activities.UnderTimeRequestsActivity;
import com.drarovik.timekeeperusls.Activities.WorkOnHolidayApprovalRequestActivity;
import com.drarovik.timekeeperusls.Activities.WorkOnHolidayRequestsActivity;
import com.drarovik.timekeeperusls.Activities.WorkOnRestDayApprovalRequestActivity;
import com.drarovik.timekeeperusls.Activities.WorkOnRestDayRequestsActivity;
import com.drarovik.timekeeperusls.Models.Leave;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Approve Requests, the pending lists with search and filter, and recommending or approving. */
@SuppressWarnings("unchecked")
public class ApprovalJobsTest extends KioskTestBase {
    /**
     * The exact JSON body the server sends when the token no longer matches; the fault tests
     * expect the alert to show this raw body as its message.
     */
    private static final String UNAUTHORIZED = "{\"title\":\"Unauthorized\",\"message\":\"Invalid or missing authentication token.\"}";

    /** The four request types with an approval screen: row, list, its views, approval screen, stand-in kind, seeded request. */
    private static final Object[][] TYPES = {
            {R.id.llOvertime, OvertimeRequestsActivity.class, R.id.rvOvertimeRequests, R.id.pbDownloadOvertimes,
                    OvertimeApprovalRequestActivity.class, "overtime", 1, "Maria Lopez Reyes"},
            {R.id.llUnderTime, UnderTimeRequestsActivity.class, R.id.rvUnderTimeRequests, R.id.pbDownloadUnderTimes,
                    UnderTimeApprovalRequestActivity.class, "undertime", 2, "Jose Garcia"},
            {R.id.llWorkOnRestDay, WorkOnRestDayRequestsActivity.class, R.id.rvWorkOnRestDayRequests, R.id.pbDownloadWorkOnRestDays,
                    WorkOnRestDayApprovalRequestActivity.class, "restday", 3, "Pedro Ramos Mendoza"},
            {R.id.llWorkOnHoliday, WorkOnHolidayRequestsActivity.class, R.id.rvWorkOnHolidayRequests, R.id.pbDownloadWorkOnHolidays,
                    WorkOnHolidayApprovalRequestActivity.class, "holiday", 4, "Juan Santos Dela Cruz"}};

    @Before
    public void login() {
        // Every test starts from a fresh login and download, so the lists below read what the
        // server holds at that point.
        loginAndDownload();
    }

    @Test
    public void leaveRequestsListThePendingOnesAndNarrowByFilterAndSearch() {
        // Adds a pending leave with id 50, so the list must show two rows: the one already present
        // first, then the appended one.
        seedSecondPending("{kind: 'leave', day: 'whole', date_from: '2026-12-28', date_to: '2026-12-28', days_leave: 1, leave_type2: 1}");
        Activity list = openFromDrawer(R.id.llLeave, LeaveRequestsActivity.class);
        // `leaveNames` returns null while the list is hidden, so the names are read only after the
        // progress bar is gone.
        waitUntil(() -> list.findViewById(R.id.pbDownloadLeaves).getVisibility() == View.GONE);
        assertEquals(List.of("Maria Lopez Reyes", "Ana Mae Bautista"), leaveNames(list));

        filter(list, "Approved");
        waitUntil(() -> List.of().equals(leaveNames(list)));
        // The filter is sent to the server as a `status` field in the read request body, not
        // applied on the device.
        assertEquals("{\"status\":\"Approved\"}", lastBody("leave_requests/read/").toString());

        // The search item is kept so that collapsing it later can be checked to undo the
        // narrowing.
        MenuItem search = search(list, "Maria");
        waitUntil(() -> List.of("Maria Lopez Reyes").equals(leaveNames(list)));
        assertEquals("Family trip", ((Leave) ((ListView) list.findViewById(R.id.lvLeaveRequests)).getAdapter().getItem(0)).getReason());
        // After collapsing, both rows come back and the last read carries Pending, so collapsing
        // returns to the pending listing instead of keeping the Approved filter.
        search.collapseActionView();
        waitUntil(() -> leaveNames(list) != null && leaveNames(list).size() == 2);
        assertEquals("{\"status\":\"Pending\"}", lastBody("leave_requests/read/").toString());
    }

    @Test
    public void overtimeRequestIsApprovedWithRemarksAndAdjustedHours() {
        approveThroughTheApp(TYPES[0]);
    }

    @Test
    public void undertimeRequestIsApprovedWithRemarksAndAdjustedHours() {
        approveThroughTheApp(TYPES[1]);
    }

    @Test
    public void workOnRestDayRequestIsApprovedWithRemarksAndAdjustedHours() {
        approveThroughTheApp(TYPES[2]);
    }

    @Test
    public void workOnHolidayRequestIsApprovedWithRemarksAndAdjustedHours() {
        approveThroughTheApp(TYPES[3]);
    }

    @Test
    public void aRecommendationAloneLeavesTheRequestPendingForTheApprover() {
        // No second request is seeded here, so `openFirstRequest` finds exactly one row of each
        // kind, both before and after the recommendation.
        for (Object[] type : TYPES) {
            Activity recommendation = openFirstRequest(type);
            ((RadioButton) recommendation.findViewById(R.id.rbRecommended)).setChecked(true);
            submit(recommendation);
            waitUntil(recommendation::isFinishing);
            // The kind is passed as the failure message, so a failing assertion names the request
            // type.
            assertEquals(type[5].toString(), "pending", application(type[6]).get("status").getAsString());

            // The request is still listed because a recommendation alone keeps it pending, and it
            // is opened again for the approver's step.
            Activity approval = openFirstRequest(type);
            ((RadioButton) approval.findViewById(R.id.rbApproved)).setChecked(true);
            submit(approval);
            waitUntil(approval::isFinishing);
            JsonObject stored = application(type[6]);
            assertEquals("approved", stored.get("status").getAsString());
            // The flag set by the earlier recommendation survives the later approval submit.
            assertTrue(type[5].toString(), stored.get("is_recommended").getAsBoolean());
        }
    }

    @Test
    public void submitNeedsRecommendationOrApprovalAndNumericAdjustedHours() {
        for (Object[] type : TYPES) {
            Activity approval = openFirstRequest(type);
            // Nothing is checked yet, so the screen must refuse with a toast and close its loading
            // dialog.
            submit(approval);
            assertEquals("Please indicate recommendation or approval", ShadowToast.getTextOfLatestToast());
            assertLoadingGone(approval);

            ((RadioButton) approval.findViewById(R.id.rbApproved)).setChecked(true);
            ((EditText) approval.findViewById(R.id.etAdjustHours)).setText("two");
            // Hours of "two" cannot be parsed, so the error dialog's message must contain the
            // `NumberFormatException` text.
            submit(approval);
            DialogFragment error = (DialogFragment) fragment((FragmentActivity) approval, "ERROR_DIALOG");
            assertNotNull(type[5].toString(), error);
            assertTrue(error.getArguments().getString("ERROR_MESSAGE").contains("NumberFormatException"));
            error.dismiss();
            assertLoadingGone(approval);
            assertFalse(approval.isFinishing());
            // A rejected submit must send nothing to the update endpoint of that kind.
            assertEquals(0, server.requestCount(kindPath(type, "update/")));
        }
    }

    @Test
    public void requestListsReportNoNetworkUnreachableServerAndTheServersErrorBody() throws IOException {
        List<Object[]> lists = new ArrayList<>(List.of(TYPES));
        // The leave row has only four columns, which is enough because this loop reads only
        // indexes 1 and 3.
        lists.add(new Object[]{R.id.llLeave, LeaveRequestsActivity.class, R.id.lvLeaveRequests, R.id.pbDownloadLeaves});
        for (Object[] type : lists) {
            Class<? extends Activity> screen = (Class<? extends Activity>) type[1];
            int progress = (int) type[3];
            for (Runnable fault : faults()) {
                fault.run();
                // Copied to a local before the next fault overwrites the field.
                String expected = faultMessage;
                // Built directly rather than through the drawer, so each fault gets a fresh list
                // that loads under it.
                Activity list = Robolectric.buildActivity(screen).setup().get();
                waitUntil(() -> list.findViewById(progress).getVisibility() == View.GONE);
                assertEquals(screen.getSimpleName(), expected, alertMessage());
                // Each fault is undone before the next, so only one fault acts at a time.
                restore();
            }
        }
    }

    @Test
    public void submitReportsNoNetworkUnreachableServerAndTheServersErrorBody() throws IOException {
        for (Object[] type : TYPES) {
            // One approval screen is reused for all three faults, which also checks that it stays
            // usable after each failure.
            Activity approval = openFirstRequest(type);
            ((RadioButton) approval.findViewById(R.id.rbApproved)).setChecked(true);
            for (Runnable fault : faults()) {
                fault.run();
                String expected = faultMessage;
                submit(approval);
                // Waits for the alert itself, since the submit finishes on a background path.
                waitUntil(() -> expected.equals(alertMessage()));
                assertLoadingGone(approval);
                assertFalse(approval.isFinishing());
                restore();
            }
            // No faulted submit changed the stored status.
            assertEquals("pending", application(type[6]).get("status").getAsString());
        }
    }

    // ---- the job path ----

    /** List › filter › search › tap › recommend and approve with remarks and hours › Submit › collapse the search. */
    private void approveThroughTheApp(Object[] type) {
        // Adds a second pending request of the same kind with 3.0 hours, so that searching and
        // approving leave one row behind.
        seedSecondPending("{kind: '" + type[5] + "', date: '2026-12-19', hours: 3.0}");
        Activity list = openFromDrawer((int) type[0], (Class<? extends Activity>) type[1]);
        int recycler = (int) type[2];
        waitUntil(() -> list.findViewById((int) type[3]).getVisibility() == View.GONE);
        // The row for `type[7]` comes first and the added one second, in server order.
        assertEquals(List.of(type[7], "Ana Mae Bautista"), names(list, recycler));

        filter(list, "Approved");
        waitUntil(() -> List.of().equals(names(list, recycler)));
        assertEquals("{\"status\":\"Approved\"}", lastBody(kindPath(type, "read/")).toString());

        // Searches by the first space-separated word of the expected name, which matches only that
        // row.
        MenuItem search = search(list, type[7].toString().split(" ")[0]);
        waitUntil(() -> List.of(type[7]).equals(names(list, recycler)));

        Activity approval = tapFirstRow(list, recycler, (Class<? extends Activity>) type[4]);
        JsonObject seeded = application(type[6]);
        assertEquals(type[7], ((TextView) approval.findViewById(R.id.tvEmployeeName)).getText().toString());
        assertEquals(seeded.get("reason").getAsString(), ((TextView) approval.findViewById(R.id.tvReason)).getText().toString());
        // Hours are shown as `String.valueOf(double)`, so a stored 3 must read "3.0" on screen.
        assertEquals(String.valueOf(seeded.get("hours").getAsDouble()), ((TextView) approval.findViewById(R.id.tvHours)).getText().toString());
        ((RadioButton) approval.findViewById(R.id.rbRecommended)).setChecked(true);
        ((RadioButton) approval.findViewById(R.id.rbApproved)).setChecked(true);
        ((EditText) approval.findViewById(R.id.tieRecommendRemarks)).setText("Checked with the team lead");
        ((EditText) approval.findViewById(R.id.tieApproveRemarks)).setText("Approved, keep it short");
        ((EditText) approval.findViewById(R.id.etAdjustHours)).setText("1.5");
        // Both radio buttons are checked, so one submit both recommends and approves.
        submit(approval);
        waitUntil(approval::isFinishing);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());

        JsonObject stored = application(type[6]);
        assertEquals("approved", stored.get("status").getAsString());
        assertTrue(stored.get("is_recommended").getAsBoolean());
        assertTrue(stored.get("is_approved").getAsBoolean());
        assertEquals("Checked with the team lead", stored.get("recommended_remarks").getAsString());
        assertEquals("Approved, keep it short", stored.get("approved_remarks").getAsString());
        // The adjusted 1.5 replaces the stored hours, while the date below must stay unchanged.
        assertEquals(1.5, stored.get("hours").getAsDouble(), 0);
        assertEquals(seeded.get("date").getAsString(), stored.get("date").getAsString());

        // The search is collapsed only after the approval, so the reload shows just the added
        // request that is still pending.
        search.collapseActionView();
        waitUntil(() -> List.of("Ana Mae Bautista").equals(names(list, recycler)));
    }

    // ---- steps ----

    private Activity openFromDrawer(int row, Class<? extends Activity> type) {
        // A fresh main screen is built for each call, so earlier activities do not affect the
        // drawer state.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opening and closing the drawer without animation lets the menu action and close take
        // effect immediately.
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_approve_requests, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        // Idling the main looper runs the fragment transaction, so the Approve Requests fragment
        // and its view exist before the title check and the click.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Approve Requests", main.getTitle().toString());
        main.getSupportFragmentManager().findFragmentById(R.id.content_main).getView().findViewById(row).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Building with the captured intent carries any extras the row click put on it.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private Activity openFirstRequest(Object[] type) {
        Activity list = openFromDrawer((int) type[0], (Class<? extends Activity>) type[1]);
        // Waits for exactly one row, so callers must leave a single pending request of that kind;
        // with two rows this wait is never satisfied.
        waitUntil(() -> names(list, (int) type[2]) != null && names(list, (int) type[2]).size() == 1);
        return tapFirstRow(list, (int) type[2], (Class<? extends Activity>) type[4]);
    }

    private static Activity tapFirstRow(Activity list, int recycler, Class<? extends Activity> type) {
        RecyclerView rows = laidOut(list, recycler);
        // The list is laid out first because a RecyclerView creates view holders only for laid-out
        // positions.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static RecyclerView laidOut(Activity list, int recycler) {
        RecyclerView rows = list.findViewById(recycler);
        // Measure specs of 0 are UNSPECIFIED, and the fixed 1000 by 2000 layout binds every row
        // that fits in that height.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        return rows;
    }

    /** The employee names on the rows; null while the list is hidden (loading). */
    private static List<String> names(Activity list, int recycler) {
        RecyclerView rows = laidOut(list, recycler);
        // Null rather than an empty list, so predicates can tell "still loading" from "loaded with
        // no rows".
        if (rows.getVisibility() != View.VISIBLE) return null;
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // Every adapter position needs a bound holder, so all rows must fit in the height set
            // by `laidOut`.
            names.add(((TextView) rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvEmployeeName)).getText().toString());
        }
        return names;
    }

    private static List<String> leaveNames(Activity list) {
        ListView rows = list.findViewById(R.id.lvLeaveRequests);
        if (rows.getVisibility() != View.VISIBLE) return null;
        List<String> names = new ArrayList<>();
        // The ListView adapter returns `Leave` objects, so names come from the models without any
        // layout.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) names.add(((Leave) rows.getAdapter().getItem(i)).getEmployeeName());
        return names;
    }

    /** Filter › status › Filter. */
    private static void filter(Activity list, String status) {
        // The filter dialog is looked up by its fragment tag after the menu click.
        shadowOf(list).clickMenuItem(R.id.action_filter);
        View dialog = fragment((FragmentActivity) list, "REQUEST_FILTER_DIALOG").getView();
        Spinner statuses = dialog.findViewById(R.id.spnStatus);
        for (int i = 0; i < statuses.getCount(); i++) {
            // Selects by matching the spinner text, so a status missing from the spinner leaves
            // the selection unchanged.
            if (status.equals(statuses.getItemAtPosition(i))) statuses.setSelection(i);
        }
        dialog.findViewById(R.id.btnFilter).performClick();
        // Idling runs the reload started by the Filter button, which is why callers still wait for
        // the rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the toolbar search and submits the text; returns the search item. */
    private static MenuItem search(Activity list, String text) {
        Toolbar bar = list.findViewById(androidx.appcompat.R.id.action_bar);
        MenuItem item = bar.getMenu().findItem(R.id.action_search);
        // The action view is expanded before querying, as the app would on a tap.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, true);
        return item;
    }

    private static void submit(Activity approval) {
        shadowOf(approval).clickMenuItem(R.id.action_submit);
        // Idling lets work posted by the submit run before the caller inspects toasts, dialogs or
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertLoadingGone(Activity approval) {
        waitUntil(() -> fragment((FragmentActivity) approval, "LOADING_DIALOG") == null);
    }

    // ---- faults and the messages they bring ----

    /** The message the last fault should bring, and the network it replaced. */
    private String faultMessage;
    private NetworkInfo online;

    /** No network, a server that can't be reached, and a server that answers with an error body. */
    private List<Runnable> faults() throws IOException {
        int closed;
        // Binding port 0 gets a free loopback port and closing it at once leaves a port with
        // nothing listening, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        // Order is no network, unreachable server, then error body; each action sets
        // `faultMessage` before breaking its part.
        return List.of(() -> {
            faultMessage = "Please check your internet connection and try again.";
            ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
            // The active network is saved in `online` so `restore` can put it back.
            online = connectivity.getActiveNetworkInfo();
            shadowOf(connectivity).setActiveNetworkInfo(null);
        }, () -> {
            faultMessage = "Unable to connect to the server. Please try again later.";
            // `commit` writes synchronously, so the next request already reads the closed port's
            // URL.
            prefs().edit().putString("LOCAL_API_URL", "http://127.0.0.1:" + closed + "/api/").commit();
        }, () -> {
            faultMessage = UNAUTHORIZED;
            // The stored company token changes while the app keeps its old one, so the server
            // answers with the `UNAUTHORIZED` body.
            synchronized (server) {
                company().addProperty("token", "changed");
            }
        });
    }

    private void restore() {
        // `online` stays null until the no-network fault has run, so the network is reset only
        // after that.
        if (online != null) shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online);
        prefs().edit().putString("LOCAL_API_URL", server.baseUrl()).commit();
        synchronized (server) {
            // The server token is set back to the one the app holds under `AUTHTOKEN`, so later
            // requests are accepted again.
            company().addProperty("token", prefs().getString("AUTHTOKEN", ""));
        }
        // Clearing the recorded dialogs keeps `alertMessage` from returning the previous fault's
        // alert.
        ShadowDialog.reset();
    }

    private static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog exists, it is not showing, or it has no standard message view.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    // ---- stand-in ----

    /** A second pending request of the kind, from Ana, so that search and approval leave one behind. */
    private static void seedSecondPending(String fields) {
        // Gson's `parseString` is lenient, which accepts the single-quoted, unquoted-key text the
        // callers pass.
        JsonObject a = JsonParser.parseString(fields).getAsJsonObject();
        // The fixed id 50 and employee 104 make this the request the tests expect to remain after
        // approval or search.
        a.addProperty("id", 50);
        a.addProperty("company_id", 1);
        a.addProperty("employee", 104);
        a.addProperty("status", "pending");
        a.addProperty("reason", "Cover for a colleague");
        a.addProperty("requested_date", "2026-12-12 09:00:00");
        synchronized (server) {
            server.state().getAsJsonArray("applications").add(a);
        }
    }

    private static JsonObject application(Object id) {
        synchronized (server) {
            for (JsonElement a : server.state().getAsJsonArray("applications")) {
                // Returns a deep copy, so assertions work on a snapshot that later server changes
                // cannot alter.
                if (a.getAsJsonObject().get("id").getAsInt() == (int) id) return a.getAsJsonObject().deepCopy();
            }
        }
        // An unknown id fails the test instead of returning null.
        throw new AssertionError("no application " + id);
    }

    private static JsonObject lastBody(String path) {
        JsonObject last = null;
        for (JsonObject request : server.requests()) {
            // Keeps overwriting the match, so the body of the latest request to that path is
            // returned, or null if there was none.
            if (request.get("path").getAsString().equals(path)) last = request.getAsJsonObject("body");
        }
        return last;
    }

    private static String kindPath(Object[] type, String action) {
        // Maps the kind to its endpoint prefix; `default` covers "holiday" and any other kind.
        switch (type[5].toString()) {
            case "overtime":
                return "overtime_requests/" + action;
            case "undertime":
                return "undertime_requests/" + action;
            case "restday":
                return "workon_restday/" + action;
            default:
                return "workon_holiday/" + action;
        }
    }
}
