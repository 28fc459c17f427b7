/*
 * Shows official business applications that have not yet been synced, lets the user delete one,
 * and uploads the pending applications to the server. onCreate loads the rows with
 * readUnsyncedRecords and binds them to the list. A row click stores the row in
 * selectedOfficialBusiness, which the options dialog, confirmDelete and deleteRecord share in that
 * order. Sync first requires a network connection and at least one pending record for the current
 * company, then runs UploadOfficialBusinessApplication. That task collects listener results in the
 * background, shows a dialog and reloads the list on the UI thread.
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

import com.drarovik.timekeeperusls.Adapters.OfficialBusiness1Adapter;
import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.Models.OfficialBusiness;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.Toasters;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.ArrayList;
import java.util.Arrays;

public class UnsyncedOfficialBusinessActivity extends BaseActivity{

    /**
     * Holds the rows for display and is replaced on each loadData call. The adapter receives
     * whichever list is current when initializeUI runs.
     */
    private ArrayList<OfficialBusiness> officialBusinessArrayList;
    private Context context;
    private OfficialBusiness1Adapter officialBusiness1Adapter;
    private MenuItem menuSync;
    /**
     * Row most recently clicked. Reset to an empty OfficialBusiness when the options dialog is
     * cancelled; confirmDelete and deleteRecord both read it.
     */
    private OfficialBusiness selectedOfficialBusiness;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unsyced_overtime);

        // Kept so the anonymous listeners and dialog builders can pass the activity as their
        // Context.
        this.context = this;
        setTitle("Unsynced Official Business");

        // Must run before initializeUI, which hands officialBusinessArrayList to the adapter.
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
            // The superclass handler is still called afterwards, as it is for every other item.
            uploadOfficialBusiness();
        }

        return super.onOptionsItemSelected(item);
    }

    private void initializeUI(){
        // initializeUI also runs after each upload, creating a new adapter and replacing the click
        // listener each time.
        ListView lvUnsyncedOt = findViewById(R.id.lvOvertime);
        officialBusiness1Adapter = new OfficialBusiness1Adapter(context, officialBusinessArrayList, true);
        lvUnsyncedOt.setAdapter(officialBusiness1Adapter);
        lvUnsyncedOt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedOfficialBusiness = officialBusiness1Adapter.getItem(i);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Options");

                String[] options = getResources().getStringArray(R.array.lv_options2);
                // Drops the last array entry; a three-entry array becomes two.
                String[] optionsEdit = Arrays.copyOf(options, options.length - 1);

                options = selectedOfficialBusiness.isSync() ? optionsEdit : options; //already synced. cannot be modified

                // The anonymous click listener needs a final reference, hence this copy.
                final String[] finalOptions = options;

                // Builder to show the menu
                builder.setItems(finalOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Exact text match; an entry other than "Delete" triggers nothing beyond
                        // closing the list.
                        switch (finalOptions[i]) {
                            case "Delete": confirmDelete(); break;
                        }
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel comes from back press or an outside touch, not from picking an
                        // entry, so a pick leaves the clicked row selected.
                        selectedOfficialBusiness = new OfficialBusiness(); //reset selection
                    }
                });
                builder.show();
            }
        });
    }
    private void loadData(){
        // The displayed rows come from this query, while the pending count before upload comes
        // from a separate load call.
        officialBusinessArrayList = OfficialBusiness.readUnsyncedRecords(context);
    }
    private void uploadOfficialBusiness(){
        if (Utility.haveNetworkConnection(context)) {
            // Pending means isSync equal to 0 for the session's company. For example, a company id
            // of 7 yields "WHERE isSync = 0 AND company_id = 7".
            String where = "WHERE isSync = 0 AND company_id = " + UserSession.getCompanyId(context);
            // This local list shadows the field of the same name, so the displayed list is not
            // touched here.
            ArrayList<OfficialBusiness> officialBusinessArrayList = OfficialBusiness.load(context, where);

            // No pending records results in a warning dialog and no background task.
            if (officialBusinessArrayList.size() == 0) {
                Utility.setMessageDialog("Warning",
                        getResources().getString(R.string.no_data_to_upload), "", getSupportFragmentManager());
            }
            else {
                // A fresh task is created each time because an AsyncTask instance executes only
                // once.
                new UploadOfficialBusinessApplication(context).execute();
            }
        }
        else {
            Utility.setMessageDialog("Warning",
                    getResources().getString(R.string.internet_required), "", getSupportFragmentManager());
        }

    }

    /**
     * Runs the upload in the background. message concatenates every callback's text, and errCode
     * holds 1 once any callback failed.
     */
    class UploadOfficialBusinessApplication extends AsyncTask<String, Integer, String> {
        private Context context;
        int errCode;
        String message = "";
        public UploadOfficialBusinessApplication(Context context) {
            this.context = context;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before doInBackground starts; onPostExecute hides it again.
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
                        UploadOfficialBusinessApplication.this.message += message;
                        // A zero code leaves the field unchanged, so the latest nonzero code is
                        // kept. Codes 1, 0, 3 finish at 3.
                        if (errCode != 0) UploadOfficialBusinessApplication.this.errCode = errCode;
                    }
                });

                // The syncer reports back through the listener set above, and onPostExecute reads
                // what it collected.
                trans.uploadOfficialBusinessRequests(0);
            }
            catch (Exception e) {
                // An exception sets errCode to 1 so the failure dialog appears.
                errCode = 1;
                message += " failed " + e.getMessage();
            }

            // The same text arrives in onPostExecute as s and is shown in the failure dialog.
            return message;
        }
        @Override
        protected void onPostExecute(String s) {
            try {
                // errCode 1 takes priority over a case-sensitive "success" anywhere in the
                // collected text.
                if (errCode != 1 && message.contains("success")) {
                    Utility.setMessageDialog("Success", "Successfully uploaded", "", getSupportFragmentManager());
                }
                else if (errCode == 1) {
                    // errCode 0 without "success", or any code other than 0 and 1, shows no
                    // dialog. For example, errCode 3 with the text "ok" just hides the spinner and
                    // reloads.
                    Utility.setMessageDialog("Failed", s, "", getSupportFragmentManager());
                }
                Toasters.HideLoadingSpinner();
                loadData();
                // The list is rebuilt after both success and failure, so it mirrors storage once
                // the task ends.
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
        // The prompt names the application by its start date, formatted by
        // DateToString.displayFormat.
        String message = "Delete Official Business Application on\n" + DateToString.displayFormat(selectedOfficialBusiness.getDateFrom()) + "?";
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Confirm Delete");
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, dialogClickListener);
        // Passing null makes No only close the dialog.
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();

    }
    private void deleteRecord(){
        selectedOfficialBusiness.delete(context);
        // The audit entry uses the fixed type "OB" and takes the employee name from the object
        // just deleted.
        AuditLog.saveAuditLog(context,
                "OB",
                "DELETE",
                "SUCCESS",
                selectedOfficialBusiness.getEmployeeName());

        // Reuses the existing adapter rather than rebuilding it, keeping the current click
        // listener.
        updateLeaveAdapter();
        Utility.setMessageDialog("Success", "Official Business Application Deleted", "", getSupportFragmentManager());
    }
    private void updateLeaveAdapter(){
        loadData();
        // Empties the adapter, adds the freshly loaded rows, then notifies the ListView to redraw.
        officialBusiness1Adapter.clear();
        officialBusiness1Adapter.addAll(officialBusinessArrayList);
        officialBusiness1Adapter.notifyDataSetChanged();
    }
}
