/*
 * Lists the current company's work-on-holiday records that are not yet synced, lets the user
 * delete one after confirming, and uploads pending records from the sync menu item. onCreate must
 * call loadData before initializeUI, because the adapter is built from the list that loadData
 * fills. Tapping a row stores it in selectedWorkOnHoliday, which confirmDelete and then
 * deleteRecord read. An upload runs in an AsyncTask: it shows a spinner, calls TransactionSyncer
 * off the main thread, gathers the outcome in a message string and an error code, then reports
 * back on the main thread and rebuilds the list.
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

import com.drarovik.timekeeperusls.Adapters.WorkOnHoliday1Adapter;
import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.Models.WorkOnHoliday;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.Toasters;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.ArrayList;
import java.util.Arrays;

public class UnsyncedWorkOnHolidayActivity extends BaseActivity
{

    private Context context;
    private ArrayList<WorkOnHoliday> workOnHolidayArrayList;
    private WorkOnHoliday1Adapter workOnHoliday1Adapter;
    /**
     * The row chosen in the options dialog; both the delete prompt and the deletion act on this
     * object, so it must be set before confirmDelete runs.
     */
    private WorkOnHoliday selectedWorkOnHoliday;
    private MenuItem menuSync;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unsyced_overtime);
        context = this;
        setTitle("Unsynced Work on Holiday");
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
        // Every item, the sync item included, is still passed to the superclass afterwards.
        int id = item.getItemId();
        if (id == R.id.action_sync) {

            uploadWorkonHoliday();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initializeUI()
    {
        ListView listView = (ListView) findViewById(R.id.lvOvertime);
        // Each call builds a new adapter over the current list and sets the click listener again,
        // so calling this after an upload replaces the previous adapter entirely.
        workOnHoliday1Adapter = new WorkOnHoliday1Adapter(context, workOnHolidayArrayList, true);
        listView.setAdapter(workOnHoliday1Adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> listView, View view, int position, long id)
            {
                selectedWorkOnHoliday = (WorkOnHoliday) workOnHoliday1Adapter.getItem(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Options");
                final String[] lvOptions = getResources().getStringArray(R.array.lv_options2);
                // The copy holds every option except the last; for a three-entry array it keeps
                // entries 0 and 1.
                final String arrayListValue[] = Arrays.copyOf(lvOptions, lvOptions.length-1);
                // Synced records drop the last option
                String []finalOptions = selectedWorkOnHoliday.isSync() ? arrayListValue : lvOptions;
                builder.setItems(finalOptions, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Only the "Delete" label triggers an action; choosing any other option
                        // just closes the dialog.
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
                    public void onCancel(DialogInterface alertOptions)
                    {
                        // Cancelling puts a fresh default instance in place rather than null, so
                        // later reads of the field do not throw a NullPointerException.
                        selectedWorkOnHoliday = new WorkOnHoliday();
                    }
                });
                builder.show();
            }
        });
    }


    private void loadData()
    {
        // Each call replaces the field with a new list; an adapter built earlier keeps the list it
        // was given until initializeUI or updateWorkonRestdayAdapter refreshes it.
        workOnHolidayArrayList = WorkOnHoliday.readUnsyncedRecords(context);
    }

    private void uploadWorkonHoliday() {
        // The network check comes first, so with no connection the warning appears without any
        // database query.
        if (Utility.haveNetworkConnection(context)) {

            // This uses its own query on isSync and the session's company id, separate from the
            // list on screen; when no rows match, the no-data warning is shown and the task is not
            // started.
            String whereClause = "WHERE isSync = 0 AND company_id = " + UserSession.getCompanyId(context);
            if (WorkOnHoliday.load(context, whereClause).size() == 0) {
                Utility.setMessageDialog("Warning", getResources().getString(R.string.no_data_to_upload), "", getSupportFragmentManager());
            } else {
                new UnsyncedWorkOnHolidayActivity.UploadWorkOnHolidayApplication(context).execute();
            }
        } else {
            Utility.setMessageDialog("Warning", getResources().getString(R.string.internet_required), "", getSupportFragmentManager());
        }
    }

    /**
     * An inner, non-static task, so onPostExecute can call the activity's dialogs and reload
     * directly. message starts as "" and errCode as 0, and the listener or the catch block fills
     * them in.
     */
    class UploadWorkOnHolidayApplication extends AsyncTask<String, Integer, String> {
        String message = "";
        int errCode;
        private Context context;

        public UploadWorkOnHolidayApplication(Context c1) {
            context = c1;
        }

        /**
         * Runs on the main thread before doInBackground, so the spinner is visible while the
         * upload runs.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            Toasters.ShowProgressSpinner(context, null, context.getString(R.string.uploading), true);
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                TransactionSyncer transactionSyncer = new TransactionSyncer(context);
                // The callbacks only append to message and record the error code; onPostExecute
                // sees whatever they have written by the time uploadWorkOnHolidayRequests returns.
                transactionSyncer.setOnRequestListener(new RequestListener() {
                    @Override
                    public void onCompleted(int syncCount, ArrayList<Request> transactions) {


                        // For example, a completion with 3 transactions appends " data uploaded
                        // 3", which is the marker onPostExecute checks for.
                        message += " data uploaded " + transactions.size();


                    }

                    @Override
                    public void onFailed(Exception e, String errormessage, int errorCode) {


                        // The syncer's code is stored as given; only the value 1 leads to the
                        // failure dialog.
                        errCode = errorCode;
                        message += errormessage + " error " + e.getMessage();

                    }
                });
                transactionSyncer.uploadWorkOnHolidayRequests(0);


            } catch (Exception e) {
                // Exceptions from the syncer end up in the returned text, and errCode is set to 1
                // so the failure dialog follows.
                errCode = 1;
                message += " failed " + e.getMessage();
            }

            return message;

        }

        @Override
        protected void onPostExecute(String result) {

            try {
                // Worked cases: errCode 0 with " data uploaded 3" in message shows Success;
                // errCode 1 shows the returned text as Failed; any other code, or no marker, shows
                // no dialog, and the spinner is still hidden and the list reloaded.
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
                // rebuilt, so uploaded rows leave the view once readUnsyncedRecords stops
                // returning them.
                Toasters.HideLoadingSpinner();
                loadData();
                initializeUI();

            } catch (Exception e) {
                // Errors raised while reporting are only written to the debug log.
                Debugger.logD("err " + e.getMessage());
            }

        }
    }

    private void confirmDelete()
    {
        // "Yes" runs deleteRecord on the record that is still selected; the "No" button has a null
        // listener and only dismisses the dialog.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                deleteRecord();
            }
        };
        // The prompt identifies the record by its date, formatted through
        // DateToString.displayFormat.
        String message = "Delete Work on Holiday Application on\n" + DateToString.displayFormat(selectedWorkOnHoliday.getDate()) + "?";
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Confirm Delete");
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, dialogClickListener);
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    private void deleteRecord() {

        selectedWorkOnHoliday.delete(context);

        // The audit entry is written after the delete and takes the employee name from the object
        // still held in memory.
        AuditLog.saveAuditLog(context, "WORK ON HOLIDAY", "DELETE", "SUCCESS", selectedWorkOnHoliday.getEmployeeName());


        // The list is refreshed from storage after the delete rather than by removing the row from
        // the adapter.
        updateWorkonRestdayAdapter();
        Utility.setMessageDialog("Success", "Work on Holiday Application Deleted", "", getSupportFragmentManager());
    }

    private void updateWorkonRestdayAdapter()
    {
        loadData();
        // The existing adapter is cleared and refilled in place, so the ListView keeps the same
        // adapter and click listener.
        workOnHoliday1Adapter.clear();
        workOnHoliday1Adapter.addAll(workOnHolidayArrayList);
        workOnHoliday1Adapter.notifyDataSetChanged();
    }
}
