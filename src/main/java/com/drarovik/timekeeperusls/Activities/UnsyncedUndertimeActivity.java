/*
 * Lists undertime applications not yet sent to the server, with delete for a single row and a bulk
 * upload action. onCreate reads rows through readUnsyncedRecords and binds them to the shared
 * overtime layout's list. Clicking a row saves it in selectedUndertime, which the options dialog,
 * confirmDelete and deleteRecord then use in sequence. The Sync item needs a connection and at
 * least one pending record for the session's company before it starts UploadUndertimeApplication.
 * That task accumulates results off the UI thread, then shows the outcome and rebuilds the list.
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

import com.drarovik.timekeeperusls.Adapters.Undertime1Adapter;
import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.Models.Undertime;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.Toasters;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.ArrayList;
import java.util.Arrays;

public class UnsyncedUndertimeActivity extends BaseActivity{

    /**
     * Replaced on every loadData call; initializeUI gives the current list to a newly built
     * adapter.
     */
    private ArrayList<Undertime> undertimeArrayList;
    private Context context;
    private Undertime1Adapter undertime1Adapter;
    private MenuItem menuSync;
    /**
     * The clicked row. Becomes an empty Undertime if the options dialog is cancelled, and is read
     * by confirmDelete and deleteRecord.
     */
    private Undertime selectedUndertime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unsyced_overtime);

        // Stored so anonymous listeners and builders can pass the activity as Context.
        this.context = this;
        setTitle("Unsynced Undertime");

        // Loading before initializeUI matters because the adapter is built from
        // undertimeArrayList.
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
        if (item.getItemId() == R.id.action_sync) {
            // The superclass handler still runs afterwards, for this item and any other.
            uploadUndertime();
        }

        return super.onOptionsItemSelected(item);
    }

    private void initializeUI(){
        // Also invoked after each upload, producing a new adapter and listener every time.
        ListView lvUnsyncedOt = findViewById(R.id.lvOvertime);
        undertime1Adapter = new Undertime1Adapter(context, undertimeArrayList, true);
        lvUnsyncedOt.setAdapter(undertime1Adapter);
        lvUnsyncedOt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedUndertime = undertime1Adapter.getItem(i);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Options");

                String[] options = getResources().getStringArray(R.array.lv_options2);
                // Copies all but the final entry; five entries become four.
                String[] optionsEdit = Arrays.copyOf(options, options.length - 1);

                options = selectedUndertime.isSync() ? optionsEdit : options; //already synced. cannot be modified

                // Captured by the anonymous listener below, so it has to be final.
                final String[] finalOptions = options;

                // Builder to show the menu
                builder.setItems(finalOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only an entry whose text is exactly "Delete" acts; any other entry
                        // closes the dialog with no effect.
                        switch (finalOptions[i]) {
                            case "Delete": confirmDelete(); break;
                        }
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Triggered by back press or an outside touch, not by choosing an entry,
                        // so a choice keeps the clicked row.
                        selectedUndertime = new Undertime(); //reset selection
                    }
                });
                builder.show();
            }
        });
    }
    private void loadData(){
        // Supplies the rows shown in the list; the pre-upload check queries separately through
        // load.
        undertimeArrayList = Undertime.readUnsyncedRecords(context);
    }
    private void uploadUndertime(){
        if (Utility.haveNetworkConnection(context)) {
            // Selects isSync 0 rows of the session's company. For example, company id 12 gives
            // "WHERE isSync = 0 AND company_id = 12".
            String where = "WHERE isSync = 0 AND company_id = " + UserSession.getCompanyId(context);
            ArrayList<Undertime> undertimes = Undertime.load(context, where);

            // An empty result produces a warning and no upload task.
            if (undertimes.size() == 0) {
                Utility.setMessageDialog("Warning",
                        getResources().getString(R.string.no_data_to_upload), "", getSupportFragmentManager());
            }
            else {
                // Each tap builds a new task, since an AsyncTask may execute only once.
                new UploadUndertimeApplication(context).execute();
            }
        }
        else {
            Utility.setMessageDialog("Warning",
                    getResources().getString(R.string.internet_required), "", getSupportFragmentManager());
        }

    }

    /**
     * Background upload task. message appends the text of each callback, and errCode keeps 1
     * once any callback failed.
     */
    class UploadUndertimeApplication extends AsyncTask<String, Integer, String> {
        private Context context;
        int errCode;
        String message = "";
        public UploadUndertimeApplication(Context context) {
            this.context = context;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Appears before background work begins and is dismissed in onPostExecute.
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
                        UploadUndertimeApplication.this.message += message;
                        // Zero codes are skipped, so the most recent nonzero code remains. Codes
                        // 2, 0, 1 end at 1.
                        if (errCode != 0) UploadUndertimeApplication.this.errCode = errCode;
                    }
                });

                // Results come back through the listener registered just above.
                trans.uploadUnderTimeRequests(0);
            }
            catch (Exception e) {
                // errCode is set to 1 here, so a failure before any callback still shows the
                // failure dialog in onPostExecute.
                errCode = 1;
                message += " failed " + e.getMessage();
            }

            // This text becomes s in onPostExecute and is the body of the failure dialog.
            return message;
        }
        @Override
        protected void onPostExecute(String s) {
            try {
                // The test is a case-sensitive substring match on all collected text, and it is
                // checked after errCode 1.
                if (errCode != 1 && message.contains("success")) {
                    Utility.setMessageDialog("Success", "Successfully uploaded", "", getSupportFragmentManager());
                }
                else if (errCode == 1) {
                    // Neither dialog shows for errCode 0 without "success" or for codes other than
                    // 0 and 1. For example, errCode 4 with "ok" only hides the spinner and
                    // reloads.
                    Utility.setMessageDialog("Failed", s, "", getSupportFragmentManager());
                }
                Toasters.HideLoadingSpinner();
                loadData();
                // Reloaded and rebuilt whatever the result, so the list matches storage after the
                // task.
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
        // Identifies the application by its date, formatted through DateToString.displayFormat.
        String message = "Delete Undertime Application on\n" + DateToString.displayFormat(selectedUndertime.getDate()) + "?";
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Confirm Delete");
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, dialogClickListener);
        // With a null listener, No just dismisses the dialog.
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();

    }
    private void deleteRecord(){
        selectedUndertime.delete(context);
        // Writes an audit entry of type "UNDERTIME", taking the employee name from the deleted
        // object.
        AuditLog.saveAuditLog(context,
                "UNDERTIME",
                "DELETE",
                "SUCCESS",
                selectedUndertime.getEmployeeName());

        // Refreshes in place through the existing adapter instead of rebuilding it with
        // initializeUI.
        updateUndertimeAdapter();
        Utility.setMessageDialog("Success", "Undertime Application Deleted", "", getSupportFragmentManager());
    }
    private void updateUndertimeAdapter(){
        loadData();
        // Clears the adapter, adds the reloaded rows, and notifies so the list redraws.
        undertime1Adapter.clear();
        undertime1Adapter.addAll(undertimeArrayList);
        undertime1Adapter.notifyDataSetChanged();

    }
}
