/*
 * Lets the user pick a date range and a synced/unsynced filter, then writes the matching employee
 * logs to a new CSV file and announces the result. initializeUI wires the check boxes, which set
 * isSync and isAllRecords, and two date fields that share one Calendar and one picker listener,
 * with dateToUpdate naming the field being edited. The export button validates, stores the range
 * in from and to, and queries once to decide between a warning and starting
 * ExportEmployeeLogsTask. That task calls exportToCsv off the main thread, which queries again
 * with the same fields. On success it posts a notification that opens the file, records an audit
 * entry and dismisses the dialog.
 */
package com.drarovik.timekeeperusls.DialogFragments;

import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.Models.EmployeeLogs;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Converter;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.Utility;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Exports employee logs in a date range to a CSV file under public Downloads/DRAROVIKTimekeeper,
 * filtered by synced or unsynced state.
 */
public class ExportLogsDialog extends DialogFragment {

    private View view;
    private Context context;
    private CheckBox cbSync, cbUnSync;
    private EditText etDateFrom, etDateTo;
    private Button btnExportLogs;
    private Button btnCancel;
    private ProgressBar progressBar;
    private LinearLayout layoutProgressBar;
    private LinearLayout layoutExportButton;

    /**
     * Shared by both date fields; updateDate uses dateToUpdate to decide which one receives the
     * picked day.
     */
    private DatePickerDialog.OnDateSetListener onDateSetListener;
    private Date dateFrom, dateTo;
    /**
     * Holds either "DATE-FROM" or "DATE-TO", set just before a picker opens.
     */
    private String dateToUpdate;
    /**
     * One Calendar is reused for every picker and loaded with the edited date before the picker
     * opens, so the picked day keeps that date's time of day.
     */
    private Calendar calendar;

    private MediaPlayer mediaPlayer;

    private ArrayList<EmployeeLogs> employeeLogsArrayList ;
    /**
     * Suffix counter for file names; as a field it keeps counting across exports made by the same
     * dialog instance.
     */
    int nameCount = 0;
    /**
     * isSync is the state of the one checked box. isAllRecords is true only while both boxes are
     * checked.
     */
    private boolean isSync = true, isAllRecords = false;

    private String folderName = "DRAROVIKTimekeeper", fileName = "";
    /**
     * Range in DateToString.dbQuery form, set on the export click and read again by exportToCsv in
     * the background; cleared after a successful export.
     */
    private String from = "", to = "";

    /**
     * The list and the Calendar are created here so they exist before onCreateView runs.
     */
    public ExportLogsDialog(){
        employeeLogsArrayList = new ArrayList<>();
        calendar = Calendar.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.export_logs_dialog, container, false);
        context = view.getContext();
        initializeUI();
        return view;
    }

    private void initializeUI()
    {
        cbSync = (CheckBox) view.findViewById(R.id.cb_sync);
        cbUnSync = (CheckBox) view.findViewById(R.id.cb_unsync);
        etDateFrom = (EditText) view.findViewById(R.id.et_date_from);
        etDateTo = (EditText) view.findViewById(R.id.et_date_to);
        btnExportLogs = (Button) view.findViewById(R.id.btn_export);
        btnCancel = (Button) view.findViewById(R.id.btnCancel);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_export);
        layoutProgressBar = (LinearLayout) view.findViewById(R.id.layout_progess);
        layoutExportButton = (LinearLayout) view.findViewById(R.id.layout_export_button);

        // With one box checked, isSync follows that box.
        cbSync.setOnCheckedChangeListener((button, isChecked) -> {
            isSync = isChecked;

            if(cbUnSync.isChecked() && cbSync.isChecked()){
                isAllRecords = true;
            }

            if (!cbUnSync.isChecked() || !cbSync.isChecked()) {
                isAllRecords = false;
            }
        });

        // Example: checking cbSync gives isSync true and isAllRecords false; then checking
        // cbUnSync gives isSync false and isAllRecords true; then unchecking cbSync gives isSync
        // false and isAllRecords false, which means unsynced only.
        cbUnSync.setOnCheckedChangeListener((button, isChecked) -> {
            isSync = !isChecked;

            if(cbUnSync.isChecked() && cbSync.isChecked()){
                isAllRecords = true;
            }

            if (!cbUnSync.isChecked() || !cbSync.isChecked()) {
                isAllRecords = false;
            }
        });

        // The picked day goes into the Calendar, updateDate copies it to the field that was
        // opened, and both fields are re-enabled because either may have been disabled.
        onDateSetListener = (datePicker, year, month, dayOfMonth) -> {
            calendar.set(year, month, dayOfMonth);
            updateDate();
            etDateTo.setEnabled(true);
            etDateFrom.setEnabled(true);
        };

        etDateFrom.setOnClickListener(view -> {
            // Disabled while its picker is open so a second tap cannot open another picker; it is
            // re-enabled on pick or on cancel.
            etDateFrom.setEnabled(false);
            hideKeyboard();

            dateToUpdate = "DATE-FROM";
            // Loads the stored start date so the picker opens on it; the same is done for the end
            // date below.
            calendar.setTime(dateFrom);
            DatePickerDialog datePickerDialog = new DatePickerDialog(
                    context,
                    onDateSetListener,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            );
            datePickerDialog.show();

            datePickerDialog.setOnCancelListener(dialogInterface -> {
                etDateFrom.setEnabled(true);
            });
        });

        etDateTo.setOnClickListener(view -> {
            etDateTo.setEnabled(false);
            hideKeyboard();

            dateToUpdate = "DATE-TO";
            calendar.setTime(dateTo);
            DatePickerDialog datePickerDialog = new DatePickerDialog(
                    context,
                    onDateSetListener,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            );
            datePickerDialog.show();

            datePickerDialog.setOnCancelListener(dialogInterface -> {
                etDateTo.setEnabled(true);
            });
        });

        // These hold the current time only until setDefaultDate, at the end of initializeUI, moves
        // dateFrom to the first day of the month.
        Date currentDate = calendar.getTime();
        dateFrom = currentDate;
        dateTo = currentDate;

        calendar.setTime(currentDate);

        btnExportLogs.setOnClickListener(view -> {
            if(validate()) {
                from = DateToString.dbQuery(dateFrom);
                to = DateToString.dbQuery(dateTo);

                // This query only checks whether anything matches; the background task queries
                // again before writing.
                employeeLogsArrayList = EmployeeLogs.readForExport(this.view.getContext(),
                        Converter.BooleanToInt(isSync), isAllRecords, from, to);

                // With no match, the warning follows the filter: both boxes give the general text,
                // otherwise the checked box names synced or unsynced.
                if (employeeLogsArrayList.size() > 0){
                    ExportEmployeeLogsTask exportEmployeeLogsTask = new ExportEmployeeLogsTask(context);
                    exportEmployeeLogsTask.execute();
                }else if(isAllRecords){
                    Utility.setMessageDialog("Warning", "No logs for this date range", "",
                            getChildFragmentManager());
                }else if(cbSync.isChecked()){
                    Utility.setMessageDialog("Warning", "No synced logs for this date range", "",
                            getChildFragmentManager());
                }else if(cbUnSync.isChecked()){
                    Utility.setMessageDialog("Warning", "No unsynced logs for this date range", "",
                            getChildFragmentManager());
                }
            }
        });
        btnCancel.setOnClickListener(view -> {
            dismiss();
        });

        // Fires the cbSync listener, so the dialog opens filtering synced logs only.
        cbSync.setChecked(true);
        setDefaultDate();
    }

    /**
     * The default range runs from the first day of the current month to now; e.g. opened on the
     * 20th, it covers the 1st through the 20th, both at the current time of day.
     */
    private void setDefaultDate(){
        Calendar aCalendar = Calendar.getInstance();
        // set to first day of month
        aCalendar.set(Calendar.DATE, aCalendar.getActualMinimum(Calendar.DATE));
        dateFrom = aCalendar.getTime();

        Calendar bCalendar = Calendar.getInstance();
        dateTo = bCalendar.getTime();

        etDateFrom.setText(DateToString.formFormat(dateFrom));
        etDateTo.setText(DateToString.formFormat(dateTo));
    }

    /**
     * Fails when exactly one date field is empty or when neither box is checked; two empty fields
     * pass. An exception while checking is logged and counts as failure.
     */
    private boolean validate(){
        try {
            if(!etDateFrom.getText().toString().equals("") && etDateTo.getText().toString().equals("")){
                etDateTo.setError(context.getString(R.string.error_field_required));
                etDateTo.requestFocus();

                return false;
            }else if(!etDateTo.getText().toString().equals("") && etDateFrom.getText().toString().equals("")){
                etDateFrom.setError(context.getString(R.string.error_field_required));
                etDateFrom.requestFocus();

                return false;
            }else if(!cbSync.isChecked() && !cbUnSync.isChecked()){
                Toasty.warning(context, context.getString(R.string.pls_select_type)).show();

                return false;
            }else{
                return true;
            }
        }
        catch (Exception e)
        {
            Debugger.logD("validate " + e.getMessage());
            return false;
        }
    }

    /**
     * Runs on the task's background thread and leaves fileName naming the written file, or empty
     * on failure, which doInBackground turns into "failed".
     */
    private void exportToCsv(){
        File exportDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        File folder = new File(exportDir, folderName);
        // mkdir creates only the last folder level and its result is not checked; a folder that
        // already exists is fine.
        folder.mkdir();

        fileName = "Employeelogs.csv";
        File file = new File(folder, fileName);

        // Picks the first free name: if Employeelogs.csv and Employeelogs(0).csv exist, the loop
        // tries (0), then settles on Employeelogs(1).csv and leaves nameCount at 2.
        while (file.exists()) {
            fileName = "Employeelogs" + "(" + nameCount++ + ").csv";
            file = new File(folder, fileName);
        }

        employeeLogsArrayList = EmployeeLogs.readForExport(view.getContext(),
                Converter.BooleanToInt(isSync), isAllRecords, from, to);

        // The name was just checked to be free, so append mode starts a new file. Text is written
        // in the platform default charset, and the six header columns match the six values written
        // per log.
        try (FileOutputStream stream = new FileOutputStream(file, true)) {
            stream.write("NAME,".getBytes());
            stream.write("EMPLOYEE ID,".getBytes());
            stream.write("LOG TYPE,".getBytes());
            stream.write("LOG TIME,".getBytes());
            stream.write("DATE,".getBytes());
            stream.write("SYNC\n".getBytes());

            for(EmployeeLogs employeeLogs : employeeLogsArrayList) {
                stream.write((csvField(employeeLogs.employeeObject.getFullName()) + ",").getBytes());
                stream.write((csvField(employeeLogs.employeeObject.getEmployeeId()) + ",").getBytes());
                stream.write((csvField(employeeLogs.getLogType()) + ",").getBytes());
                stream.write((csvField(employeeLogs.getLogTime()) + ",").getBytes());
                stream.write((csvField(employeeLogs.getDate()) + ",").getBytes());
                // SYNC is written as the boolean from IntToBoolean, without quoting.
                stream.write((Converter.IntToBoolean(employeeLogs.isSync()) + "\n").getBytes());
            }
        }
        catch (Exception e){
            Debugger.logD("Exception exportToCsv " + e.getMessage());
            fileName = "";
        }
    }

    /**
     * Quotes a value that holds a comma, a quote or a line break and doubles inner quotes, e.g.
     * a,b"c becomes "a,b""c"; null becomes the text null.
     */
    private static String csvField(Object value) {
        String s = String.valueOf(value);
        if (s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r")) {
            s = "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }


    /**
     * File writing runs in doInBackground, off the main thread, while onPreExecute and
     * onPostExecute run on the main thread and make all view changes.
     */
    private class ExportEmployeeLogsTask extends AsyncTask<String, String, String> {
        private Context context;

        public ExportEmployeeLogsTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            showSpinner(true);
            // Keeps the dialog from being dismissed while the file is written; onPostExecute
            // restores this.
            getDialog().setCancelable(false);
        }

        @Override
        protected String doInBackground(String... arg0) {
            exportToCsv();
            // An empty result means success, since exportToCsv clears fileName on any write
            // exception.
            return fileName.isEmpty() ? "failed" : "";
        }

        @Override
        protected void onPostExecute(final String success) {
            showSpinner(false);
            getDialog().setCancelable(true);
            if(success.isEmpty()){
                // The range is cleared only after success, so a failed export keeps it for a retry
                // from the same dialog.
                from = "";
                to = "";
                // Shown by the parent, because dismiss() below also removes this dialog's children.
                Utility.setMessageDialog("Success", "Export Logs Successful!", "",
                        getParentFragmentManager());
                sendNotification();
                AuditLog.saveAuditLog(context, "EXPORT LOGS",
                        "EXPORT", "SUCCESS", "NONE");
                dismiss();
            }else{
                // On failure the message is a child of this dialog, which stays open.
                Utility.setMessageDialog("Failed", "Export failed!", "",
                        getChildFragmentManager());
                AuditLog.saveAuditLog(context, "EXPORT LOGS",
                        "EXPORT", "FAILED", "NONE");
            }
        }
    }

    private void showSpinner(boolean show) {
        // The button row collapses with GONE, while the progress row uses INVISIBLE and keeps its
        // space when hidden.
        layoutExportButton.setVisibility(show ? View.GONE : View.VISIBLE);
        layoutProgressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Returns the type registered for the path's extension, or null when it is unknown; when no
     * extension is found it also warns the user.
     */
    public String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = null;
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        else{
            //No handler found
            Toasty.warning(context, "No handler for this type of file.", Toast.LENGTH_SHORT).show();
            Debugger.logD("No handler for this type of file");
        }
        return type;
    }

    private void sendNotification(){
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Rebuilds the path from folderName and the fileName set by exportToCsv, so this must run
        // after a successful export.
        File file = new File(path, folderName + "/" + fileName);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority must match a FileProvider declared for the app, and the read grant lets
        // the viewing app open the file.
        intent.setDataAndType(FileProvider.getUriForFile(context,
                "com.drarovik.timekeeperusls.fileProvider", file),
                getMimeType(file.getPath()));
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Request code 0 here and notification id 0 below mean each new export notification
        // replaces the previous one.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Export Finished")
                .setContentText("File is located in Internal/Download/" + folderName + "/")
                .setContentIntent(pIntent)
                .setAutoCancel(true);

        // Plays the default notification sound. MediaPlayer.create returns null on failure, in
        // which case playback is skipped; otherwise the player releases itself when done.
        mediaPlayer = MediaPlayer.create(context, Settings.System.DEFAULT_NOTIFICATION_URI);
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();
            mediaPlayer.setLooping(false);
        }

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel, so the channel is created, which keeps a
        // single channel on repeated calls, and named on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(
                    "channel-01", "Channel Name", importance);
            mChannel.enableLights(true);
            builder.setChannelId("channel-01");
            mNotificationManager.createNotificationChannel(mChannel);
        }

        mNotificationManager.notify(0, builder.build());
    }

    private void updateDate() {
        // A value that matches no case leaves both dates unchanged.
        switch (dateToUpdate){
            case "DATE-FROM":
                dateFrom = calendar.getTime();
                etDateFrom.setText(DateToString.formFormat(dateFrom));
                break;

            case "DATE-TO":
                dateTo = calendar.getTime();
                etDateTo.setText(DateToString.formFormat(dateTo));
                break;
        }
    }

    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Uses the dialog view's window token, so the keyboard raised by tapping the field closes
        // before the picker appears.
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onResume()
    {
        // Styles the window once the dialog exists: transparent background, full width, content
        // height, centered.
        Window window = getDialog().getWindow();

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        super.onResume();
    }

    @Override
    public int getTheme() {
        return R.style.full_screen_dialog;
    }
}
