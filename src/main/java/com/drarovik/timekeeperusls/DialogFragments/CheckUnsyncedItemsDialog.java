/*
 * Shows how many records of each type have not been uploaded, and offers two ways to reset local
 * storage: sync first, or recreate directly. The counts are read once, when the view is built.
 * Sync runs DownloadFilesTask, whose background step uploads everything through TransactionSyncer
 * and collects failure text. onPostExecute shows an error if any text was collected, and otherwise
 * deletes the database. Recreate asks for confirmation and then deletes the database. Deleting
 * removes the "yp_timekeeper.db" file and ends in restartApplication, which relaunches the app and
 * stops the process.
 */
package com.drarovik.timekeeperusls.DialogFragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.Models.EmployeeLogs;
import com.drarovik.timekeeperusls.Models.ErrorLogs;
import com.drarovik.timekeeperusls.Models.Leave;
import com.drarovik.timekeeperusls.Models.Overtime;
import com.drarovik.timekeeperusls.Models.Undertime;
import com.drarovik.timekeeperusls.Models.WorkOnHoliday;
import com.drarovik.timekeeperusls.Models.WorkOnRestday;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.PopUpProvider;
import com.drarovik.timekeeperusls.Utils.Toasters;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;

import es.dmoral.toasty.Toasty;

public class CheckUnsyncedItemsDialog extends DialogFragment {
    private Context context;
    private View view;
    private TextView tvEmployeeLogsCount, tvLeaveCount, tvOvertimeCount, tvUndertimeCount, tvWorkonRestdayCount, tvWorkonHolidayCount;
    private Button btnRecreate, btnSync;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_check_unsynced, container, false);
        // Used by every count query, the sync task and the restart.
        context = getContext();
        initializeUI();

        return view;
    }

    private void initializeUI() {
        tvEmployeeLogsCount = (TextView) view.findViewById(R.id.tvEmployeeLogs);
        // Counts are queried on the main thread and are not refreshed afterwards. Prefixing ""
        // passes text rather than an int, which setText would treat as a resource id.
        tvEmployeeLogsCount.setText("" + EmployeeLogs.getUnSyncLogsCount(context));

        tvLeaveCount = (TextView) view.findViewById(R.id.tvLeave);
        tvLeaveCount.setText("" + Leave.getLeaveCount(context));

        tvOvertimeCount = (TextView) view.findViewById(R.id.tvOvertime);
        tvOvertimeCount.setText("" + Overtime.getOvertimeCount(context));

        tvUndertimeCount = (TextView) view.findViewById(R.id.tvUndertime);
        tvUndertimeCount.setText("" + Undertime.getUndertimeCount(context));

        tvWorkonRestdayCount = (TextView) view.findViewById(R.id.tvWorkonRestday);
        tvWorkonRestdayCount.setText("" + WorkOnRestday.getWorkonRestdayCount(context));

        tvWorkonHolidayCount = (TextView) view.findViewById(R.id.tvWorkonHoliday);
        tvWorkonHolidayCount.setText("" + WorkOnHoliday.getWorkonHolidayCount(context));


        btnRecreate = (Button)view.findViewById(R.id.btnRecreate);
        btnRecreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDeleteDb();

            }
        });

        btnSync = (Button)view.findViewById(R.id.btnSync);
        btnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap builds a new task, because an AsyncTask instance runs only once. The
                // null parameters are not read.
                new DownloadFilesTask().execute(null, null, null);
            }
        });
    }


    class DownloadFilesTask extends AsyncTask<String, Integer, String> {
        /**
         * Collects failure text, so an empty string means success. Both the listener and the catch
         * block append to it.
         */
        String message = "";

        private DownloadFilesTask() {

        }

        @Override
        protected String doInBackground(String... strings) {

            try {
                TransactionSyncer transactionSyncer = new TransactionSyncer(context);
                // Only onFailure adds to the result. A failure counts only if it is reported
                // before doInBackground returns message.
                transactionSyncer.setOnRequestListener(new TransactionSyncer.OnRequestListener() {
                    @Override
                    public void onRequestStart(String requestMessage) {

                    }

                    @Override
                    public void onRequestComplete(String requestMessage) {

                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage, String source) {
                        message += " failed " + errorMessage;
                    }
                });

                transactionSyncer.uploadAll();



            }catch (Exception e){
                message += " failed "+e.getMessage();
                return message;
            }
            return message;

        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background upload, and is hidden again in
            // onPostExecute.
            Toasters.ShowLoadingSpinner(context);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                Toasters.HideLoadingSpinner();
                // Any collected text is treated as an error. For example, one failure "timeout"
                // gives the text " failed timeout" and the toast "Sync failed timeout".
                if (result != null && !result.isEmpty()) {
                    Toasty.error(context, "Sync" + result).show();
                    return;
                }
                Toasty.success(context, "Records synced!").show();
                // Local data is wiped only after an upload with no reported failure.
                deleteDatabase();
                TransactionSyncer transactionSyncer = new TransactionSyncer(context);
                transactionSyncer.downloadEmployee(true);
            }catch (Exception e){
                // Errors after the upload are logged and also saved as an ErrorLogs record.
                Debugger.logD(e.getMessage());
                ErrorLogs.save(context, "DownloadFilesTask " + e.getMessage());

            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
    }


    public boolean deleteDatabase() {
        DbAdapter dbHelper = new DbAdapter(context);
        dbHelper.open();

        // Deletes the database file by name through the activity and returns whether it was
        // removed.
        boolean isDeleted = getActivity().deleteDatabase("yp_timekeeper.db");
        dbHelper.close();
        restartApplication();
        return isDeleted;
    }

    /**
     * Gets the package's launch intent, then finishes every activity in the task's affinity and
     * starts that intent. System.exit(0) then stops the process, so no in-memory state carries
     * into the relaunched app.
     */
    public void restartApplication() {
        Activity activity = getActivity();
        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        activity.finishAffinity();
        activity.startActivity(mStartActivity);
        System.exit(0);
    }

    private void confirmDeleteDb() {
        DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is BUTTON_POSITIVE for "Yes" and BUTTON_NEGATIVE for "No". "No" does
                // nothing and leaves the dialog open.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        deleteDatabase();
                        Toasty.success(getActivity(), "Database recreated.\nPlease sync employees!", Toast.LENGTH_LONG).show();
                        dismiss();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        // The confirmation prompt warns that every record on the device will be deleted.
        PopUpProvider.buildConfirmationDialog(getActivity(), alertListener, "Recreate will delete all records in this device.", "Yes", "No");
    }

    @Override
    public void onResume() {
        // The window is widened to full width with content height on each resume, before the base
        // onResume.
        ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
        super.onResume();
    }
}
