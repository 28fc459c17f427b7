/*
 * Lists employee time logs that are still unsynced, lets the user delete one, and uploads all
 * pending logs on demand. onCreate fills employeeLogsArrayList through loadData and then binds it
 * in initializeUI. A row click stores that row in selectedEmployeeLogs, which confirmDelete and
 * deleteRecord both read, so the selection must be set before either runs. The sync menu item
 * checks the network and the pending count before starting UploadLogs. That task's onPostExecute
 * reports the outcome on the UI thread and rebuilds the list from storage.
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

import com.drarovik.timekeeperusls.Adapters.EmployeeLogAdapter;
import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.Models.EmployeeLogs;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.Toasters;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.ArrayList;
import java.util.Arrays;

public class UnsyncedLogsActivity extends BaseActivity{
    /**
     * Replaced by a new list on each loadData call; initializeUI hands the current list to a new
     * adapter.
     */
    private ArrayList<EmployeeLogs> employeeLogsArrayList;
    private Context context;
    private EmployeeLogAdapter employeeLogAdapter;
    private MenuItem menuSync;
    /**
     * Row last clicked in the list. The options dialog's cancel listener resets it to an empty
     * EmployeeLogs, and confirmDelete and deleteRecord read it.
     */
    private EmployeeLogs selectedEmployeeLogs;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unsyced_overtime);

        // Held so the anonymous listeners and dialogs can use the activity as their Context.
        this.context = this;
        setTitle("Unsynced Logs");

        // loadData has to come first because initializeUI passes employeeLogsArrayList to the
        // adapter constructor.
        loadData();
        initializeUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sync, menu);

        menuSync = menu.findItem(R.id.action_sync);

        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass handler is called for every item, including the sync item after
        // uploadLogs has started the task.
        if (item.getItemId() == R.id.action_sync) {
            uploadLogs();
        }

        return super.onOptionsItemSelected(item);
    }

    private void initializeUI(){
        // Also called after each upload, so every call builds a fresh adapter and installs a new
        // click listener.
        ListView lvUnsyncedEmployeeLogs = findViewById(R.id.lvOvertime);
        employeeLogAdapter = new EmployeeLogAdapter(context, employeeLogsArrayList);
        lvUnsyncedEmployeeLogs.setAdapter(employeeLogAdapter);
        lvUnsyncedEmployeeLogs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedEmployeeLogs = employeeLogAdapter.getItem(i);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Options");

                String[] options = getResources().getStringArray(R.array.lv_options2);
                // The same entries minus the last one; for example, a four-entry array yields
                // three here.
                String[] optionsEdit = Arrays.copyOf(options, options.length - 1);

                options = selectedEmployeeLogs.isSync() ? optionsEdit : options; //already synced. cannot be modified

                // A final copy is needed because the anonymous click listener below captures it.
                final String[] finalOptions = options;

                // Builder to show the menu
                builder.setItems(finalOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Compares the tapped entry's text exactly. Only "Delete" does anything;
                        // any other entry just closes the list dialog.
                        switch (finalOptions[i]) {
                            case "Delete": confirmDelete(); break;
                            }
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Fires on back press or an outside touch, not when an entry is picked, so
                        // a pick keeps the clicked row for confirmDelete.
                        selectedEmployeeLogs = new EmployeeLogs(); //reset selection
                    }
                });
                builder.show();
            }
        });
    }
    private void loadData(){
        // The filter fragment is passed as written, selecting rows whose is_sync is 0.
        employeeLogsArrayList = EmployeeLogs.read(context, " AND is_sync = 0 ");
    }
    private void uploadLogs(){
        if (Utility.haveNetworkConnection(context)) {
            String where = " AND is_sync = 0 ";
            // Reads pending rows again rather than using the displayed list, so the count reflects
            // storage when Sync is tapped.
            ArrayList<EmployeeLogs> employeeLogs = EmployeeLogs.read(context, where);

            // With zero pending rows, only a warning appears and no task starts.
            if (employeeLogs.size() == 0) {
                Utility.setMessageDialog("Warning",
                        getResources().getString(R.string.no_data_to_upload), "", getSupportFragmentManager());
            }
            else {
                // A new task is created for each tap because one AsyncTask instance can execute
                // only once.
                new UploadLogs(context).execute();
            }
        }
        else {
            Utility.setMessageDialog("Warning",
                    getResources().getString(R.string.internet_required), "", getSupportFragmentManager());
        }

    }

    /**
     * Uploads off the UI thread. message collects the text of every listener callback, while
     * errCode keeps 1 once any callback failed.
     */
    class UploadLogs extends AsyncTask<String, Integer, String> {
        private Context context;
        int errCode;
        String message = "";
        public UploadLogs(Context context) {
            this.context = context;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toasters.ShowProgressSpinner(context, null, context.getString(R.string.uploading), true);
        }
        @Override
        protected String doInBackground(String... strings) {
            try {
                TransactionSyncer trans = new TransactionSyncer(context);

                //transact with the server
                trans.setOnRequestListener(new RequestListener() {
                    @Override
                    public void onJobDone(String message, int errCode) {
                        UploadLogs.this.message += message;
                        // Only a nonzero code overwrites the field, so the last nonzero code wins.
                        // Codes 0, 2, 0 end at 2, and codes 1 then 2 also end at 2.
                        if (errCode != 0) UploadLogs.this.errCode = errCode;
                    }
                });

                trans.uploadEmployeeLogs();
            }
            catch (Exception e) {
                // errCode is set to 1 here, so onPostExecute shows the failure dialog.
                errCode = 1;
                message += " failed " + e.getMessage();
            }

            // The returned text reaches onPostExecute as s, which is why the failure dialog can
            // show it.
            return message;
        }
        @Override
        protected void onPostExecute(String s) {
            try {
                // Case-sensitive substring test on the combined text. An errCode of 1 wins over
                // any callback containing "success".
                if (errCode != 1 && message.contains("success")) {
                    Utility.setMessageDialog("Success", "Successfully uploaded", "", getSupportFragmentManager());
                }
                else if (errCode == 1) {
                    // With errCode 0 and no "success" in the text, or with a code such as 2,
                    // neither dialog appears. For example, errCode 2 with text "done" only hides
                    // the spinner and reloads.
                    Utility.setMessageDialog("Failed", s, "", getSupportFragmentManager());
                }
                Toasters.HideLoadingSpinner();
                // The reload and rebuild run after either outcome, so the list shows whatever
                // storage holds once the upload ends.
                loadData();
                initializeUI();
            }
            catch (Exception ex){
                Debugger.logD("err " + ex.getMessage());
            }
        }
    }
    private void confirmDelete(){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteRecord();
            }
        };
        // Reached only from the options dialog, so selectedEmployeeLogs is the row that was
        // clicked.
        String message = "Delete Logs of\n" + selectedEmployeeLogs.employeeObject.getFullName() + "?";
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Confirm Delete");
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, dialogClickListener);
        // A null listener makes No simply dismiss the dialog without deleting.
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();

    }
    private void deleteRecord(){
        selectedEmployeeLogs.deleteUnsyncedLog(context);
        // Log type and employee name are read from the same object after deleteUnsyncedLog has
        // run.
        AuditLog.saveAuditLog(context,
                "TIME " + selectedEmployeeLogs.getLogType(),
                "DELETE",
                "SUCCESS",
                selectedEmployeeLogs.employeeObject.getFullName());

        // Refreshes through the existing adapter instead of calling initializeUI, so the current
        // click listener stays in place.
        updateLogsAdapter();
        Utility.setMessageDialog("Success", "Logs Deleted", "", getSupportFragmentManager());
    }
    private void updateLogsAdapter(){
        loadData();
        // Empties the adapter, refills it from the reloaded list, then notifies so the ListView
        // redraws.
        employeeLogAdapter.clear();
        employeeLogAdapter.addAll(employeeLogsArrayList);
        employeeLogAdapter.notifyDataSetChanged();
    }

}
