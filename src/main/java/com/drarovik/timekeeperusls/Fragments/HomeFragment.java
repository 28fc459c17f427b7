/*
 * Home screen of the time-keeping app: it shows the app version, the clock-in and clock-out
 * buttons, the applications picker, upload-all and app-update actions, plus a badge counting
 * unsynced records. Each time the fragment resumes, onResume loads the device settings, recounts
 * unsynced rows and rebuilds the options menu. Device settings come from the JSON cached in
 * default SharedPreferences; if none is cached and the device is online, the inner AsyncTask
 * downloads them. The settings decide which buttons are visible and whether clocking must first
 * pass the date/time check. Clocking in or out requires GPS to be on, then routes to the camera,
 * no-camera or NFC flow based on UserSession flags.
 */
package com.drarovik.timekeeperusls.Fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.drarovik.timekeeperusls.Activities.SettingsTabActivity;
import com.drarovik.timekeeperusls.Activities.TimeIn;
import com.drarovik.timekeeperusls.Activities.TimeInOutWithoutCameraActivity;
import com.drarovik.timekeeperusls.DialogFragments.ErrorMessageDialog;
import com.drarovik.timekeeperusls.DialogFragments.SelectApplicationDialog;
import com.drarovik.timekeeperusls.DialogFragments.SyncAllDataDialog;
import com.drarovik.timekeeperusls.Interfaces.HttpRequestListener;
import com.drarovik.timekeeperusls.Models.DeviceSettings;
import com.drarovik.timekeeperusls.Models.Employee;
import com.drarovik.timekeeperusls.Models.EmployeeDeduction;
import com.drarovik.timekeeperusls.Models.EmployeeLogs;
import com.drarovik.timekeeperusls.Models.Leave;
import com.drarovik.timekeeperusls.Models.OfficialBusiness;
import com.drarovik.timekeeperusls.Models.Overtime;
import com.drarovik.timekeeperusls.Models.Undertime;
import com.drarovik.timekeeperusls.Models.WorkOnHoliday;
import com.drarovik.timekeeperusls.Models.WorkOnRestday;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.KioskMode;
import com.drarovik.timekeeperusls.Utils.ToastNotification;
import com.drarovik.timekeeperusls.Utils.Toasters;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;
import com.drarovik.timekeeperusls.Utils.UserPreferences;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.ArrayList;
import java.util.List;

import es.dmoral.toasty.Toasty;

/**
 * Fragment fields are filled in onCreateView and onResume, so the click handlers and counters
 * assume the view has already been inflated.
 */
public class HomeFragment extends Fragment {

    /**
     * Root of the inflated layout, kept so that countUnSyncedData can look up the badge view
     * later.
     */
    private View view;

    /**
     * Shared kiosk-mode helper; the update button only asks whether the kiosk is locked.
     */
    private KioskMode kioskMode = KioskMode.getKioskMode();

    private Context context;
    private TextView tvUnsyncedCount;
    private TextView tvDateSyncAll;
    private LinearLayout layoutSync;

    private MenuItem menuLocation;

    /**
     * Null until settings are parsed from preferences or downloaded; timeIn and timeOut treat null
     * the same as auto date/time being off.
     */
    private DeviceSettings deviceSettings;


    private Button btnTimeIn, btnTimeOut, btnApplications, btnUploadAll, btnUpdateApp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, container, false);


        context = getActivity();
        setHasOptionsMenu(true);
        initializeUI(view);

        // The try block also wraps the location check, so if the package lookup throws
        // NameNotFoundException, neither the GPS prompt nor the permission request runs.
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            TextView tvVersion = (TextView) view.findViewById(R.id.tvVersionName);
            tvVersion.setText("Version: " + versionName);
            //check if the location is active

            if (!isLocationOn()) {
                // When GPS is off, the settings prompt is shown instead of the permission request,
                // so permissions are only requested once location is already on.
                openLocation();
            } else {
                Utility.askPermissions(getActivity(), context);
            }


        } catch (PackageManager.NameNotFoundException ex) {
            Debugger.logD("Getting version Error: " + ex.toString());

        }

        return view;
    }

    /**
     * Only the GPS provider is checked; a device that has only network-based location enabled is
     * reported as off.
     */
    private boolean isLocationOn() {
        boolean gps_enabled = false;

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return gps_enabled;
    }

    private void openLocation() {
        // The dialog is not cancelable and has a single button, so the user can only leave it by
        // going to the system location settings screen.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage("You need to give permission to access phone location in order to continue").
                setCancelable(false).setPositiveButton("GIVE PERMISSION", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Settings are reloaded on every resume so that changes saved while another screen was
        // open show up in the button visibility.
        loadDeviceSettings(getContext());
        countUnSyncedData();
        // Invalidating the menu makes Android call onPrepareOptionsMenu again, which refreshes the
        // location icon after a return from the settings screen.
        requireActivity().invalidateOptionsMenu();

    }

    /**
     * When cached JSON exists it is parsed and applied at once. Otherwise a download starts only
     * if the network is available; if it is not, deviceSettings keeps its earlier value (null on
     * first run) and the buttons keep their layout visibility.
     */
    public void loadDeviceSettings(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String deviceJsonSettings = pref.getString("DEVICE_SETTINGS", "");
        if (!deviceJsonSettings.equals("")) {
            Gson gson = new Gson();
            deviceSettings = gson.fromJson(deviceJsonSettings, DeviceSettings.class);
            setVisibleMenuItems();
        } else {
            if (Utility.haveNetworkConnection(context)) {
                new Request().execute();
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The click listener is attached again on every prepare, and returning false lets normal
        // menu handling continue after the settings activity starts.
        menuLocation = menu.findItem(R.id.action_location);
        menuLocation.setOnMenuItemClickListener((MenuItem.OnMenuItemClickListener) item -> {
            openSettingTabActivity();
            return false;
        });
        setLocationIcon();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_location, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Chooses the icon from the session's location flag, not from whether the GPS provider is on.
     */
    private void setLocationIcon() {
        if (UserSession.isLocationEnable(context)) {
            menuLocation.setIcon(R.drawable.ic_location);
        } else {
            menuLocation.setIcon(R.drawable.location_off);
        }
    }

    /**
     * Connects the buttons to their actions; clocking actions check GPS at click time, so turning
     * location off after creation still brings up the prompt.
     */
    private void initializeUI(View view) {


        layoutSync = (LinearLayout) view.findViewById(R.id.layout_no_sync);
        btnTimeIn = (Button) view.findViewById(R.id.btnTimeIn);
        tvDateSyncAll = (TextView) view.findViewById(R.id.tvDateSyncAll);
        btnUpdateApp = (Button) view.findViewById(R.id.btnUpdateApp);

        btnTimeIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLocationOn()) {

                    timeIn();
                } else {
                    openLocation();
                }

            }
        });


        btnTimeOut = (Button) view.findViewById(R.id.btnTimeOut);
        btnTimeOut.setOnClickListener(v -> {
            if (isLocationOn()) {
                timeOut();
            } else {
                openLocation();
            }

        });

        btnApplications = (Button) view.findViewById(R.id.btnApplications);
        btnApplications.setOnClickListener((v) -> {
            // getFragmentManager is the parent activity's manager, so the picker dialog is
            // attached to the activity and not to this fragment.
            new SelectApplicationDialog().show(getFragmentManager(), "Select Application");
        });


        btnUploadAll = (Button) view.findViewById(R.id.btnUploadAll);
        btnUploadAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sync dialog opens only when the utility reports a network connection.
                if (Utility.haveNetworkConnection(context, getFragmentManager())) {
                    openSyncAllDialog();
                }
            }
        });

        btnUpdateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // While the kiosk is locked, the user is sent to the logout dialog instead of
                    // the store, since the store would leave the locked app.
                    if (kioskMode.isLocked(getContext())) {
                        Utility.openLogoutDialog(getFragmentManager(), "UPDATE APP");
                    } else {
                        if (Utility.haveNetworkConnection(context)) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            // Opens this app's own store page through the market URI scheme. Any
                            // exception here, such as no activity being able to handle the intent,
                            // is only logged.
                            i.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                            startActivity(i);
                        } else {
                            ToastNotification.warning(context, context.getString(R.string.internet_required));
                        }
                    }
                } catch (Exception e) {
                    Debugger.logD("btnUpdateApp onClick " + e.getMessage());
                }

            }
        });
    }

    /**
     * Adds up unsynced rows from several record tables for the current company. Example: 2
     * unsynced leaves, 1 overtime and nothing else while online gives a badge of 3. Employee logs
     * are added only while offline, and they are filtered by is_sync alone, with no company
     * condition.
     */
    public void countUnSyncedData() {
        int count = 0;
        String whereClause = "WHERE isSync = 0 and company_id = " + UserSession.getCompanyId(context);
        List<Leave> leaveList = Leave.load(context, whereClause);
        count += leaveList.size();

        String whereClauseOverTIme = "WHERE isSync = 0 and company_id = " + UserSession.getCompanyId(context);
        List<Overtime> OvertimeList = Overtime.load(context, whereClauseOverTIme);
        count += OvertimeList.size();

        String whereClauseUnderTime = "WHERE isSync = 0 and company_id = " + UserSession.getCompanyId(context);
        List<Undertime> undertimeList = Undertime.load(context, whereClauseUnderTime);
        count += undertimeList.size();

        if (!Utility.haveNetworkConnection(context)) {
            List<EmployeeLogs> employeeLogsList = EmployeeLogs.read(context, " AND is_sync = 0 ");
            count += employeeLogsList.size();
        }

        String whereClauseRestday = "WHERE isSync = 0 and company_id = " + UserSession.getCompanyId(context);
        List<WorkOnRestday> workOnRestdayList = WorkOnRestday.load(context, whereClauseRestday);
        count += workOnRestdayList.size();

        String whereClauseHoliday = "WHERE isSync = 0 and company_id = " + UserSession.getCompanyId(context);
        List<WorkOnHoliday> workOnHolidayList = WorkOnHoliday.load(context, whereClauseHoliday);
        count += workOnHolidayList.size();

        // Deductions use a different column name, is_synced, and a table-qualified filter, unlike
        // the isSync filter on the other tables.
        String where = "WHERE employeeDeductions.is_synced = 0 AND employeeDeductions.company_id = " + UserSession.getCompanyId(context);
        List<EmployeeDeduction> employeeDeductionList = EmployeeDeduction.read(context, where);
        count += employeeDeductionList.size();

        String whereClauseOB = "WHERE isSync = 0 and company_id = " + UserSession.getCompanyId(context);
        List<OfficialBusiness> officialBusinessList = OfficialBusiness.load(context, whereClauseOB);
        count += officialBusinessList.size();


        tvUnsyncedCount = (TextView) view.findViewById(R.id.tv_unsynced_count);

        // The last upload-all date is hidden when preferences hold an empty string, so it only
        // appears after one upload-all has been recorded.
        if (UserPreferences.getDateSyncAll(context).equals("")) {
            tvDateSyncAll.setVisibility(View.GONE);
        } else {
            tvDateSyncAll.setText("Last upload in all records " + UserPreferences.getDateSyncAll(context));
            tvDateSyncAll.setVisibility(View.VISIBLE);

        }

        // With zero pending records the badge is hidden, but its text is still set to 0 below.
        if (count == 0) {
            tvUnsyncedCount.setVisibility(View.GONE);
        } else {
            tvUnsyncedCount.setVisibility(View.VISIBLE);
        }
        tvUnsyncedCount.setText(count + "");

    }

    private void openSettingTabActivity() {
        Intent intent = new Intent(context, SettingsTabActivity.class);
        startActivity(intent);
    }

    /**
     * Registering this fragment as target with request code 100 lets the dialog reach it through
     * getTargetFragment. The dialog is made non-cancelable after show, so back or an outside tap
     * cannot dismiss it during an upload.
     */
    private void openSyncAllDialog() {
        SyncAllDataDialog syncAllDataDialog = SyncAllDataDialog.newInstance();
        syncAllDataDialog.setTargetFragment(HomeFragment.this, 100);
        syncAllDataDialog.show(getFragmentManager(), "UploadAllTag");
        syncAllDataDialog.setCancelable(false);
    }

    /**
     * Recounts pending records, which also refreshes the last-upload label.
     */
    public void onFilterDone() {
        countUnSyncedData();
    }
    /**
     * Requires deviceSettings to be non-null. Hidden buttons use INVISIBLE, so they keep their
     * place in the layout, and the update button is never affected.
     */
    private void setVisibleMenuItems() {
        if (!deviceSettings.getVisibleMenuItems().isTimeIn()) {
            btnTimeIn.setVisibility(View.INVISIBLE);
        } else {
            btnTimeIn.setVisibility(View.VISIBLE);
        }

        if (!deviceSettings.getVisibleMenuItems().isTimeOut()) {
            btnTimeOut.setVisibility(View.INVISIBLE);
        } else {
            btnTimeOut.setVisibility(View.VISIBLE);
        }

        if (!deviceSettings.getVisibleMenuItems().isApplications()) {
            btnApplications.setVisibility(View.INVISIBLE);
        } else {
            btnApplications.setVisibility(View.VISIBLE);
        }

        if (!deviceSettings.getVisibleMenuItems().isUploadAll()) {
            btnUploadAll.setVisibility(View.INVISIBLE);
        } else {
            btnUploadAll.setVisibility(View.VISIBLE);
        }
    }

    //check if there are any employees to log
    private boolean checkIfEmployeesExists() {
        // Reads every employee with no filter, only to test whether at least one is stored
        // locally.
        ArrayList<Employee> list = Employee.read(getContext(), null);
        return list.size() > 0 ? true : false;
    }

    /**
     * Without settings, or with auto date/time off, the flow goes straight to the employee check.
     * Otherwise dateAndTimeDetection must return true first. After that: no employees gives a
     * warning; RFID mode needs NFC hardware and NFC turned on; if not in RFID mode, the
     * disable-camera flag picks between the two activities. Example: RFID mode with NFC supported
     * but off opens nothing.
     */
    private void timeIn() {
        if (deviceSettings == null || !deviceSettings.isAutoDateTime()) {
            if (checkIfEmployeesExists()) {
                if (UserSession.isRfidMode(context)) {
                    if (Utility.isNfcSupported(context)) {
                        if (Utility.isNfcEnable(context, getFragmentManager())) {
                            openTimeIn();
                        }
                    } else {
                        Toasty.warning(context, getString(R.string.nfc_not_supported)).show();
                    }

                } else {
                    if (UserSession.isDisableCamera(context)) {
                        openTimeInWithoutCamera();
                    } else {
                        openTimeIn();
                    }
                }
            } else {
                Toasty.warning(getContext(), getString(R.string.label_no_employees)).show();
            }
        } else {
            if (Utility.dateAndTimeDetection(context, getFragmentManager())) {
                if (checkIfEmployeesExists()) {
                    if (UserSession.isRfidMode(context)) {
                        if (Utility.isNfcSupported(context)) {
                            if (Utility.isNfcEnable(context, getFragmentManager())) {
                                openTimeIn();
                            }
                        } else {
                            Toasty.warning(context, getString(R.string.nfc_not_supported)).show();
                        }

                    } else {
                        if (UserSession.isDisableCamera(context)) {
                            openTimeInWithoutCamera();
                        } else {
                            openTimeIn();
                        }
                    }
                } else {
                    Toasty.warning(getContext(), getString(R.string.label_no_employees)).show();
                }
            }
        }
    }

    /**
     * Same decision tree as timeIn, ending in the time-out activities instead.
     */
    private void timeOut() {
        if (deviceSettings == null || !deviceSettings.isAutoDateTime()) {
            if (checkIfEmployeesExists()) {
                if (UserSession.isRfidMode(context)) {
                    if (Utility.isNfcSupported(context)) {
                        if (Utility.isNfcEnable(context, getFragmentManager())) {
                            openTimeOut();
                        }
                    } else {
                        Toasty.warning(context, getString(R.string.nfc_not_supported)).show();
                    }

                } else {
                    if (UserSession.isDisableCamera(context)) {
                        openTimeOutWithoutCamera();
                    } else {
                        openTimeOut();
                    }
                }
            } else {
                Toasty.warning(getContext(), getString(R.string.label_no_employees)).show();
            }
        } else {
            if (Utility.dateAndTimeDetection(context, getFragmentManager())) {
                if (checkIfEmployeesExists()) {
                    if (UserSession.isRfidMode(context)) {
                        if (Utility.isNfcSupported(context)) {
                            if (Utility.isNfcEnable(context, getFragmentManager())) {
                                openTimeOut();
                            }
                        } else {
                            Toasty.warning(context, getString(R.string.nfc_not_supported)).show();
                        }

                    } else {
                        if (UserSession.isDisableCamera(context)) {
                            openTimeOutWithoutCamera();
                        } else {
                            openTimeOut();
                        }
                    }
                } else {
                    Toasty.warning(getContext(), getString(R.string.label_no_employees)).show();
                }
            }
        }

    }


    /**
     * Request codes 101 to 104 tell the four launches apart: in and out with the camera activity,
     * then in and out without the camera.
     */
    private void openTimeIn() {
        Intent intent = new Intent(getContext(), TimeIn.class);
        intent.putExtra("LOG_TYPE", "IN");
        startActivityForResult(intent, 101);

    }

    private void openTimeOut() {
        Intent intent = new Intent(getContext(), TimeIn.class);
        intent.putExtra("LOG_TYPE", "OUT");
        startActivityForResult(intent, 102);

    }

    private void openTimeInWithoutCamera() {
        Intent intent = new Intent(getContext(), TimeInOutWithoutCameraActivity.class);
        intent.putExtra("LOG_TYPE", "IN");
        startActivityForResult(intent, 103);
    }

    private void openTimeOutWithoutCamera() {
        Intent intent = new Intent(getContext(), TimeInOutWithoutCameraActivity.class);
        intent.putExtra("LOG_TYPE", "OUT");
        startActivityForResult(intent, 104);
    }

    /**
     * Downloads device settings in the background and applies them on the main thread. The String
     * result is an empty string on success and an error message otherwise.
     */
    private class Request extends AsyncTask<String, Integer, String> {

        /**
         * Written by the listener callbacks; the value left here when downloadDeviceSetting
         * returns becomes the task's result.
         */
        private String success = "";

        @Override
        protected String doInBackground(String... strings) {
            try {

                // Built with the fragment's context inside doInBackground, so the fragment must
                // still be attached when the task runs.
                TransactionSyncer clockSetter = new TransactionSyncer(getContext());
                clockSetter.setOnRequestListener(new HttpRequestListener() {
                    @Override
                    public void onStart(String fromWhere) {

                    }

                    @Override
                    public void showSpinner(boolean isShow, String message) {

                    }

                    @Override
                    public void onSuccess(String fromWhere, String message) {
                        success = "";
                    }

                    @Override
                    public void onFailure(int errorCode, String message, String fromWhere) {
                        // The server's failure message replaces the empty default, and
                        // onPostExecute shows it in the error dialog.
                        success = message;
                    }

                    @Override
                    public void onUpdate(int totalTask, int finishedTask, String progressMessage) {

                    }

                    @Override
                    public void onFinish(String fromWhere) {

                    }
                });
                clockSetter.downloadDeviceSetting();

            } catch (Exception e) {
                // Any exception during the download is reported as the plain text FAILED.
                success = "FAILED";
                return success;
            }


            return success;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows a blocking spinner before the download; onPostExecute hides it before looking
            // at the result.
            Toasters.ShowProgressSpinner(context, null, "Updating device settings...", false);
        }

        @Override
        protected void onPostExecute(final String success) {
            try {
                Toasters.HideLoadingSpinner();

                // On success, the settings are read back from the DEVICE_SETTINGS preference key,
                // so this relies on downloadDeviceSetting having saved them there.
                if (success.equals("")) {
                    Toasty.success(context, context.getString(R.string.device_setting_updated)).show();
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                    String deviceJsonSettings = pref.getString("DEVICE_SETTINGS", "");
                    Gson gson = new Gson();
                    deviceSettings = gson.fromJson(deviceJsonSettings, DeviceSettings.class);
                    setVisibleMenuItems();
                } else {
                    // The failure text is passed to the error dialog under the ERR_MESSAGE
                    // argument key.
                    ErrorMessageDialog errorMsg = new ErrorMessageDialog();
                    Bundle args = new Bundle();
                    args.putString("ERR_MESSAGE", success);
                    errorMsg.setArguments(args);
                    errorMsg.show(getFragmentManager(), "Err message");
                }
                super.onPostExecute(success);
            } catch (Exception ex) {
                // Any failure while showing the result, such as the fragment being detached, is
                // logged and shown as a generic server error toast.
                Debugger.logD("onPostExecute " + ex.getMessage());
                Toasty.warning(context, context.getResources().getString(R.string.server_error)).show();

            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();

    }
}
