/*
 * Lists one employee's official business applications from the local store and keeps them in step
 * with a server. When the options menu is created, the screen is wired and a first refresh starts.
 * A refresh runs SyncApplication in the background: it uploads and then downloads when this
 * employee has unsynced rows, and otherwise only downloads. On a reported success the downloaded
 * records are saved locally as synced, then the list is re-read and the sync menu item is shown
 * only while unsynced rows remain. The fields selectedOfficialBusiness, action and fromCreation
 * carry state from taps and results into these steps.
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
import com.drarovik.timekeeperusls.Adapters.OfficialBusinessAdapter;
import com.drarovik.timekeeperusls.Interfaces.HttpRequestListener;
import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.Models.Employee;
import com.drarovik.timekeeperusls.Models.OfficialBusiness;
import com.drarovik.timekeeperusls.Models.Workdays;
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
 * Acts as its own swipe-to-refresh listener and row-click listener, so both gestures come back to
 * onRefresh and onItemClick here.
 */
public class OfficialBusinessApplicationsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, OfficialBusinessAdapter.ItemClickListener {
    /**
     * The activity itself, used as the context for local loads, dialogs and the syncer.
     */
    private Context context = this;
    private OfficialBusinessAdapter officialBusinessAdapter;
    private Employee employee;
    private RecyclerView rcOfficialBusiness;
    /**
     * action is either "upload" or "download". It is set just before each SyncApplication is
     * executed and read in its background step.
     */
    private String employeeName, action;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ArrayList<OfficialBusiness> officialBusinessArrayList = new ArrayList<>();

    private TextView tvCount;
    private Workdays employeeWorkdays = new Workdays();
    /**
     * The row that the current dialog or edit screen acts on. It is replaced with a fresh instance
     * when the add button is pressed or the option dialog is cancelled.
     */
    private OfficialBusiness selectedOfficialBusiness = new OfficialBusiness();

    /**
     * Set when the create screen returns OK. The next successful sync then shows the "created"
     * dialog once and clears this flag.
     */
    private boolean fromCreation = false;

    /**
     * Assigned only in onCreateOptionsMenu. showSyncIcon uses it, which is why the first
     * readRecords is started from there rather than from onCreate.
     */
    private MenuItem menuSync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_official_business_applications);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The EMPLOYEE extra is required: the subtitle and every local query and sync call read
        // from it.
        employee = getIntent().getParcelableExtra("EMPLOYEE");
        // Only the first letter of a non-empty middle name is used. For example, "First",
        // "Middle", "Last" gives "First M. Last", and a null or empty middle name gives "First
        // Last".
        String middleInitial = employee.getMiddlename() != null && employee.getMiddlename().length() > 0
                ? employee.getMiddlename().charAt(0) + ". " : "";
        employeeName = employee.getFirstname() + " " + middleInitial + employee.getLastname();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sync, menu);
        menuSync = menu.findItem(R.id.action_sync);
        // The UI is set up and the first sync started only once menuSync exists, so showSyncIcon,
        // called at the end of readRecords, can reach it.
        initializeUI();
        onRefresh();
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.action_sync) {
            // The menu item always attempts an upload; uploadOfficialBusiness does its own network
            // and empty-data checks.
            uploadOfficialBusiness();
        }
        return super.onOptionsItemSelected(menuItem);
    }
    private void showSyncIcon()
    {
        try {
            // Counts this employee's unsynced rows in the current company. Any exception is only
            // logged, and the icon keeps its previous visibility.
            String condition = "WHERE isSync = 0 AND employeeId = " + employee.getId() +
                    " AND company_id = " + UserSession.getCompanyId(context);
            menuSync.setVisible(OfficialBusiness.load(context,condition).size()>0);
        }catch (Exception e){
            Debugger.logD("Exception showSyncIcon err " + e);
        }
    }
    private void initializeUI()
    {
        // The toolbar was installed as the support action bar in onCreate, so the action bar is
        // available here.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Official Business Applications");
        actionBar.setSubtitle(employeeName);
        rcOfficialBusiness = findViewById(R.id.rcOfficialBusiness);
        tvCount = findViewById(R.id.tvCount);

        FloatingActionButton fabAdd = findViewById(R.id.fab);
        swipeRefreshLayout = findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Five colours are passed, and the refresh indicator cycles through them.
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorAccent),
                getResources().getColor(android.R.color.holo_red_dark),
                getResources().getColor(android.R.color.holo_blue_dark),
                getResources().getColor(android.R.color.holo_orange_dark));
        swipeRefreshLayout.setProgressViewOffset(false, getResources().getDimensionPixelSize(R.dimen.refresher_offset),
                getResources().getDimensionPixelSize(R.dimen.refresher_offset_end));

        // Creating a new application needs a network connection. The selection left by an earlier
        // tap is cleared first, so the create screen does not open on an old row.
        fabAdd.setOnClickListener(view -> {
            if (Utility.haveNetworkConnection(context)) {
                selectedOfficialBusiness = new OfficialBusiness();
                openCreateOfficialBusinessActivity();
            } else {
                Utility.setMessageDialog("Warning", context.getString(R.string.internet_required), "", getSupportFragmentManager());
            }
        });
    }
    /**
     * Re-reads the list from the local store and builds a new adapter on each call. It is used
     * after every sync, after a delete, and when a refresh happens offline.
     */
    private void readRecords()
    {
        int employeeId = employee.getId();
        int companyId = UserSession.getCompanyId(context);
        // companyId above and this second session read are used for the same company filter.
        String condition = "WHERE isSync = 0 AND employeeId = " + employeeId +
                " AND company_id = " + UserSession.getCompanyId(context);

        // Unsynced applications are listed first when there are any
        officialBusinessArrayList = OfficialBusiness.load(OfficialBusinessApplicationsActivity.this,
                OfficialBusiness.load(context,condition).size() != 0 ?
                        "WHERE employeeId = " + employeeId +
                                " AND company_id = " + companyId +
                                " ORDER BY isSync = 1 " :
                        "WHERE employeeId = " + employeeId +
                                " AND company_id = " + companyId +
                                " ORDER BY id ");

        // Replacing the layout manager and adapter each time drops the old list object, so no
        // stale rows stay on screen.
        rcOfficialBusiness.setLayoutManager(new LinearLayoutManager(context));
        officialBusinessAdapter = new OfficialBusinessAdapter(context, officialBusinessArrayList);
        officialBusinessAdapter.setClickListener(this);
        rcOfficialBusiness.setAdapter(officialBusinessAdapter);
        // The count label appears only above four rows. For example, 5 rows shows "5
        // Applications", and 4 rows hides the label.
        if (officialBusinessArrayList.size() > 4) {
            tvCount.setText(officialBusinessArrayList.size() + " Applications");
            tvCount.setVisibility(View.VISIBLE);
        } else {
            tvCount.setText("");
            tvCount.setVisibility(View.GONE);
        }
        // Called last so the sync icon matches the rows just loaded.
        showSyncIcon();
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position comes from the current adapter, which readRecords rebuilds, so it indexes
        // the list now shown.
        selectedOfficialBusiness = officialBusinessAdapter.getItem(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(selectedOfficialBusiness.isSync() ? "Option" : "Options");
        // Synced rows get the lv_option4 labels and unsynced rows get lv_option3. Choices are
        // matched by their text, so each array entry must equal one of the case labels below; any
        // other text does nothing.
        String[] options = getResources().getStringArray(R.array.lv_option3);
        String[] uploadOnly = getResources().getStringArray(R.array.lv_option4);
        final String[] listOptions = selectedOfficialBusiness.isSync() ? uploadOnly : options;
        builder.setItems(listOptions, (dialog, which) -> {
            switch (listOptions[which]) {
                case "View/Edit":
                case "View":
                    openCreateOfficialBusinessActivity();
                    break;
                case "Delete":
                    confirmDelete();
                    break;
                case "Upload":
                    uploadOfficialBusiness();
                    break;
            }
        });
        // Only cancelling resets the selection. Choosing an option keeps it for the edit screen,
        // the delete dialog or the upload.
        builder.setOnCancelListener(dialog -> selectedOfficialBusiness = new OfficialBusiness());
        builder.show();
    }
    /**
     * The employee is always passed. The selected application is passed only when its id is above
     * 0, which marks it as an existing row to view or edit. Request code 99 is matched in
     * onActivityResult.
     */
    private void openCreateOfficialBusinessActivity()
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable("SELECTED_OFFICIAL_BUSINESS", selectedOfficialBusiness);
        Intent intent = new Intent();
        intent.setClass(context, CreateOfficialBusinessActivity.class);
        intent.putExtra("EMPLOYEE", employee);
        if (selectedOfficialBusiness.getId()>0){
            intent.putExtras(bundle);
        }
        startActivityForResult(intent,99);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intentData) {
        super.onActivityResult(requestCode, resultCode, intentData);
        // Only an OK result from the create screen triggers a refresh. A cancelled screen leaves
        // the list as it is.
        if (requestCode == 99 && resultCode == RESULT_OK) {
            fromCreation = true;
            onRefresh();
        }
    }
    private void uploadOfficialBusiness() {
        if (Utility.haveNetworkConnection(context)) {
            // Unlike onRefresh and showSyncIcon, this check counts unsynced rows across the whole
            // company, not just this employee, while the sync itself is given this employee's id.
            String condition = "WHERE isSync = 0 AND company_id = " + UserSession.getCompanyId(context);
            if (OfficialBusiness.load(context, condition).size()== 0) {
                Utility.setMessageDialog("Warning", getResources().getString(R.string.no_data_to_upload), "", getSupportFragmentManager());
            } else {
                action = "upload";
                // A new task is created each time because an AsyncTask instance can be executed
                // only once.
                SyncApplication syncWorkDay = new SyncApplication();
                syncWorkDay.execute();
            }
        } else {
            Utility.setMessageDialog("Warning", getResources().getString(R.string.internet_required), "", getSupportFragmentManager());
        }
    }
    private void confirmDelete()
    {
        DialogInterface.OnClickListener onClickListener = new  DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteRecord();
            }
        };

        // The message ends with the date range for "whole" applications and with the single date
        // for "hours" applications. Any other day value leaves the text ending after "on" and a
        // line break.
        String description = "Delete Official Business Application on\n";

        if(selectedOfficialBusiness.getDay().equals("whole")){
            description += DateToString.displayFormat2(selectedOfficialBusiness.getDateFrom()) + " to " + DateToString.displayFormat(selectedOfficialBusiness.getDateTo()) + "?";
        }else if(selectedOfficialBusiness.getDay().equals("hours")) {
            description += DateToString.displayFormat(selectedOfficialBusiness.getHalfDayDate()) + "?";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Confirm Delete");
        builder.setMessage(description);
        builder.setPositiveButton(android.R.string.yes, onClickListener);
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }
    private void deleteRecord() {
        // The local row is removed first, then the audit log entry is written and the list is
        // re-read, so the row disappears from the screen immediately.
        selectedOfficialBusiness.delete(context);

        AuditLog.saveAuditLog(context, "OFFICIAL BUSINESS", "DELETE","SUCCESS", employeeName + "");
        Utility.setMessageDialog("Success", "Official Business Application Deleted!", "", getSupportFragmentManager());
        readRecords();
    }
    /**
     * Stores the server's list for this employee. If "records" is missing, the exception comes
     * before deleteSelected, so local rows stay. If one record fails to parse, records saved
     * before it remain and the rest are skipped, and the error is only logged.
     */
    private void receiveOfficialBusinessData(JSONObject response) {
        try {
            JSONArray jsonArray = response.getJSONArray("records");
            OfficialBusiness.deleteSelected(context, employee.getId());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                OfficialBusiness officialBusiness = new OfficialBusiness();
                // Only "whole" is treated as a full-day range with no times. Every other ob_type
                // is stored as "hours", with date_from also used as the half-day date and the two
                // times kept.
                if(jsonObject.getString("ob_type").equals("whole")){
                    officialBusiness.setDay("whole");
                    officialBusiness.setDateFrom(DateTimeHandler.convertStringtoDate2(jsonObject.getString("date_from")));
                    officialBusiness.setDateTo(DateTimeHandler.convertStringtoDate2(jsonObject.getString("date_to")));
                    officialBusiness.setTimeFrom(null);
                    officialBusiness.setTimeTo(null);
                }else{
                    officialBusiness.setDay("hours");
                    officialBusiness.setDateFrom(DateTimeHandler.convertStringtoDate2(jsonObject.getString("date_from")));
                    officialBusiness.setDateTo(DateTimeHandler.convertStringtoDate2(jsonObject.getString("date_to")));
                    officialBusiness.setHalfDayDate(DateTimeHandler.convertStringtoDate2(jsonObject.getString("date_from")));
                    officialBusiness.setTimeFrom(jsonObject.getString("time_from"));
                    officialBusiness.setTimeTo(jsonObject.getString("time_to"));
                }

                // Saved as synced, so downloaded rows never count toward the unsynced checks that
                // pick upload or download.
                officialBusiness.setSync(true);
                officialBusiness.setEmployeeName(employeeName);
                officialBusiness.setEmployeeId(employee.getId());
                officialBusiness.setReason(jsonObject.getString("reason"));
                officialBusiness.setStatus(jsonObject.getString("status"));
                officialBusiness.setDateRequestedString(DateTimeHandler.timeDisplay(jsonObject.getString("requested_date")));

                // org.json's getString returns the text "null" for a JSON null, so isNull is
                // checked first and an empty string is stored instead. The same pattern covers
                // each review, recommend and approve field.
                officialBusiness.setReviewedBy(jsonObject.isNull("reviewed_by") ? "" : jsonObject.getString("reviewed_by"));
                officialBusiness.setReviewStatus(jsonObject.isNull("review_status") ? "" : jsonObject.getString("review_status"));
                officialBusiness.setReviewedStatus(jsonObject.isNull("reviewed_status") ? "" : jsonObject.getString("reviewed_status"));
                officialBusiness.setReviewedRemarks(jsonObject.isNull("reviewed_remarks") ? "" : jsonObject.getString("reviewed_remarks"));
                officialBusiness.setReviewedDate(jsonObject.isNull("reviewed_date") ? "" :
                        DateTimeHandler.timeDisplay(jsonObject.getString("reviewed_date")));

                officialBusiness.setRecommendedBy(jsonObject.isNull("recommended_by") ? "" : jsonObject.getString("recommended_by"));
                officialBusiness.setRecommendStatus(jsonObject.isNull("recommend_status") ? "" : jsonObject.getString("recommend_status"));
                officialBusiness.setRecommendedStatus(jsonObject.isNull("recommended_status") ? "" : jsonObject.getString("recommended_status"));
                officialBusiness.setRecommendedRemarks(jsonObject.isNull("recommended_remarks") ? "" : jsonObject.getString("recommended_remarks"));
                officialBusiness.setRecommendedDate(jsonObject.isNull("recommended_date") ? "" :
                        DateTimeHandler.timeDisplay(jsonObject.getString("recommended_date")));

                officialBusiness.setApprovedBy(jsonObject.isNull("approved_by") ? "" : jsonObject.getString("approved_by"));
                officialBusiness.setApproveStatus(jsonObject.isNull("approve_status") ? "" : jsonObject.getString("approve_status"));
                officialBusiness.setApprovedStatus(jsonObject.isNull("approved_status") ? "" : jsonObject.getString("approved_status"));
                officialBusiness.setApprovedRemarks(jsonObject.isNull("approved_remarks") ? "" : jsonObject.getString("approved_remarks"));
                officialBusiness.setApprovedDate(jsonObject.isNull("approved_date") ? "" :
                        DateTimeHandler.timeDisplay(jsonObject.getString("approved_date")));
                officialBusiness.save(context);
            }
        } catch (Exception e) {
            Debugger.logD("receiveOfficialBusinessData " + e.getMessage());
        }
    }
    @Override
    public void onRefresh() {

        // With a network, pending local rows for this employee are uploaded first and then the
        // list is downloaded; with no pending rows, the list is only downloaded. Offline, the
        // spinner is stopped and the local rows are shown as they are.
        if (Utility.haveNetworkConnection(context)) {
            String condition = "WHERE isSync = 0 AND employeeId = " + employee.getId() +
                    " AND company_id = " + UserSession.getCompanyId(context);

            action = OfficialBusiness.load(context,condition).size() != 0 ? "upload" : "download";
            SyncApplication syncWorkDay = new SyncApplication();
            syncWorkDay.execute();
        } else {
            swipeRefreshLayout.setRefreshing(false);
            readRecords();
        }
    }

    /**
     * Runs the server calls off the main thread and reports the outcome through the message,
     * response and failed fields. The listener callbacks write these fields, and onPostExecute
     * reads them.
     */
    private class SyncApplication extends AsyncTask<String, Integer, String> {
        private String message = "";
        /**
         * Holds the text from the most recent success callback that was accepted. onPostExecute
         * parses it as JSON with a "records" array.
         */
        private String response;
        private boolean failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The swipe indicator is stopped because the modal progress spinner takes its place
            // until onPostExecute.
            swipeRefreshLayout.setRefreshing(false);
            Toasters.ShowProgressSpinner(context, null, context.getString(R.string.processing), true);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // A failure is kept once reported, so a later success does not replace it. With no
                // failure, the result reflects the last call that reported back.
                final TransactionSyncer transactionSyncer = new TransactionSyncer(context);
                transactionSyncer.setOnRequestListener(new HttpRequestListener() {
                    @Override
                    public void onStart(String tag) {}
                    @Override
                    public void onUpdate(int status, int progressCount, String transactionTypes) {}
                    @Override
                    public void showSpinner(final boolean visible, final String errorMsg) {}
                    @Override
                    public void onSuccess(String tag, final String successMessage) {
                        if (failed) {
                            return;
                        }
                        message = "success";
                        response = successMessage;
                    }
                    @Override
                    public void onFailure(int statusCode, String errorMsg, String transactionTypes) {
                        failed = true;
                        message = errorMsg;
                    }

                    @Override
                    public void onFinish(String s) {}
                });
                switch (action) {
                    case "upload":
                        // Uploading is always followed by a download, so the list shown afterwards
                        // reflects the server's copy, including rows that were just sent.
                        transactionSyncer.uploadOfficialBusinessRequests(employee.getId());
                        transactionSyncer.downloadOfficialBusinessList(employee.getId());
                        break;
                    case "download":
                        transactionSyncer.downloadOfficialBusinessList(employee.getId());
                        break;
                }
            } catch (Exception e) {
                // Exception text replaces a success or is appended to a failure, so it appears in
                // the "Failed" dialog because message then does not contain "success".
                message = ("success".equals(message) ? "" : message) + " Exception " + e.getMessage();
            }
            // If no callback ran and nothing was thrown, message is still empty, so onPostExecute
            // takes the failure branch with empty text.
            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Example: an upload and then a download both report success. message is "success"
                // and response holds the download's text, because it reported last. If the upload
                // had failed, the later success would be ignored and the failure text would be
                // shown.
                if (message.contains("success")) {
                    receiveOfficialBusinessData(new JSONObject(response));
                    if(fromCreation){
                        fromCreation = false;
                        Utility.setMessageDialog("Success", context.getString(R.string.successfully_created), "", getSupportFragmentManager());
                    }
                } else {
                    // result is the string returned by doInBackground, which is the same text as
                    // message.
                    Utility.setMessageDialog("Failed", result, "", getSupportFragmentManager());
                }
                // The list is re-read on both branches, so local rows still appear after a failed
                // sync.
                readRecords();
                Toasters.HideLoadingSpinner();
            } catch (Exception e) {
                Debugger.logD("onPostExecute " + e.getMessage());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Foreground dispatch is enabled only on devices that support NFC. With null filters and
        // tech lists, every discovered tag is delivered to this activity as ACTION_TAG_DISCOVERED.
        if (Utility.isNfcSupported(context)) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    new Intent(this, getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    0);
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Foreground dispatch has to be disabled before the activity leaves the foreground. Doing
        // it here pairs with enabling it in onResume.
        if (Utility.isNfcSupported(context)) {
            NfcAdapter.getDefaultAdapter(context).disableForegroundDispatch(this);
        }
    }
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Utility.isNfcSupported(context)) {
            // This local variable hides the field with the same name, so a tag intent does not
            // change the sync choice.
            String action = intent.getAction();
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            }
        }
    }
}
