/*
 * Lists leave records from Leave.readUnsyncedRecords, lets the user delete one, and uploads the
 * company's unsynced leave on demand. A row tap stores the row in selectedLeave and opens an
 * options dialog. Delete goes through confirmDelete, which words its prompt by the leave's day
 * type, to deleteRecord, which deletes, logs and refills the adapter. The sync item runs
 * uploadLeave, which checks the network and the pending count before it starts
 * UploadLeaveApplication. That task calls TransactionSyncer off the UI thread, gathers callback
 * text in message and errCode, then shows a result dialog and rebuilds the list.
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
import android.widget.AdapterView;
import android.widget.ListView;

import com.drarovik.timekeeperusls.Adapters.Leave1Adapter;
import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.Models.Leave;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.Toasters;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.ArrayList;
import java.util.Arrays;

public class UnsyncedLeaveActivity extends BaseActivity {

    private Context context;
    /**
     * Set on a row tap and read by confirmDelete and deleteRecord; cancelling the options dialog
     * replaces it with an empty Leave.
     */
    private Leave selectedLeave;
    private Leave1Adapter leave1Adapter;
    private MenuItem menuSync;

    /**
     * Replaced as a whole by loadData; the adapter gets whichever list object is current when
     * initializeUI runs.
     */
    private ArrayList<Leave> leaveArrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen reuses the overtime layout, so initializeUI looks up its list as
        // R.id.lvOvertime.
        setContentView(R.layout.activity_unsyced_overtime);
        context = UnsyncedLeaveActivity.this;
        setTitle("Unsynced Leave");
        // loadData must come first, since initializeUI passes leaveArrayList to the adapter.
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
            // Only the sync item starts an upload; every item still goes to the superclass, whose
            // result is returned.
            uploadLeave();
        }
        return super.onOptionsItemSelected(item);
    }
    //--------------------------------------------------------------------------------------------//
    // Initialize Views
    private void initializeUI() {
        ListView lvLeave = findViewById(R.id.lvOvertime);
        // The adapter is kept in a field so the click handler and updateLeaveAdapter can read rows
        // from it and refill it.
        lvLeave.setAdapter(leave1Adapter = new Leave1Adapter(context, leaveArrayList, true));

        lvLeave.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedLeave = leave1Adapter.getItem(i);
                final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle("Options");

                // Get String Array from String.xml
                String[] s = getResources().getStringArray(R.array.lv_options2);

                // Synced records don't get the last option
                String[] ss = Arrays.copyOf(s, s.length-1);
                // Copying with length minus one keeps all but the last option, e.g. three become
                // two; lv_options2 needs at least one entry, since copyOf throws on a negative
                // length.
                if (selectedLeave.isSync()) s = ss;
                // s may be reassigned above, so the anonymous listener captures this final copy.
                final String[] finalOptions = s;

                // Show Dialog
                dialog.setItems(s, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choices are matched by label text, so only an entry reading exactly
                        // Delete acts here.
                        switch (finalOptions[which]) {
                            case "Delete":
                                confirmDelete();
                                break;
                        }
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        selectedLeave = new Leave();
                    }
                });
                dialog.show();
            }
        });
    }


    private void loadData() {
        leaveArrayList = Leave.readUnsyncedRecords(context);
    }
    //--------------------------------------------------------------------------------------------//


    // Upload Leave Application
    private void uploadLeave() {
        if (Utility.haveNetworkConnection(context)) {
            // The company id from UserSession is concatenated into the clause, so only the current
            // company's unsynced leave counts, read separately from the list shown.
            String whereClause = "WHERE isSync = 0 AND company_id = " + UserSession.getCompanyId(context);

            // With nothing pending, a warning shows and no task starts.
            if (Leave.load(context, whereClause).size() == 0) {
                Utility.setMessageDialog("Warning", getResources()
                        .getString(R.string.no_data_to_upload), "", getSupportFragmentManager());
            } else {
                // A new task is built on each tap because an AsyncTask instance runs only once.
                new UploadLeaveApplication(context).execute();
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
                deleteRecord();
            }
        };

        // Format Message
        String message = "Delete Leave Application on\n";
        // getDay() must not be null, or equals throws. For "whole" the prompt shows the from date
        // in displayFormat2 and the to date in displayFormat; for "half" it shows the half-day
        // date. Any other value keeps the bare opening with no date and no question mark.
        if (selectedLeave.getDay().equals("whole")){
            message = "Delete Leave Application on\n" + DateToString.displayFormat2(selectedLeave.getDateFrom())+ " to "+
                    DateToString.displayFormat(selectedLeave.getDateTo()) + "?";
        } else if (selectedLeave.getDay().equals("half")){
            message = "Delete Leave Application on\n" + DateToString.displayFormat(selectedLeave.getHalfDayDate()) + "?";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Confirm Delete");
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.yes, dialogClickListener);
        // Only Yes reaches deleteRecord; No just dismisses the dialog.
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }



    private void deleteRecord() {
        // Runs in this order: delete, log, refresh, then report. The audit entry uses the employee
        // name from the in-memory object after the delete.
        selectedLeave.delete(context);

        AuditLog.saveAuditLog(context, "LEAVE", "DELETE", "SUCCESS", selectedLeave.getEmployeeName());

        updateLeaveAdapter();

        Utility.setMessageDialog("Success", "Leave Application Deleted", "",
                getSupportFragmentManager());
    }

    private void updateLeaveAdapter() {
        loadData();
        // loadData only replaces the field while the adapter keeps its original list, so the
        // adapter is cleared and refilled from the new list before redrawing.
        leave1Adapter.clear();
        leave1Adapter.addAll(leaveArrayList);
        leave1Adapter.notifyDataSetChanged();
    }
    //--------------------------------------------------------------------------------------------//


    // Upload Leave Application Async Task
    class UploadLeaveApplication extends AsyncTask<String, Integer, String> {

        private Context context;
        String message = "";
        /**
         * Starts at 0 and is set to 1 by any error, which sends onPostExecute to the Failed
         * dialog.
         */
        int errCode;

        public UploadLeaveApplication(Context context) {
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
                // Runs off the UI thread. The listener is set before uploadLeaveRequests is
                // called, and message is returned as it stands when that call returns.
                TransactionSyncer transactionSyncer = new TransactionSyncer(context);

                transactionSyncer.setOnRequestListener(new TransactionSyncer.OnRequestEnding() {
                    @Override
                    public void onError(String errorMessage) {
                        // Errors are appended space-separated. Once set, errCode stays 1 for the
                        // run.
                        message += (" " + errorMessage);
                        errCode = 1;

                    }

                    @Override
                    public void onSend(boolean status) {
                        // status is ignored and "success" is appended with no separator, e.g. an
                        // error "E" then a send gives " Esuccess".
                        message += "success";

                    }
                });
                transactionSyncer.uploadLeaveRequests(0);
            } catch (Exception e) {
                // An exception extends message and marks the upload as failed.
                message += " failed " + e.getMessage();
                errCode = 1;
            }

            return message;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // Any error gives the Failed dialog, even when "success" was appended as well.
                // Success shows only when no error occurred.
                if (errCode != 1 && message.contains("success")) {
                    Utility.setMessageDialog("Success", "Successfully uploaded", "",
                            getSupportFragmentManager());
                } else if (errCode == 1) {
                    // Shows the collected text, which begins with a space.
                    Utility.setMessageDialog("Failed", s, "",
                            getSupportFragmentManager());
                }
                // Runs after either branch. With no error and no "success" no dialog appears, but
                // the spinner is hidden and the list rebuilt anyway.
                Toasters.HideLoadingSpinner();
                loadData();
                // Creates a new adapter and click listener over the reloaded rows rather than
                // refilling the old adapter.
                initializeUI();
            } catch (Exception e) {
                // Exceptions from the dialogs, the spinner or the reload are only logged, and the
                // steps after the one that threw are skipped.
                Debugger.logD("err " + e.getMessage());
            }

        }
    }
}
