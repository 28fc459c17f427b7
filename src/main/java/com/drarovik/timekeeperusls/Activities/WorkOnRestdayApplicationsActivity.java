package com.drarovik.timekeeperusls.Activities;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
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

import com.drarovik.timekeeperusls.Adapters.WorkOnRestDayAdapter;
import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.Interfaces.HttpRequestListener;
import com.drarovik.timekeeperusls.Models.Attachment;
import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.Models.Employee;
import com.drarovik.timekeeperusls.Models.WorkOnRestday;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateTimeHandler;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.Toasters;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.drarovik.timekeeperusls.Utils.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lists one employee's work-on-rest-day applications for the current company and syncs them with the
 * server, like UndertimeApplicationsActivity.
 */
public class WorkOnRestdayApplicationsActivity extends BaseActivity implements WorkOnRestDayAdapter.ItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private Context context = this;
    private RecyclerView rcWorkOnRestday;
    private WorkOnRestDayAdapter workOnRestDayAdapter;
    private TextView tvCount;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MenuItem menuSync;
    private Employee employee;
    private String employeeName;
    private WorkOnRestday selectedWorkOnRestday = new WorkOnRestday();
    private boolean fromCreation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.undertime_applications_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        employee = getIntent().getParcelableExtra("EMPLOYEE");
        String middleInitial = employee.getMiddlename() != null && employee.getMiddlename().length() > 0
                ? employee.getMiddlename().charAt(0) + ". " : "";
        employeeName = employee.getFirstname() + " " + middleInitial + employee.getLastname();
    }

    /**
     * The views are set up here, after menuSync exists, because readRecords ends in showSyncIcon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sync, menu);
        menuSync = menu.findItem(R.id.action_sync);
        initializeUI();
        onRefresh();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sync) {
            uploadWorkOnRestday();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initializeUI() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Work on Restday Applications");
        actionBar.setSubtitle(employeeName);
        rcWorkOnRestday = findViewById(R.id.rcUndertime);
        tvCount = findViewById(R.id.tvCount);
        swipeRefreshLayout = findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
        findViewById(R.id.fab).setOnClickListener(view -> {
            selectedWorkOnRestday = new WorkOnRestday();
            openCreateRestDayActivity();
        });
    }

    private String employeeFilter() {
        return "WHERE employeeId = " + employee.getId() + " AND company_id = " + UserSession.getCompanyId(context);
    }

    private boolean hasUnsynced() {
        return WorkOnRestday.load(context, employeeFilter() + " AND isSync = 0").size() > 0;
    }

    private void readRecords() {
        ArrayList<WorkOnRestday> workOnRestdays = WorkOnRestday.load(context, employeeFilter() + " ORDER BY isSync, id");
        rcWorkOnRestday.setLayoutManager(new LinearLayoutManager(context));
        workOnRestDayAdapter = new WorkOnRestDayAdapter(context, workOnRestdays);
        workOnRestDayAdapter.setClickListener(this);
        rcWorkOnRestday.setAdapter(workOnRestDayAdapter);
        tvCount.setText(workOnRestdays.size() > 4 ? workOnRestdays.size() + " Applications" : "");
        tvCount.setVisibility(workOnRestdays.size() > 4 ? View.VISIBLE : View.GONE);
        showSyncIcon();
    }

    private void showSyncIcon() {
        if (menuSync != null) {
            menuSync.setVisible(hasUnsynced());
        }
    }

    private void uploadWorkOnRestday() {
        if (!Utility.haveNetworkConnection(context)) {
            Utility.setMessageDialog("Warning", getString(R.string.internet_required), "", getSupportFragmentManager());
        } else if (!hasUnsynced()) {
            Utility.setMessageDialog("Warning", getString(R.string.no_restday_to_sync), "", getSupportFragmentManager());
        } else {
            new SyncApplication(true).execute();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        selectedWorkOnRestday = workOnRestDayAdapter.getItem(position);
        final String[] options = getResources().getStringArray(selectedWorkOnRestday.isSync() ? R.array.lv_option4 : R.array.lv_option3);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Options");
        builder.setItems(options, (dialog, which) -> {
            switch (options[which]) {
                case "View/Edit":
                case "View":
                    openCreateRestDayActivity();
                    break;
                case "Upload":
                    uploadWorkOnRestday();
                    break;
                case "Delete":
                    confirmDelete();
                    break;
            }
        });
        builder.setOnCancelListener(dialog -> selectedWorkOnRestday = new WorkOnRestday());
        builder.show();
    }

    private void openCreateRestDayActivity() {
        Intent intent = new Intent(context, CreateRestDayActivity.class);
        intent.putExtra("EMPLOYEE_ID", employee.getId());
        intent.putExtra("EMPLOYEE_NAME", employeeName);
        if (selectedWorkOnRestday.getId() > 0) {
            intent.putExtra("SELECTED_WORKONRESTDAY", selectedWorkOnRestday);
        }
        startActivityForResult(intent, 99);
    }

    /**
     * A saved application is synced at once when online; the success message then follows the
     * sync. Offline it shows now.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 99 && resultCode == RESULT_OK) {
            if (Utility.haveNetworkConnection(context) && hasUnsynced()) {
                fromCreation = true;
                new SyncApplication(true).execute();
            } else {
                Utility.setMessageDialog("Success", savedMessage(), "", getSupportFragmentManager());
                readRecords();
            }
        }
    }

    private String savedMessage() {
        return "Work on Restday Application " + (selectedWorkOnRestday.getId() > 0 ? "Edited!" : "Created!");
    }

    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Confirm Delete");
        builder.setMessage("Delete Work on Restday Application on\n" + DateToString.displayFormat(selectedWorkOnRestday.getDate()) + "?");
        builder.setPositiveButton(android.R.string.yes, (dialog, which) -> deleteRecord());
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    private void deleteRecord() {
        selectedWorkOnRestday.delete(context);
        DbAdapter dbAdapter = new DbAdapter(context);
        dbAdapter.open();
        ArrayList<Attachment> attachments = Attachment.read(" WHERE is_synced = 0 AND reference_no = "
                + DatabaseUtils.sqlEscapeString(String.valueOf(selectedWorkOnRestday.getReferenceNo())), dbAdapter);
        dbAdapter.close();
        for (Attachment attachment : attachments) {
            attachment.delete(context);
        }
        AuditLog.saveAuditLog(context, "WORK ON REST DAY", "DELETE", "SUCCESS", employeeName);
        Utility.setMessageDialog("Success", "Work on Restday Application Deleted!", "", getSupportFragmentManager());
        readRecords();
    }

    @Override
    public void onRefresh() {
        if (Utility.haveNetworkConnection(context)) {
            new SyncApplication(hasUnsynced()).execute();
        } else {
            swipeRefreshLayout.setRefreshing(false);
            readRecords();
        }
    }

    /**
     * Replaces the employee's synced rows with the server's list, stored as synced. Review flags
     * are kept as "true", "false" or "null", as WorkOnRestDayAdapter reads them.
     */
    private void receiveWorkOnRestdayData(JSONObject response) {
        try {
            JSONArray records = response.getJSONArray("records");
            DbAdapter dbAdapter = new DbAdapter(context);
            dbAdapter.open();
            WorkOnRestday.deleteSelected(context, employee.getId(), dbAdapter);
            for (int i = 0; i < records.length(); i++) {
                JSONObject child = records.getJSONObject(i);
                WorkOnRestday workOnRestday = new WorkOnRestday();
                workOnRestday.setSync(true);
                workOnRestday.setEmployeeId(employee.getId());
                workOnRestday.setEmployeeName(employeeName);
                workOnRestday.setHours(child.getDouble("hours"));
                workOnRestday.setReason(child.getString("reason"));
                workOnRestday.setRemarks(text(child, "remarks"));
                workOnRestday.setDate(DateTimeHandler.convertStringtoDate2(child.getString("date")));
                workOnRestday.setDateRequestedString(DateTimeHandler.timeDisplay(child.getString("requested_date")));
                workOnRestday.setReferenceNo(child.isNull("reference_no") ? null : child.getString("reference_no"));
                workOnRestday.setIsOffsetHours(flag(child, "apply_offset_hours"));
                workOnRestday.setReviewedBy(text(child, "reviewed_by"));
                workOnRestday.setReviewStatus(flag(child, "is_reviewed"));
                workOnRestday.setReviewedStatus(text(child, "reviewed_status"));
                workOnRestday.setReviewedRemarks(text(child, "reviewed_remarks"));
                workOnRestday.setReviewedDate(date(child, "reviewed_date"));
                workOnRestday.setRecommendedBy(text(child, "recommended_by"));
                workOnRestday.setRecommendStatus(flag(child, "is_recommended"));
                workOnRestday.setRecommendedStatus(text(child, "recommended_status"));
                workOnRestday.setRecommendedRemarks(text(child, "recommended_remarks"));
                workOnRestday.setRecommendedDate(date(child, "recommended_date"));
                workOnRestday.setApprovedBy(text(child, "approved_by"));
                workOnRestday.setApproveStatus(flag(child, "is_approved"));
                workOnRestday.setApprovedStatus(text(child, "approved_status"));
                workOnRestday.setApprovedRemarks(text(child, "approved_remarks"));
                workOnRestday.setApprovedDate(date(child, "approved_date"));
                workOnRestday.save(context, dbAdapter);
            }
            dbAdapter.close();
        } catch (Exception e) {
            Debugger.logD("receiveWorkOnRestdayData " + e.getMessage());
        }
    }

    private static String text(JSONObject child, String key) throws JSONException {
        return child.isNull(key) ? "" : child.getString(key);
    }

    private static String date(JSONObject child, String key) throws JSONException {
        return child.isNull(key) ? "" : DateTimeHandler.timeDisplay(child.getString(key));
    }

    private static String flag(JSONObject child, String key) throws JSONException {
        return child.isNull(key) ? "null" : String.valueOf(child.getBoolean(key));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Utility.isNfcSupported(context)) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            NfcAdapter.getDefaultAdapter(context).enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Utility.isNfcSupported(context)) {
            NfcAdapter.getDefaultAdapter(context).disableForegroundDispatch(this);
        }
    }

    /**
     * Uploads the employee's pending rows when asked, then downloads the server's list. The
     * syncer calls return after their listener has run, so message and response hold the outcome
     * of the last call.
     */
    private class SyncApplication extends AsyncTask<String, Integer, String> {
        private final boolean upload;
        private String message = "";
        private String response;

        SyncApplication(boolean upload) {
            this.upload = upload;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeRefreshLayout.setRefreshing(false);
            Toasters.ShowProgressSpinner(context, null, context.getString(R.string.processing), true);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                TransactionSyncer syncer = new TransactionSyncer(context);
                syncer.setOnRequestListener(new HttpRequestListener() {
                    @Override
                    public void showSpinner(boolean show, String text) {
                    }

                    @Override
                    public void onStart(String source) {
                    }

                    @Override
                    public void onSuccess(String source, String result) {
                        message = "success";
                        response = result;
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage, String source) {
                        message = errorMessage;
                    }

                    @Override
                    public void onFinish(String source) {
                    }

                    @Override
                    public void onUpdate(int downloaded, int totalSize, String source) {
                    }
                });
                if (upload) {
                    syncer.uploadWorkOnRestDayRequests(employee.getId());
                }
                syncer.downloadWorkRestDayList(employee.getId());
            } catch (Exception e) {
                message += " failed " + e.getMessage();
            }
            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (result.contains("success")) {
                    receiveWorkOnRestdayData(new JSONObject(response));
                    if (fromCreation) {
                        Utility.setMessageDialog("Success", savedMessage(), "", getSupportFragmentManager());
                    }
                } else {
                    Utility.setMessageDialog("Failed", result, "", getSupportFragmentManager());
                }
            } catch (Exception e) {
                Debugger.logD("onPostExecute " + e.getMessage());
            }
            fromCreation = false;
            Toasters.HideLoadingSpinner();
            readRecords();
        }
    }
}
