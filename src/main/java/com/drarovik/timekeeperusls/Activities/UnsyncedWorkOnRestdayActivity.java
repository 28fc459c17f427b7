/*
 * Shows the current company's unsynced work-on-restday records, lets the user delete one after
 * confirming, and sends pending ones to the server from the sync menu item. loadData fills the
 * list field, and initializeUI builds the adapter from it, which is why onCreate calls them in
 * that order. A tapped row is kept in selectedWorkOnRestday for the delete prompt and the deletion
 * that follows. The upload runs as an AsyncTask: a spinner while TransactionSyncer works on a
 * background thread, a message string and error code for the result, then a dialog and a rebuilt
 * list back on the main thread.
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

import com.drarovik.timekeeperusls.Adapters.WorkOnRestday1Adapter;
import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.Models.WorkOnRestday;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.Toasters;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.ArrayList;
import java.util.Arrays;

public class UnsyncedWorkOnRestdayActivity extends BaseActivity
{
    private Context context;
    private ArrayList<WorkOnRestday> workOnRestdayArrayList;
    private WorkOnRestday1Adapter workOnRestday1Adapter;
    /**
     * Set when a row is tapped; confirmDelete and deleteRecord both read it, so it has to be
     * assigned before the prompt opens.
     */
    private WorkOnRestday selectedWorkOnRestday;
    private MenuItem menuSync;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unsyced_overtime);
        context = this;
        setTitle("Unsynced Work on Restday");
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
        int id = item.getItemId();

        // Selecting sync starts the upload checks; the superclass still receives every item
        // afterwards.
        if (id == R.id.action_sync) {

            uploadWorkonRestday();
        }



        return super.onOptionsItemSelected(item);
    }

    private void initializeUI()
    {
        ListView listView = (ListView) findViewById(R.id.lvOvertime);
        // A new adapter and click listener are created on each call, so after an upload the
        // previous adapter is discarded.
        workOnRestday1Adapter = new WorkOnRestday1Adapter(context, workOnRestdayArrayList, true);
        listView.setAdapter(workOnRestday1Adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> listView, View view, int position, long id)
            {
                selectedWorkOnRestday = (WorkOnRestday) workOnRestday1Adapter.getItem(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Options");
                final String[] lvOptions = getResources().getStringArray(R.array.lv_options2);
                // Every option but the last is copied; a three-entry array yields entries 0 and 1.
                final String arrayListValue[] = Arrays.copyOf(lvOptions, lvOptions.length-1);
                // Synced records drop the last option
                String []finalOptions = selectedWorkOnRestday.isSync() ? arrayListValue : lvOptions;
                builder.setItems(finalOptions, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Only the "Delete" label does anything; any other option closes the
                        // dialog with no action.
                        switch(finalOptions[which])
                        {
                            case "Delete":
                                confirmDelete();
                                break;
                            default:
                                break;
                        }
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface alertOptions)
                    {
                        // Cancelling stores a new default instance instead of null, so later reads
                        // of the field cannot hit a null reference.
                        selectedWorkOnRestday = new WorkOnRestday();
                    }
                });
                builder.show();
            }
        });
    }


    private void loadData()
    {
        // A new list replaces the field on each call; the adapter keeps its own contents until it
        // is refilled or rebuilt.
        workOnRestdayArrayList = WorkOnRestday.readUnsyncedRecords(context);
    }

    private void uploadWorkonRestday() {
        // With no connection, the warning is shown before any database query runs.
        if (Utility.haveNetworkConnection(context)) {

            // A separate count query on isSync and the session company id decides whether there is
            // anything to send; zero rows gives the no-data warning and no task is started.
            String whereClause = "WHERE isSync = 0 AND company_id = " + UserSession.getCompanyId(context);
            if (WorkOnRestday.load(context, whereClause).size() == 0) {
                Utility.setMessageDialog("Warning", getResources().getString(R.string.no_data_to_upload), "", getSupportFragmentManager());
            } else {
                new UploadWorkOnRestdayApplication(context).execute();
            }
        } else {
            Utility.setMessageDialog("Warning", getResources().getString(R.string.internet_required), "", getSupportFragmentManager());
        }
    }

    /**
     * Non-static inner task with access to the activity's dialogs and reload methods; message
     * begins as "" and errCode as 0 until the listener or the catch block sets them.
     */
    class UploadWorkOnRestdayApplication extends AsyncTask<String, Integer, String> {
        String message = "";
        int errCode;
        private Context context;

        public UploadWorkOnRestdayApplication(Context c1) {
            context = c1;
        }

        /**
         * Runs on the main thread before the background work starts, so the spinner covers the
         * whole upload.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            Toasters.ShowProgressSpinner(context, null, context.getString(R.string.uploading), true);
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                TransactionSyncer transactionSyncer = new TransactionSyncer(context);
                // The callbacks only add to message and record errCode; onPostExecute reads
                // whatever they have stored when uploadWorkOnRestDayRequests returns.
                transactionSyncer.setOnRequestListener(new RequestListener() {
                    @Override
                    public void onCompleted(int syncCount, ArrayList<Request> transactions) {


                        // For example, 2 transactions add " data uploaded 2", which is the text
                        // onPostExecute checks for.
                        message += " data uploaded " + transactions.size();


                    }

                    @Override
                    public void onFailed(Exception e, String errormessage, int errorCode) {


                        // The code is kept as reported; only the value 1 opens the failure dialog.
                        errCode = errorCode;
                        message += errormessage + " error " + e.getMessage();

                    }
                });
                transactionSyncer.uploadWorkOnRestDayRequests(0);


            } catch (Exception e) {
                // Thrown errors go into the returned text and set errCode to 1, so the failure
                // dialog appears.
                errCode = 1;
                message += " failed " + e.getMessage();
            }

            return message;

        }

        @Override
        protected void onPostExecute(String result) {

            try {
                // Worked cases: errCode 0 with " data uploaded 2" shows Success; errCode 1 shows
                // the returned text under Failed; any other code, or no marker, shows nothing, and
                // the spinner is still hidden and the list reloaded.
                if (errCode != 1 && message.contains(" data uploaded ")) {
                    Utility.setMessageDialog("Success", "Successfully uploaded", "", getSupportFragmentManager());
                } else {
                    switch (errCode) {
                        case 1:
                            Utility.setMessageDialog("Failed", result, "", getSupportFragmentManager());
                            break;
                        default:
                            break;

                    }

                }
                // On each outcome that reaches this line, the list is reread and the adapter
                // recreated, so records no longer returned as unsynced vanish from the view.
                Toasters.HideLoadingSpinner();
                loadData();
                initializeUI();

            } catch (Exception e) {
                // Exceptions raised while showing the result are only sent to the debug log.
                Debugger.logD("err " + e.getMessage());
            }

        }
    }

    private void confirmDelete()
    {
        // "Yes" hands off to deleteRecord for the current selection; "No" has a null listener and
        // just dismisses.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                deleteRecord();
            }
        };
        // The prompt identifies the record by its date, passed through DateToString.displayFormat.
        String message = "Delete WorkOnRestday Application on\n" + DateToString.displayFormat(selectedWorkOnRestday.getDate()) + "?";
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Confirm Delete");
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, dialogClickListener);
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    private void deleteRecord()
    {

        selectedWorkOnRestday.delete(context);
        // The audit entry is written after the delete, using the employee name from the object
        // still in memory.
        AuditLog.saveAuditLog(context, "WORK ON REST DAY", "DELETE", "SUCCESS", selectedWorkOnRestday.getEmployeeName());


        // The list is refreshed from storage after deletion instead of removing the row locally.
        updateWorkonRestdayAdapter();
        Utility.setMessageDialog("Success", "Work on Restday Application Deleted", "", getSupportFragmentManager());
    }

    private void updateWorkonRestdayAdapter()
    {
        loadData();
        // The current adapter is emptied and refilled in place, so the ListView and its click
        // listener stay attached.
        workOnRestday1Adapter.clear();
        workOnRestday1Adapter.addAll(workOnRestdayArrayList);
        workOnRestday1Adapter.notifyDataSetChanged();
    }
}
