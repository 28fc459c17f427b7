/*
 * Shows employee deductions whose is_synced is 0 for the session's company in a RecyclerView, lets
 * the user delete one, and uploads them on demand. The adapter calls back onItemClick, which
 * stores the row in selectedEmployeeDeduction and opens an options dialog. Choosing Delete leads
 * through confirmDelete to deleteCashAdvance, which deletes the row, reports, logs and rebuilds
 * the list. The sync menu item runs uploadCashAdvance, which checks the network and the pending
 * rows before it starts UploadCashAdvance. That task calls TransactionSyncer off the UI thread,
 * collects callback text in message and errCode, then shows a result dialog and rebuilds the list.
 */
package com.drarovik.timekeeperusls.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.drarovik.timekeeperusls.Adapters.DeductionAdapter;
import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.Models.EmployeeDeduction;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.Toasters;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implementing the adapter's click interface lets the adapter call onItemClick on this activity
 * once it is registered in initializeUI.
 */
public class UnsyncedCashAdvanceActivity extends BaseActivity implements DeductionAdapter.ItemClickListener {
    private Context context;
    private MenuItem menuSync;
    private ArrayList<EmployeeDeduction> employeeDeductionArrayList;
    private DeductionAdapter deductionAdapter;
    private FloatingActionButton fabDeduction;

    /**
     * Set by onItemClick and read by confirmDelete and deleteCashAdvance; cancelling the options
     * dialog replaces it with an empty EmployeeDeduction.
     */
    private EmployeeDeduction selectedEmployeeDeduction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deduction_activity);
        context = UnsyncedCashAdvanceActivity.this;
        setTitle("Unsynced Cash Advance");
        // loadData must run first because initializeUI builds the adapter over
        // employeeDeductionArrayList.
        loadData();
        initializeUI();
    }

    // Activity Functions --------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sync, menu);
        menuSync = menu.findItem(R.id.action_sync);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sync) {
            // Only the sync item starts an upload; the superclass still receives every item and
            // its result is returned.
            uploadCashAdvance();
        }
        return super.onOptionsItemSelected(item);
    }
    //--------------------------------------------------------------------------------------------//
    // Initialize Views
    private void initializeUI() {
        RecyclerView recyclerView = findViewById(R.id.rc_deduction);
        fabDeduction = findViewById(R.id.fab_deduction);
        // The layout's floating button stays hidden on this screen.
        fabDeduction.setVisibility(View.GONE);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // A new adapter is created on every call, and initializeUI runs again after deletes and
        // uploads, so each call replaces the previous adapter.
        deductionAdapter = new DeductionAdapter(context, employeeDeductionArrayList, true);
        deductionAdapter.setClickListener(UnsyncedCashAdvanceActivity.this);
        recyclerView.setAdapter(deductionAdapter);
    }

    private void loadData() {
        // Columns are qualified with the employeeDeductions table and the company id is
        // concatenated in. uploadCashAdvance builds the same clause, so the list and the
        // pre-upload check select the same rows.
        String whereClause = "WHERE employeeDeductions.is_synced = 0 AND employeeDeductions.company_id = "
                + UserSession.getCompanyId(context);
        employeeDeductionArrayList = EmployeeDeduction.read(context, whereClause);
    }
    //--------------------------------------------------------------------------------------------//


    // Upload Cash Advance Application
    private void uploadCashAdvance() {
        if (Utility.haveNetworkConnection(context)) {
            String whereClause = "WHERE employeeDeductions.is_synced = 0 AND employeeDeductions.company_id = "
                    + UserSession.getCompanyId(context);

            // The rows are read again here; an empty result shows a warning and starts no task.
            if (EmployeeDeduction.read(context, whereClause).size() == 0) {
                Utility.setMessageDialog("Warning", getResources()
                        .getString(R.string.no_data_to_upload), "", getSupportFragmentManager());
            } else {
                // A new task is created on each tap because an AsyncTask instance can be executed
                // only once.
                new UploadCashAdvance(context).execute();
            }
        } else {
            Utility.setMessageDialog("Warning", getResources()
                    .getString(R.string.internet_required), "", getSupportFragmentManager());
        }
    }
    //--------------------------------------------------------------------------------------------//


    // Delete Record
    private void confirmDelete() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteCashAdvance();
            }
        };

        // The prompt names the employee, so getEmployee() must return an object for the selected
        // row.
        String message = "Delete Cash Advance Application of\n" + selectedEmployeeDeduction.getEmployee().getFullName() + "?";

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Confirm Delete");
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.yes, dialogClickListener);
        // Only Yes leads to deleteCashAdvance; No has no listener and just dismisses the dialog.
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }



    private void deleteCashAdvance() {
        // The success dialog comes before the audit entry and the refresh. The employee name is
        // then read from the in-memory object after the delete.
        selectedEmployeeDeduction.delete(context);

        Utility.setMessageDialog("Success", "Cash Advance Application Deleted!", "",
                getSupportFragmentManager());

        AuditLog.saveAuditLog(context, "CASH ADVANCE", "DELETE", "SUCCESS",
                "" + selectedEmployeeDeduction.getEmployee().getFullName());

        updateCashAdvanceAdapter();
    }

    private void updateCashAdvanceAdapter() {
        // Reloads the rows, then initializeUI builds a fresh adapter over them;
        // notifyDataSetChanged acts on that new adapter.
        loadData();
        initializeUI();
        deductionAdapter.notifyDataSetChanged();
    }
    //--------------------------------------------------------------------------------------------//


    // Upload Cash Advance Application Async Task
    class UploadCashAdvance extends AsyncTask<String, Integer, String> {

        private Context context;
        String message = "";
        /**
         * Starts at 0 and is set to 1 by any error; onPostExecute tests it before "success".
         */
        int errCode;

        public UploadCashAdvance(Context context) {
            this.context = context;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the background work; onPostExecute hides it.
            Toasters.ShowProgressSpinner(context, null, context.getString(R.string.uploading), true);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Runs off the UI thread. The listener is registered before
                // uploadEmployeeDeduction is called, and message is returned as it stands when
                // that call returns.
                TransactionSyncer transactionSyncer = new TransactionSyncer(context);

                transactionSyncer.setOnRequestListener(new TransactionSyncer.OnRequestEnding() {
                    @Override
                    public void onError(String errorMessage) {
                        // Errors accumulate in message separated by spaces. Once set, errCode
                        // stays 1 for the run.
                        message += (" " + errorMessage);
                        errCode = 1;

                    }

                    @Override
                    public void onSend(boolean status) {
                        // status is not checked, and "success" is appended with no separator, e.g.
                        // an error "E" then a send gives " Esuccess".
                        message += "success";

                    }
                });
                transactionSyncer.uploadEmployeeDeduction(0);
            } catch (Exception e) {
                // An exception extends message and sets errCode to 1, so the Failed dialog shows.
                message += " failed " + e.getMessage();
                errCode = 1;
            }

            return message;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // Errors win over success: any error gives the Failed dialog. Success appears
                // only when no error occurred.
                if (errCode != 1 && message.contains("success")) {
                    Utility.setMessageDialog("Success", "Successfully uploaded", "",
                            getSupportFragmentManager());
                } else if (errCode == 1) {
                    // Shows the collected text, which begins with a space.
                    Utility.setMessageDialog("Failed", s, "",
                            getSupportFragmentManager());
                }
                // Runs after either branch. When there is no error and no "success" no dialog
                // shows, but the spinner is still hidden and the list rebuilt.
                Toasters.HideLoadingSpinner();
                loadData();
                initializeUI();
            } catch (Exception e) {
                // Exceptions from the dialogs, the spinner or the reload are only logged, and any
                // steps after the one that threw are skipped.
                Debugger.logD("err " + e.getMessage());
            }

        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // position indexes the adapter's current rows, which initializeUI built from the last
        // loadData.
        selectedEmployeeDeduction = deductionAdapter.getItem(position);
        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("Options");

        // Get String Array from String.xml
        String[] s = getResources().getStringArray(R.array.lv_options2);

        // Synced records don't get the last option
        String[] ss = Arrays.copyOf(s, s.length-1);
        // Copying with length minus one drops the last entry, e.g. three options become two;
        // lv_options2 needs at least one entry or copyOf throws on the negative length.
        if (selectedEmployeeDeduction.isSynced()) s = ss;
        // s may be reassigned above, so the listener captures this final copy.
        final String[] finalOptions = s;

        // Show Dialog
        dialog.setItems(s, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Calling equals on the constant keeps a null entry from throwing; only an option
                // reading exactly Delete acts.
                if ("Delete".equals(finalOptions[which])) {
                    confirmDelete();
                }
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                selectedEmployeeDeduction = new EmployeeDeduction();
            }
        });
        dialog.show();
    }
}
