/*
 * Lists overtime records from Overtime.readUnsyncedRecords, lets the user delete one, and uploads
 * the company's unsynced records when asked. Tapping a row stores it in selectedOvertime and opens
 * an options dialog. Choosing Delete goes through confirmDelete to deleteRecord, which deletes the
 * record, writes an audit entry and refreshes the adapter. The sync menu item runs uploadOvertime,
 * which checks the network and the pending count before it starts UploadOvertimeApplication. That
 * task shows a spinner, calls TransactionSyncer off the UI thread and collects callback text in
 * message and errCode, then shows a result dialog and rebuilds the list.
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

import com.drarovik.timekeeperusls.Adapters.Overtime1Adapter;
import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.Models.Overtime;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.Toasters;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.ArrayList;
import java.util.Arrays;

public class UnsycedOvertimeActivity extends BaseActivity {


    private Context context;
    /**
     * Holds the row picked from the list; confirmDelete and deleteRecord both read it, and
     * cancelling the options dialog replaces it with an empty Overtime.
     */
    private Overtime selectedOvertime;
    private Overtime1Adapter overtime1Adapter;
    private MenuItem menuSync;

    /**
     * loadData replaces this list as a whole; the adapter receives whichever list object is
     * current when initializeUI runs.
     */
    private ArrayList<Overtime> overtimeArrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unsyced_overtime);
        context = UnsycedOvertimeActivity.this;
        setTitle("Unsynced Overtime");
        // loadData must come first because initializeUI hands overtimeArrayList to the adapter,
        // which would otherwise get null.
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
            // Only the sync item starts an upload; every item, sync included, is still passed to
            // the superclass, whose result is returned.
            uploadOvertime();
        }
        return super.onOptionsItemSelected(item);
    }
    //--------------------------------------------------------------------------------------------//
    // Initialize Views
    private void initializeUI() {
        ListView lvOvertime = findViewById(R.id.lvOvertime);
        // The adapter is kept in a field so the click handler and updateLeaveAdapter can read rows
        // from it and refill it.
        lvOvertime.setAdapter(overtime1Adapter = new Overtime1Adapter(
                context, overtimeArrayList, true));

        lvOvertime.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i is the tapped position, so the record comes from the adapter's current
                // contents rather than from overtimeArrayList.
                selectedOvertime = overtime1Adapter.getItem(i);
                final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle("Options");

                // Get String Array from String.xml
                String[] s = getResources().getStringArray(R.array.lv_options2);

                // Synced records don't get the last option
                String[] ss = Arrays.copyOf(s, s.length-1);
                // Arrays.copyOf with length minus one keeps all but the last entry, e.g. three
                // options become the first two; lv_options2 needs at least one entry, since a
                // length of minus one makes copyOf throw.
                if (selectedOvertime.isSync()) s = ss;
                // s is reassigned above, so a final copy is needed for the anonymous listener to
                // capture it.
                final String[] finalOptions = s;

                // Show Dialog
                dialog.setItems(s, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Options are matched by label text, so only an entry reading exactly
                        // Delete acts; any other choice just closes the dialog.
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
                        selectedOvertime = new Overtime();
                    }
                });
                dialog.show();
            }
        });
    }


    private void loadData() {
        overtimeArrayList = Overtime.readUnsyncedRecords(context);
    }
    //--------------------------------------------------------------------------------------------//


    // Upload Overtime Application
    private void uploadOvertime() {
        if (Utility.haveNetworkConnection(context)) {
            // The company id from UserSession is concatenated into the clause, so the pending
            // check counts only the current company's unsynced rows, read separately from the list
            // on screen.
            String whereClause = "WHERE isSync = 0 AND company_id = " + UserSession.getCompanyId(context);

            // With nothing pending, only a warning shows and no task starts.
            if (Overtime.load(context, whereClause).size() == 0) {
                Utility.setMessageDialog("Warning", getResources()
                        .getString(R.string.no_data_to_upload), "", getSupportFragmentManager());
            } else {
                // A new task is built on each tap because an AsyncTask instance can be executed
                // only once.
                new UploadOvertimeApplication(context).execute();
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

        // Shows the selected record's date, formatted by DateToString.displayFormat.
        String message = "Delete Overtime Application on\n" + DateToString.displayFormat(selectedOvertime.getDate()) + "?";

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Confirm Delete");
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.yes, dialogClickListener);
        // Only Yes runs deleteRecord; No has no listener and just dismisses the dialog.
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }



    private void deleteRecord() {
        // Runs in this order: delete, log, refresh, then report. The audit entry takes the
        // employee name from the in-memory object after the delete.
        selectedOvertime.delete(context);

        AuditLog.saveAuditLog(context, "OVERTIME", "DELETE", "SUCCESS", selectedOvertime.getEmployeeName());

        updateLeaveAdapter();

        Utility.setMessageDialog("Success", "Overtime Application Deleted", "",
                getSupportFragmentManager());
    }

    private void updateLeaveAdapter() {
        loadData();
        // loadData only swaps the field, and the adapter still holds the list it was given. So its
        // contents are cleared and refilled from the new list before the view is told to redraw.
        overtime1Adapter.clear();
        overtime1Adapter.addAll(overtimeArrayList);
        overtime1Adapter.notifyDataSetChanged();
    }


    // Upload Overtime Application Async Task
    class UploadOvertimeApplication extends AsyncTask<String, Integer, String> {

        private Context context;
        String message = "";
        /**
         * Starts at 0 and is set to 1 by any error, which picks the Failed branch in
         * onPostExecute.
         */
        int errCode;

        public UploadOvertimeApplication(Context context) {
            this.context = context;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the background work starts; onPostExecute hides it.
            Toasters.ShowProgressSpinner(context, null, context.getString(R.string.uploading), true);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Runs off the UI thread. The listener is set before the upload starts, and
                // message is returned as it stands when uploadOvertimeRequests returns.
                TransactionSyncer transactionSyncer = new TransactionSyncer(context);

                transactionSyncer.setOnRequestListener(new TransactionSyncer.OnRequestEnding() {
                    @Override
                    public void onError(String errorMessage) {
                        // Each error is appended, so several onError calls give one
                        // space-separated message. Once set, errCode stays 1 for the run.
                        message += (" " + errorMessage);
                        errCode = 1;

                    }

                    @Override
                    public void onSend(boolean status) {
                        // status is ignored and "success" is appended with no separator, e.g. an
                        // error "E" followed by a send gives " Esuccess".
                        message += "success";

                    }
                });
                transactionSyncer.uploadOvertimeRequests(0);
            } catch (Exception e) {
                // A thrown exception extends message and marks the run as failed, so the Failed
                // dialog follows.
                message += " failed " + e.getMessage();
                errCode = 1;
            }

            return message;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // Failure is checked first, so a run that appended both errors and "success"
                // reports failure. The Success dialog appears only when no error occurred.
                if (errCode == 1) {
                    // Shows the collected text, which begins with a space.
                    Utility.setMessageDialog("Failed", s, "",
                            getSupportFragmentManager());
                } else if (message.contains("success")) {
                    Utility.setMessageDialog("Success", "Successfully uploaded", "",
                            getSupportFragmentManager());
                }
                // Runs whichever branch was taken. With no error and no "success" no dialog
                // appears, but the spinner is still hidden and the list reloaded.
                Toasters.HideLoadingSpinner();
                loadData();
                // Builds a new adapter and click listener over the reloaded list instead of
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
