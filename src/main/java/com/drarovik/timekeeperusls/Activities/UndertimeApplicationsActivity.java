/*
 * Lists one employee's undertime applications from local storage and keeps them in step with the
 * server. onCreate only reads the employee from the intent; the views are wired in
 * onCreateOptionsMenu, which then sets the sync item and calls onRefresh. Refresh, the sync menu
 * item and a saved edit each set an action of upload or download and run SyncApplication, where an
 * upload is always followed by a download whose record list receiveundertimeData writes into
 * storage before readRecords rebuilds the list. Tapping a row offers view or edit through
 * CreateUndertimeActivity, upload, or deleting the record with its unsynced attachments. The
 * selected record, the action and the creation flag are shared fields that dialogs and the sync
 * task read later.
 */
package com.drarovik.timekeeperusls.Activities;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.drarovik.timekeeperusls.Adapters.UnderTimeAdapter;
import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.Interfaces.HttpRequestListener;
import com.drarovik.timekeeperusls.Models.Attachment;
import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.Models.Employee;
import com.drarovik.timekeeperusls.Models.Undertime;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateTimeHandler;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.Toasters;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as both the adapter's row click listener and the swipe listener, so row taps arrive in
 * onItemClick and pull-to-refresh arrives in onRefresh.
 */
public class UndertimeApplicationsActivity extends BaseActivity implements UnderTimeAdapter.ItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Kept so lambdas, anonymous listeners and the inner sync task can use the activity as a
     * Context.
     */
    private Context context = this;
    private RecyclerView rcUndertime;
    private UnderTimeAdapter underTimeAdapter;
    private TextView tvCount;
    private FloatingActionButton fab;
    /**
     * Read from the EMPLOYEE extra in onCreate; every query and sync call in this class uses its
     * id.
     */
    private Employee employee;
    private String employeeName;
    /**
     * Replaced as a whole on each readRecords call rather than edited in place.
     */
    private ArrayList<Undertime> undertimeArrayList = new ArrayList<>();
    /**
     * Record the next form, upload or delete acts on; a fresh Undertime means create mode, and its
     * id later picks Edited versus Created in success messages.
     */
    private Undertime selectedUndertime;
    /**
     * Null until onCreateOptionsMenu runs; a call to showSyncIcon before then ends in its catch
     * block.
     */
    private MenuItem menuSync;
    /**
     * Set to upload or download just before a SyncApplication starts; doInBackground reads it to
     * choose which syncer calls to make.
     */
    private String action;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set only when a sync follows a saved form, so onPostExecute shows the success dialog for
     * that sync and then clears it.
     */
    private boolean fromCreation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.undertime_applications_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        employee = getIntent().getParcelableExtra("EMPLOYEE");
        // A middle name such as Reyes gives "R. ", while a null or empty one gives nothing, so the
        // subtitle reads first name, optional initial, last name.
        String middleInitial = employee.getMiddlename() != null && employee.getMiddlename().length() > 0 ? employee.getMiddlename().charAt(0) + ". " : "";
        employeeName = employee.getFirstname() + " " + middleInitial + employee.getLastname();
    }

    private void readRecords() {
        try {
            selectedUndertime = new Undertime();
            // The inner load only checks whether this employee has unsynced rows in the current
            // company. If any exist, the outer query orders by the expression isSync = 1, which in
            // SQL sorts rows where it is false, the unsynced ones, ahead of synced ones; otherwise
            // rows come back in id order.
            ArrayList<Undertime> arrayList = Undertime.load(this, Undertime.load(context,
                    "WHERE isSync = 0 AND employeeId = " + employee.getId() +
                            " AND company_id = " + UserSession.getCompanyId(context)).size() != 0
                    ? "WHERE employeeId = " + employee.getId() + " AND company_id = " + UserSession.getCompanyId(context) + " ORDER BY isSync = 1 "
                    : "WHERE employeeId = " + employee.getId() + " AND company_id = " + UserSession.getCompanyId(context) + " ORDER BY id ");
            undertimeArrayList = arrayList;
            rcUndertime.setLayoutManager(new LinearLayoutManager(context));
            // A new adapter is built on every read, so the list always reflects the latest query
            // instead of patching the old adapter.
            underTimeAdapter = new UnderTimeAdapter(context, undertimeArrayList);
            underTimeAdapter.setClickListener(this);
            rcUndertime.setAdapter(underTimeAdapter);

            // The count label appears only for five or more rows: 5 rows show "5 Applications", 4
            // rows hide the label.
            if (arrayList.size() > 4) {
                tvCount.setText(arrayList.size() + " Applications");
                tvCount.setVisibility(View.VISIBLE);
            } else {
                tvCount.setText("");
                tvCount.setVisibility(View.GONE);
            }

            // Rechecked after each read so the sync item tracks whether unsynced rows remain.
            showSyncIcon();

        } catch (Exception e) {
            // A failure here, such as a view not yet looked up, is only logged.
            Debugger.logD("readRecords " + e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sync, menu);
        // menuSync must be assigned before showSyncIcon runs, and initializeUI must find the views
        // before onRefresh can read records or show the refresh state.
        menuSync = menu.findItem(R.id.action_sync);
        initializeUI();
        showSyncIcon();
        // Starts the first sync when online, or the first local read when offline.
        onRefresh();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == R.id.action_sync) {
            // Uploads every unsynced row for the employee, then downloads the full list.
            uploadUndertime();
        }

        return super.onOptionsItemSelected(item);
    }

    private void showSyncIcon() {
        try {
            // Pending rows are those not yet synced for this employee in the current company; the
            // sync item is visible only while at least one exists.
            String WHERE_CLAUSE = "WHERE isSync = 0 AND employeeId = " + employee.getId() +
                    " AND company_id = " + UserSession.getCompanyId(context);
            ArrayList<Undertime> undertimes = Undertime.load(context, WHERE_CLAUSE);
            menuSync.setVisible(undertimes.size() > 0);
        } catch (Exception e) {
            Debugger.logD("Exception showSyncIcon err " + e);
        }
    }

    /**
     * Checks network first, then whether anything is pending, and warns in a dialog for either
     * missing condition instead of starting the task.
     */
    private void uploadUndertime() {
        if (Utility.haveNetworkConnection(context)) {
            String WHERE_CLAUSE = "WHERE isSync = 0 AND employeeId = " + employee.getId() +
                    " AND company_id = " + UserSession.getCompanyId(context);
            if (Undertime.load(context, WHERE_CLAUSE).size() == 0) {
                Utility.setMessageDialog("Warning", getResources().getString(R.string.no_undertime_to_sync),
                        "",
                        getSupportFragmentManager());
            } else {
                action = "upload";
                new SyncApplication().execute();
            }
        } else {
            Utility.setMessageDialog("Warning", getResources().getString(R.string.internet_required),
                    "",
                    getSupportFragmentManager());
        }
    }

    /**
     * Looks up views and attaches listeners; readRecords and SyncApplication use these fields, so
     * this must run before either.
     */
    private void initializeUI() {

        ActionBar actionbar = getSupportActionBar();
        actionbar.setTitle("Undertime Applications");
        actionbar.setSubtitle(employeeName);
        rcUndertime = findViewById(R.id.rcUndertime);
        fab = findViewById(R.id.fab);
        tvCount = findViewById(R.id.tvCount);

        swipeRefreshLayout = findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorAccent),
                getResources().getColor(android.R.color.holo_red_dark),
                getResources().getColor(android.R.color.holo_blue_dark),
                getResources().getColor(android.R.color.holo_orange_dark));

        // Shifts where the refresh spinner starts and ends using the two dimension resources.
        swipeRefreshLayout.setProgressViewOffset(false,
                getResources().getDimensionPixelSize(R.dimen.refresher_offset),
                getResources().getDimensionPixelSize(R.dimen.refresher_offset_end));

        // Clearing the selection makes the form open without a record and makes the later success
        // message say Created.
        fab.setOnClickListener(view -> {

            selectedUndertime = new Undertime();
            showUndertimeAddEditDialog();
        });

    }

    @Override
    public void onItemClick(View view, final int position) {
        // Stored in the shared field because the chosen option runs later, after this method has
        // returned.
        selectedUndertime = underTimeAdapter.getItem(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Options");
        String[] option = getResources().getStringArray(R.array.lv_option3);
        String[] option2 = getResources().getStringArray(R.array.lv_option4);

        // Synced records get the second option array instead of the first.
        if (selectedUndertime.isSync()) {
            option = option2;
        }
        final String[] finalOption = option;

        builder.setItems(option, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String strName = finalOption[which];
                // Labels are matched by their text, so the strings in both arrays must match these
                // cases exactly; any other label does nothing.
                switch (strName) {
                    case "View/Edit":
                    case "View":
                        showUndertimeAddEditDialog();
                        break;

                    case "Upload":
                        // Not limited to the tapped row: uploadUndertime sends all unsynced rows
                        // for the employee.
                        uploadUndertime();
                        break;

                    case "Delete":
                        confirmDelete();
                        break;

                    case "Cancel":
                        break;
                }
            }
        });

        // Dismissing without a choice resets the selection so later id checks see a fresh record.
        builder.setOnCancelListener(dialog -> selectedUndertime = new Undertime());

        builder.show();
    }

    private void showUndertimeAddEditDialog() {
        Intent intent = new Intent();
        intent.setClass(context, CreateUndertimeActivity.class);
        intent.putExtra("EMPLOYEE_ID", employee.getId());
        intent.putExtra("EMPLOYEE_NAME", employeeName);
        // Only a saved record with a positive id is passed; otherwise the form receives just the
        // employee id and name.
        if (selectedUndertime.getId() > 0) {
            intent.putExtra("SELECTED_UNDERTIME", selectedUndertime);
        }
        // Request code 99 is what onActivityResult checks to handle this form's result.
        startActivityForResult(intent, 99);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only a form that finished with RESULT_OK triggers any follow-up here.
        if (requestCode == 99 && resultCode == RESULT_OK) {
            String WHERE_CLAUSE = "WHERE isSync = 0 AND employeeId = " + employee.getId() +
                    " AND company_id = " + UserSession.getCompanyId(context);
            // Online with pending rows, the success dialog waits until the upload and download
            // finish, which fromCreation signals to onPostExecute.
            if (Utility.haveNetworkConnection(context)) {
                if (Undertime.load(context, WHERE_CLAUSE).size() != 0) {
                    fromCreation = true;
                    action = "upload";
                    new SyncApplication().execute();
                }
            } else {
                // Offline, the save is reported at once and the list is reloaded from local
                // storage.
                if (Undertime.load(context, WHERE_CLAUSE).size() != 0) {
                    Utility.setMessageDialog("Success",
                            "Undertime Application " + (selectedUndertime.getId() > 0 ? "Edited!" : "Created!"),
                            "",
                            getSupportFragmentManager());
                }
                readRecords();
            }
        }
    }

    private void confirmDelete() {

        // Deletion runs only from the positive button; the negative button just closes the dialog.
        final DialogInterface.OnClickListener onConfirm = (dialog, which) -> deleteRecord();

        // The message names the record's date through DateToString.displayFormat.
        String dialogMessage = "Delete Undertime Application on\n" + DateToString.displayFormat(selectedUndertime.getDate()) + "?";

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Confirm Delete");
        builder.setMessage(dialogMessage);
        builder.setPositiveButton(android.R.string.yes, onConfirm);
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();

    }

    private void deleteRecord() {

        // Opened here for the attachment query and closed only at the end of the method.
        DbAdapter dbAdapter = new DbAdapter(context);
        dbAdapter.open();

        selectedUndertime.delete(context);

        // Only attachments not yet synced that share the deleted record's reference number are
        // removed.
        String where = " WHERE is_synced = 0 AND reference_no = '" + selectedUndertime.getReferenceNo() + "'";
        for (Attachment attachment : Attachment.read(where, dbAdapter)) {
            attachment.delete(context);
        }

        // Logged as a successful delete under the employee's display name.
        AuditLog.saveAuditLog(context, "UNDERTIME", "DELETE",
                "SUCCESS", employeeName);
        // Reloaded before the dialog so the deleted row is already gone from the list.
        readRecords();
        Utility.setMessageDialog("Success", "Undertime Application Deleted!",
                "",

                getSupportFragmentManager());
        dbAdapter.close();
    }

    @Override
    public void onRefresh() {
        // Runs on swipe and on first menu creation: with pending rows it uploads and then
        // downloads, otherwise it only downloads.
        if (Utility.haveNetworkConnection(context)) {
            // sync
            if (Undertime.load(context, "WHERE isSync = 0 AND employeeId = " + employee.getId() +
                    " AND company_id = " + UserSession.getCompanyId(context)).size() != 0) {
                action = "upload";
            } else {
                action = "download";
            }
            new SyncApplication().execute();
        } else {
            // Offline, the swipe spinner is stopped here because no task will stop it.
            swipeRefreshLayout.setRefreshing(false);
            readRecords();
        }
    }

    /**
     * Writes a downloaded list into local storage for the current employee, with every row marked
     * as synced.
     */
    private void receiveundertimeData(JSONObject response) {
        DbAdapter dbAdapter = new DbAdapter(context);
        try {

            dbAdapter.open();

            // Read before deleteSelected runs, so a response without a records array throws and
            // leaves stored rows untouched.
            JSONArray entries = response.getJSONArray("records");
            // Runs once before the loop, so whatever it removes is gone before any downloaded row
            // is saved.
            Undertime.deleteSelected(context, employee.getId(), dbAdapter);
            for (int i = 0; i < entries.length(); i++) {

                JSONObject child = entries.getJSONObject(i);

                Undertime undertime = new Undertime();

                // Marked synced so downloaded rows never count as pending in showSyncIcon or the
                // upload checks.
                undertime.setSync(true);
                undertime.setRemarks("");
                undertime.setEmployeeName(employeeName);
                undertime.setEmployeeId(employee.getId() );
                undertime.setHours(child.getDouble("hours"));
                undertime.setReason(child.getString("reason"));
                // A null remarks value is stored as "Nothing" and overrides the empty default set
                // above.
                undertime.setRemarks(child.isNull("remarks") ? "Nothing" : child.getString("remarks"));
                undertime.setDate(DateTimeHandler.convertStringtoDate2(child.getString("date")));
                undertime.setDateRequestedString(DateTimeHandler.timeDisplay(child.getString("requested_date")));
                undertime.setReviewedBy(child.isNull("reviewed_by") ? "" : child.getString("reviewed_by"));
                // Review, recommend and approve flags keep three states as text: JSON null becomes
                // "null", true becomes "true", false becomes "false".
                undertime.setReviewStatus(child.isNull("is_reviewed") ? "null" : (child.getBoolean("is_reviewed") ? "true" : "false"));
                undertime.setReviewedStatus(child.isNull("reviewed_status") ? "" : child.getString("reviewed_status"));
                undertime.setReviewedRemarks(child.isNull("reviewed_remarks") ? "" : child.getString("reviewed_remarks"));
                // Dates pass through DateTimeHandler.timeDisplay; a null date becomes an empty
                // string.
                undertime.setReviewedDate(child.isNull("reviewed_date") ? "" : DateTimeHandler.timeDisplay(child.getString("reviewed_date")));
                undertime.setRecommendedBy(child.isNull("recommended_by") ? "" : child.getString("recommended_by"));
                undertime.setRecommendStatus(child.isNull("is_recommended") ? "null" : (child.getBoolean("is_recommended") ? "true" : "false"));
                undertime.setRecommendedStatus(child.isNull("recommended_status") ? "" : child.getString("recommended_status"));
                undertime.setRecommendedRemarks(child.isNull("recommended_remarks") ? "" : child.getString("recommended_remarks"));
                undertime.setRecommendedDate(child.isNull("recommended_date") ? "" : DateTimeHandler.timeDisplay(child.getString("recommended_date")));
                undertime.setApprovedBy(child.isNull("approved_by") ? "" : child.getString("approved_by"));
                undertime.setApproveStatus(child.isNull("is_approved") ? "null" : (child.getBoolean("is_approved") ? "true" : "false"));
                undertime.setApprovedStatus(child.isNull("approved_status") ? "" : child.getString("approved_status"));
                undertime.setApprovedRemarks(child.isNull("approved_remarks") ? "" : child.getString("approved_remarks"));
                undertime.setApprovedDate(child.isNull("approved_date") ? "" : DateTimeHandler.timeDisplay(child.getString("approved_date")));

                undertime.save(context, dbAdapter);
            }
        } catch (Exception e) {
            // A bad row stops the loop, so rows saved before it stay and the rest are skipped.
            Debugger.logD("receiveundertimeData " + e.getMessage());
        } finally {
            // Closed in finally so the adapter is released whether the loop finishes or throws.
            dbAdapter.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Utility.isNfcSupported(context)) {
            // Foreground dispatch must be enabled while the activity is resumed and disabled in
            // onPause.
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            // Relaunching this same activity with SINGLE_TOP sends tag intents to onNewIntent
            // instead of starting a new instance.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    0);
            // With null filters and tech lists, Android dispatches every discovered tag to this
            // activity while it is in the foreground.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null,
                    null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Utility.isNfcSupported(context)) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Utility.isNfcSupported(context)) {
            // This local action shadows the field of the same name, so the sync action is not
            // touched.
            String action = intent.getAction();
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {

            }
        }
    }

    /**
     * Runs the chosen sync off the main thread. The listener callbacks write message, response and
     * failed, and onPostExecute reads them, so the result depends on what the callbacks have set
     * by the time the syncer calls return.
     */
    private class SyncApplication extends AsyncTask<String, Integer, String> {

        /**
         * Becomes "success" on a successful callback or carries the failure text; it is also what
         * doInBackground returns.
         */
        private String message = "";
        private String response;
        /**
         * Once set, no later success can overwrite the failure.
         */
        private boolean failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The swipe spinner is replaced by a blocking progress spinner for the length of the
            // task.
            swipeRefreshLayout.setRefreshing(false);
            Toasters.ShowProgressSpinner(context, null,
                    context.getString(R.string.processing), true);
        }

        @Override
        protected String doInBackground(String... arg) {
            try {
                TransactionSyncer syncer = new TransactionSyncer(context);
                syncer.setOnRequestListener(new HttpRequestListener() {
                    @Override
                    public void onStart(String fromWhere) {

                    }

                    @Override
                    public void onSuccess(final String fromWhere, final String response) {
                        // For an upload followed by a download, a failed upload keeps its failure
                        // message even if the download succeeds.
                        if (failed) {
                            return;
                        }
                        message = "success";
                        SyncApplication.this.response = response;
                    }

                    @Override
                    public void onFailure(final int statusCode, final String response, final String fromWhere) {
                        // The server's response text becomes the message shown in the failure
                        // dialog.
                        failed = true;
                        message = response;
                    }

                    @Override
                    public void onUpdate(int max, int progress, String what) {

                    }

                    @Override
                    public void onFinish(String fromWhere) {

                    }

                    @Override
                    public void showSpinner(boolean yes, String fromWhere) {

                    }
                });

                // Reads the shared action field set by the caller just before execute.
                switch (action) {
                    case "download":
                        syncer.downloadUndertimeList(employee.getId());
                        break;

                    // An upload is always followed by a download. The response kept for
                    // onPostExecute is the download's, which holds the list that
                    // receiveundertimeData expects. A failure of either call is kept.
                    case "upload":
                        syncer.uploadUnderTimeRequests(employee.getId());
                        syncer.downloadUndertimeList(employee.getId());
                        break;

                }

            } catch (Exception e) {
                // An exception replaces a success or appends to a failure a callback already set,
                // so the failure dialog may show both.
                message = ("success".equals(message) ? "" : message) + " failed " + e.getMessage();
            }
            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                Debugger.logD(result + " MESSAGE");
                // Checks the field rather than result, but both hold the same text that
                // doInBackground returned.
                if (message.contains("success")) {
                    // The saved response is the last successful callback's text and is parsed as a
                    // JSON object holding the records array.
                    receiveundertimeData(new JSONObject(response));
                    // Only a sync started after a saved form reports Edited or Created here; the
                    // flag is cleared so later syncs stay silent.
                    if (fromCreation){
                        Utility.setMessageDialog("Success",
                                "Undertime Application " + (selectedUndertime.getId() > 0 ? "Edited!" : "Created!"),
                                "",
                                getSupportFragmentManager());
                        fromCreation = false;
                    }
                } else {
                    // Shows the failure text, which may include both a server message and an
                    // exception message.
                    Utility.setMessageDialog("Failed", result,
                            "",
                            getSupportFragmentManager());
                }
                Toasters.HideLoadingSpinner();

                // The list is reloaded after a success or a failure, so it always shows what local
                // storage now holds.
                readRecords();

            } catch (Exception e) {
                Debugger.logD("onPostExecute " + e.getMessage());
            }

        }
    }

}
