/*
 * Builds the settings tab, where each row either opens its spinner or starts an action, and
 * spinner and checkbox changes are written straight to shared preferences or UserSession. Updating
 * device settings and emailing the database both need a network connection and a confirmation.
 * Each then sets the shared action string and runs a new Request, which calls TransactionSyncer in
 * the background and reports the outcome in a dialog. Clearing synced logs goes through a date
 * filter prefilled with the current month, then a confirmation, then a delete bounded by the
 * chosen dates. While resumed, NFC foreground dispatch sends tags to the host activity.
 */
package com.drarovik.timekeeperusls.Fragments;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.drarovik.timekeeperusls.Activities.ErrorLogsActivity;
import com.drarovik.timekeeperusls.DialogFragments.ErrorMessageDialog;
import com.drarovik.timekeeperusls.DialogFragments.FilterDateDialog;
import com.drarovik.timekeeperusls.Interfaces.DialogAlertInterfaces;
import com.drarovik.timekeeperusls.Interfaces.HttpRequestListener;
import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.Models.EmployeeLogs;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateTimeHandler;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.PopUpProvider;
import com.drarovik.timekeeperusls.Utils.Toasters;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.drarovik.timekeeperusls.Utils.Utility;

import es.dmoral.toasty.Toasty;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SettingsTabFragment extends Fragment {
    private View view;
    private LinearLayout llUpdateDeviceSettings, llEmailDbFile, llLogInterval, llShowErrorLogs, llClearSyncedLogs, llEnableLocation, llTimeInOutWithoutPicture;
    private Spinner spLogInterval, spnTimeInOutWithoutPicture;
    /**
     * Set by the confirm dialogs just before each Request runs. It selects the sync call, the
     * spinner message and the result dialog, so it must hold one of the two strings matched in
     * Request's switches.
     */
    private String action;
    private Context context;

    private CheckBox cbLocation;

    /**
     * Date range for clearing logs. openDateFilter first sets it to the current month's bounds,
     * and the filter dialog's choice replaces it before confirmClearLogs reads it.
     */
    private String stringDateFrom;
    private String stringDateTo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_tab_settings, container, false);
        // Cached once so the listeners, the background task and the lifecycle methods below share
        // one context.
        context = getContext();
        initializeUI();
        return view;
    }

    private void initializeUI() {
        spLogInterval = view.findViewById(R.id.spLogInterval);
        spnTimeInOutWithoutPicture = view.findViewById(R.id.spnTimeInOutWithoutPicture);
        llEmailDbFile = view.findViewById(R.id.llEmailDbFile);
        llUpdateDeviceSettings = view.findViewById(R.id.llUpdateDeviceSettings);
        llShowErrorLogs = view.findViewById(R.id.llShowErrorLogs);
        llClearSyncedLogs = view.findViewById(R.id.llClearSyncedLogs);
        llLogInterval = view.findViewById(R.id.llLogInterval);
        llEnableLocation = view.findViewById(R.id.llEnableLocation);
        cbLocation = view.findViewById(R.id.cbLocation);
        llTimeInOutWithoutPicture = view.findViewById(R.id.llTimeInOutWithoutPicture);

        // Spinner choices come from the pref_log_interval_values resource. The chosen item's
        // display text is itself the value saved.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.pref_log_interval_values, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spLogInterval.setAdapter(adapter);

        spLogInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saves the selected text under log_interval, using commit, which writes
                // synchronously. The spinner reports its initial selection and the setSelection
                // below, so the shown value is written back even without a user tap.
                SharedPreferences.Editor e = PreferenceManager.
                        getDefaultSharedPreferences(getActivity().getBaseContext()).edit();
                e.putString("log_interval", spLogInterval.getSelectedItem().toString());
                e.commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The empty default matches no item on a first run, so the spinner keeps position 0 and
        // that item gets saved.
        String savedLogInterval = PreferenceManager.getDefaultSharedPreferences(getActivity().
                getBaseContext()).getString("log_interval","");

        // Compares the saved text with items 0 through 2 and selects the first one that is equal.
        // The array needs at least three entries so that getItemAtPosition can reach index 2.
        for(int i = 0;i <= 2; i ++){
            if(savedLogInterval.equals(spLogInterval.getItemAtPosition(i).toString())){
                spLogInterval.setSelection(i);
                break;
            }
        }

        // The whole row opens the spinner's dropdown, so tapping the label acts like tapping the
        // spinner.
        llLogInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spLogInterval.performClick();
            }
        });


        // Clearing starts with the date filter. The confirmation and the deletion follow in that
        // dialog's dismiss callback.
        llClearSyncedLogs.setOnClickListener(view -> openDateFilter());

        llShowErrorLogs.setOnClickListener(view -> {
            startActivity(new Intent(context, ErrorLogsActivity.class));
        });

        llUpdateDeviceSettings.setOnClickListener(view -> {
            // Without a connection the internet_required warning appears in place of the confirm
            // dialog, so no Request is started offline.
            if (Utility.haveNetworkConnection(context)) {
                confirmUpdateDeviceSetting();
            } else {
                Utility.setMessageDialog("Warning", context.getString(R.string.internet_required),
                        "", getChildFragmentManager());
            }
        });
        llEmailDbFile.setOnClickListener(view -> {
            if (Utility.haveNetworkConnection(context)) {
                confirmUploadDb();
            } else {
                Utility.setMessageDialog("Warning", context.getString(R.string.internet_required),
                        "", getChildFragmentManager());
            }
        });

        // The checkbox is restored before its listener is attached, so loading the saved state
        // does not write it back.
        cbLocation.setChecked(UserSession.isLocationEnable(context));
        cbLocation.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Inside this callback, cbLocation.isChecked() already holds the new state, the same
            // as isChecked.
            UserSession.setLocationEnable(context, cbLocation.isChecked());
        });


        spnTimeInOutWithoutPicture.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the selected item's text in UserSession as the allow-without-camera
                // setting. The restore loop below matches the spinner items against that same
                // text.
                UserSession.setAllowTimeInOutWithoutCamera(context, spnTimeInOutWithoutPicture.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Selects the item whose text equals the stored setting, checking positions 0 and 1. If
        // neither matches, the spinner keeps its current selection.
        for(int i = 0;i <= 1; i ++){
            if(UserSession.getAllowTimeInOutWithoutCamera(context).equals(spnTimeInOutWithoutPicture.getItemAtPosition(i).toString())){
                spnTimeInOutWithoutPicture.setSelection(i);
                break;
            }
        }

        llTimeInOutWithoutPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spnTimeInOutWithoutPicture.performClick();
            }
        });




    }

    /**
     * Runs one TransactionSyncer call in the background, chosen by action. The result string is
     * empty on success, carries the failure message on a reported failure, and is FAILED when an
     * exception escapes.
     */
    private class Request extends AsyncTask<String, Integer, String> {
        /**
         * Written by the listener and returned by doInBackground. It starts empty, so a call that
         * reports neither success nor failure counts as success.
         */
        private String success = "";

        @Override
        protected String doInBackground(String... str) {
            try {

                // The listener only records the outcome. The progress spinner is handled in
                // onPreExecute and onPostExecute, so the spinner-related callbacks are left empty.
                TransactionSyncer syncer = new TransactionSyncer(getContext());
                syncer.setOnRequestListener(new HttpRequestListener() {
                    @Override
                    public void onStart(String fromwhere) {
                    }

                    @Override
                    public void onUpdate(int max, int progress, String fromWhere) {

                    }

                    @Override
                    public void onSuccess(String fromWhere, String stringResult) {
                        success = "";
                    }

                    @Override
                    public void onFailure(int status_code, String failureMessage, String from) {

                        // The message is kept so that onPostExecute can show it. An empty failure
                        // message would be read there as success.
                        success = failureMessage;
                    }

                    @Override
                    public void onFinish(String fromWhere) {
                    }

                    @Override
                    public void showSpinner(boolean isShow, String messageString) {
                    }
                });
                // The result is returned right after this call, so only callbacks made before the
                // call returns affect it.
                switch (action) {
                    case "download device setting":
                        syncer.downloadDeviceSetting();
                        break;
                    case "email db":
                        syncer.SendToEmailDatabase();
                        break;
                }
            } catch (Exception e) {
                // An exception while building the syncer or during the call is reported as FAILED.
                success = "FAILED";
                return success;
            }
            return success;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground and shows the spinner with a message
            // that matches action.
            switch (action) {
                case "download device setting":
                    Toasters.ShowProgressSpinner(context, null,
                            "Updating device settings...", false);
                    break;
                case "email db":
                    Toasters.ShowProgressSpinner(context, null,
                            "Sending database...", false);
                    break;
            }
        }

        @Override
        protected void onPostExecute(String success) {
            try {
                // The spinner is hidden first, so it is gone whichever dialog follows.
                Toasters.HideLoadingSpinner();
                // An empty result means success and shows the success dialog for the action.
                // Otherwise a device-setting failure opens ErrorMessageDialog with the text under
                // ERR_MESSAGE, and an email failure shows the text in a plain Failed dialog.
                if (success.equals("")) {
                    switch (action) {
                        case "download device setting":
                            Utility.setMessageDialog("Success", context.getString(R.string.device_setting_updated), "",
                                    getChildFragmentManager());
                            break;
                        case "email db":
                            Utility.setMessageDialog("Success", context.getString(R.string.db_sent), "",
                                    getChildFragmentManager());
                            break;
                    }
                } else {
                    switch (action) {
                        case "download device setting":
                            ErrorMessageDialog errorMessageDialog = new ErrorMessageDialog();
                            Bundle arg = new Bundle();
                            arg.putString("ERR_MESSAGE", success);
                            errorMessageDialog.setArguments(arg);
                            errorMessageDialog.show(getFragmentManager(), "Err message");
                            break;
                        case "email db":
                            Utility.setMessageDialog("Failed", success, "",
                                    getChildFragmentManager());
                            break;
                    }
                }
                super.onPostExecute(success);
            } catch (Exception ex) {
                Debugger.logD("onPostExecute " + ex.getMessage());
                Toasty.warning(context, context.getResources().getString(R.string.server_error)).show();
            }
        }
    }

    /**
     * Prefills the filter with the first and last day of the current month. For a 30-day month the
     * range runs from day 1 to day 30.
     */
    private void openDateFilter() {

        Calendar firstDay = Calendar.getInstance();
        firstDay.set(Calendar.DATE, firstDay.getActualMinimum(Calendar.DATE));
        Calendar lastDay = Calendar.getInstance();
        // getActualMaximum gives the month's real length, so February ends on 28 or 29 and other
        // months on 30 or 31.
        lastDay.set(Calendar.DATE, lastDay.getActualMaximum(Calendar.DATE));
        Date dDate = lastDay.getTime();

        stringDateFrom = DateTimeHandler.convertDatetoStringDate(firstDay.getTime());
        stringDateTo = DateTimeHandler.convertDatetoStringDate(dDate);

        Bundle args = new Bundle();
        args.putString("DATE_FROM", stringDateFrom);
        args.putString("DATE_TO", stringDateTo);

        FilterDateDialog addTagsDialog = new FilterDateDialog();
        // On dismiss, the dialog's date_from and date_to are parsed and reformatted into the same
        // string form used for the prefill. Then the clear is confirmed with that range.
        addTagsDialog.setOnDismissListener(bundle -> {
            Date dateFrom = DateTimeHandler.convertStringtoDate2(bundle.getString("date_from"));
            Date dateTo = DateTimeHandler.convertStringtoDate2(bundle.getString("date_to"));
            stringDateFrom = DateTimeHandler.convertDatetoStringDate(dateFrom);
            stringDateTo = DateTimeHandler.convertDatetoStringDate(dateTo);

            confirmClearLogs();
        });

        addTagsDialog.setArguments(args);
        addTagsDialog.show(getFragmentManager(), "DATE FILTER");
    }

    private void confirmClearLogs() {
        // On Yes, it first reads synced logs in the range. It deletes, reports success and writes
        // an audit entry only when at least one exists. Otherwise it reports that there is nothing
        // to clear.
        PopUpProvider.getConfirmDialog(context, "Are you sure?",
                "this will clear all selected Synced Logs", "Yes",
                "No", false, new DialogAlertInterfaces() {
                    @Override
                    public void PositiveMethod(final DialogInterface dialog, final int id) {
                        //clear synced logs

                        String where = " AND employee_logs.is_sync = 1" +
                                " AND employee_logs.date >= '" + stringDateFrom + "'" +
                                " AND employee_logs.date <= '" + stringDateTo + "' ";
                        // The where clause keeps synced rows whose date lies in the range, with
                        // both ends included.
                        List<EmployeeLogs> employeeLogs = EmployeeLogs.read(context, where);
                        if (employeeLogs.size() > 0) {
                            // The deletion is passed the same two dates that the read above used.
                            EmployeeLogs.clearSyncedLogs(context, stringDateFrom, stringDateTo);
                            Utility.setMessageDialog("Success", "Synced Logs Cleared", "",getChildFragmentManager() );
                            // An audit entry is written only when logs were actually cleared.
                            AuditLog.saveAuditLog(context, "SETTINGS","CLEAR LOGS","SUCCESS","NONE");
                        } else {
                            Utility.setMessageDialog("Failed", "No synced logs to clear.", "",getChildFragmentManager() );
                        }

                    }

                    @Override
                    public void NegativeMethod(DialogInterface dialog, int id) {

                    }
                });
    }


    private void confirmUploadDb() {
        PopUpProvider.getConfirmDialog(context, "Email Database", "Are you sure you want to email database ?",
                "Yes", "No", false, new DialogAlertInterfaces() {
                    @Override
                    public void PositiveMethod(final DialogInterface dialog, final int id) {
                        // An AsyncTask instance can execute only once, so each confirmation
                        // creates a new Request after setting action.
                        action = "email db";
                        new Request().execute();
                    }

                    @Override
                    public void NegativeMethod(DialogInterface dialog, int id) {

                    }
                });
    }

    private void confirmUpdateDeviceSetting() {
        PopUpProvider.getConfirmDialog(context, "Update Device", "Are you sure you want to update device settings ?",
                "Yes", "No", false, new DialogAlertInterfaces() {
                    @Override
                    public void PositiveMethod(final DialogInterface dialog, final int id) {
                        // Sets action before execute, because onPreExecute reads it at once on
                        // this thread.
                        action = "download device setting";
                        new Request().execute();
                    }

                    @Override
                    public void NegativeMethod(DialogInterface dialog, int id) {

                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // While resumed, NFC intents go to the host activity through a single-top intent. The null
        // filters and tech lists let any tag be delivered.
        if(Utility.isNfcSupported(context)) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getContext());
            // FLAG_ACTIVITY_SINGLE_TOP delivers the tag to the running activity instead of
            // starting a new instance.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    0, new Intent(getContext(), getActivity().getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    0
            );

            nfcAdapter.enableForegroundDispatch(getActivity(), pendingIntent, null, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes the dispatch enabled in onResume. Android requires foreground dispatch to be
        // disabled while the activity pauses.
        if(Utility.isNfcSupported(context)){
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
            nfcAdapter.disableForegroundDispatch(getActivity());
        }
    }
}
