/*
 * Lets an employee record a time IN or OUT by typing their employee code on an on-screen keypad,
 * saving a bundled placeholder image in place of a photo. The typed code is matched against
 * employees read once at setup. The Done key runs an optional existing-log check, then
 * saveDefaultPicture applies the break-interval and waiting rules, and savingLog writes the log,
 * an audit entry and may start a sync. When location is enabled, a listener on a background
 * HandlerThread fills the latitude and longitude fields that savingLog stores and validateLocation
 * requires. Device settings come from a JSON preference or a background download, and decide
 * whether key presses and Done run a date-time check.
 */
package com.drarovik.timekeeperusls.Activities;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.drarovik.timekeeperusls.DialogFragments.EnableWifiDialog;
import com.drarovik.timekeeperusls.DialogFragments.ErrorMessageDialog;
import com.drarovik.timekeeperusls.DialogFragments.ExistingLogDialog;
import com.drarovik.timekeeperusls.Interfaces.HttpRequestListener;
import com.drarovik.timekeeperusls.Interfaces.OnDialogComplete;
import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.Models.BreakIntervalSettingsList;
import com.drarovik.timekeeperusls.Models.DeviceSettings;
import com.drarovik.timekeeperusls.Models.Employee;
import com.drarovik.timekeeperusls.Models.EmployeeLogs;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Constants;
import com.drarovik.timekeeperusls.Utils.DateTimeHandler;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.PopUpProvider;
import com.drarovik.timekeeperusls.Utils.SettingsHandler;
import com.drarovik.timekeeperusls.Utils.Toasters;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;
import com.drarovik.timekeeperusls.Utils.UserPreferences;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.drarovik.timekeeperusls.Utils.Utility;
import com.drarovik.timekeeperusls.services.SyncingService;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements OnDialogComplete so that its onPositiveSelect and onNegativeSelect callbacks can
 * resume saving. Implements View.OnClickListener so every keypad key routes through onClick.
 */
public class TimeInOutWithoutCameraActivity extends BaseActivity implements View.OnClickListener, OnDialogComplete {

    private EditText etEmployeeCode;
    private TextView tvEmployeeName, tvLogType,
            tv0, tv1, tv2, tv3, tv4,
            tv5, tv6, tv7, tv8, tv9,
            tvDone, tvClear,
            tvLocation, tvCoordinates, tvRefreshLocation;


    private ImageView imgRefreshLocation;
    /**
     * Starts as an empty Employee, but the text watcher sets it to null on every change unless the
     * code matches. After a save in continuous or RFID mode it is set to null again, so a non-null
     * value means a matched employee.
     */
    private Employee selectedEmployee = new Employee();
    /**
     * Pads the numeric employee id to seven digits for the sync id. For example, id 42 formats as
     * "0000042".
     */
    DecimalFormat df = new DecimalFormat("0000000");
    private String logType;
    private String employeeSyncId;
    private Context context;
    private DeviceSettings deviceSettings;
    private String address = "";
    /**
     * Set true by displayAddress after the first fix is shown. The refresh handlers reset it, so
     * each location request updates the on-screen coordinates and address only once.
     */
    boolean temp = false;
    /**
     * Both values are computed by timeInterVal as the hours and minutes from now until the chosen
     * time-out start. They feed the OUT warning message in saveDefaultPicture and keep their last
     * values when no start is chosen.
     */
    int minutesPassed = 0;
    int hoursPassed = 0;

    /**
     * An empty string means no fix yet. validateLocation treats either coordinate being empty as a
     * missing location.
     */
    private String longitude = "";
    private String latitude = "";

    /**
     * Both are kept so stopLocationUpdates can unregister the listener and quit its thread, both
     * before a new request and in onDestroy.
     */
    private HandlerThread locationThread;
    private LocationListener activeLocationListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Holds the activity itself. Callbacks, the location code and the Request task all use
        // this reference.
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_in_without_camera);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // saveDefaultPicture and onPositiveSelect compare this value with "IN" and "OUT". It is
        // also shown on screen as "TIME " plus the value.
        logType = getIntent().getStringExtra("LOG_TYPE");

        initializeUI();
        loadDeviceSettings(context);
    }


    private void initializeUI() {
        tv0 = findViewById(R.id.t9_key_0);
        tv0.setOnClickListener(this);

        tv1 = findViewById(R.id.t9_key_1);
        tv1.setOnClickListener(this);
        tv2 = findViewById(R.id.t9_key_2);
        tv2.setOnClickListener(this);
        tv3 = findViewById(R.id.t9_key_3);
        tv3.setOnClickListener(this);
        tv4 = findViewById(R.id.t9_key_4);
        tv4.setOnClickListener(this);
        tv5 = findViewById(R.id.t9_key_5);
        tv5.setOnClickListener(this);
        tv6 = findViewById(R.id.t9_key_6);
        tv6.setOnClickListener(this);
        tv7 = findViewById(R.id.t9_key_7);
        tv7.setOnClickListener(this);
        tv8 = findViewById(R.id.t9_key_8);
        tv8.setOnClickListener(this);
        tv9 = findViewById(R.id.t9_key_9);
        tv9.setOnClickListener(this);
        tvClear = findViewById(R.id.t9_key_clear);
        tvClear.setOnClickListener(this);
        tvDone = findViewById(R.id.t9_key_done);
        tvDone.setOnClickListener(this);

        // Employees are read once here. The text watcher matches against this snapshot for the
        // whole life of the activity.
        final ArrayList<Employee> employeeList = Employee.read(this, null);

        getWindow().setFormat(PixelFormat.UNKNOWN);
        tvRefreshLocation = findViewById(R.id.tvRefreshLocation);
        etEmployeeCode = findViewById(R.id.etStudentCode);
        tvEmployeeName = findViewById(R.id.txStudentName);
        tvLogType = findViewById(R.id.txLogType);
        tvLocation = findViewById(R.id.tvLocation);
        tvCoordinates = findViewById(R.id.tvCoordinates);
        imgRefreshLocation = findViewById(R.id.imgRefreshLocation);

        tvLogType.setText("TIME " + logType);
        tvLocation.setVisibility(View.GONE);
        tvCoordinates.setVisibility(View.GONE);

        Utility.askPermissions(this, context);


        etEmployeeCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each loop pass resets selectedEmployee and the name, and only an exact match
                // keeps them and breaks out. For example, typing "12" matches employeeId "12" but
                // not "012", and with no match selectedEmployee ends null and the name shows
                // "...".
                String typedId = etEmployeeCode.getText().toString();
                tvDone.setTextColor(Color.WHITE);
                if (employeeList.size() > 0) {
                    for (Employee employee : employeeList) {
                        selectedEmployee = null;
                        tvEmployeeName.setText("...");
                        if (typedId.equals(employee.getEmployeeId())) {
                            String fullNameWithOrder = employee.getFullName();
                            tvEmployeeName.setText(fullNameWithOrder);
                            selectedEmployee = employee;
                            tvDone.setTextColor(Color.GREEN);
                            break;
                        }
                    }
                } else {
                    // The warning is shown on every text change while the employee list is empty.
                    Utility.setMessageDialog("Warning", getString(R.string.label_no_employees), "", getSupportFragmentManager());
                }
            }
        });

        //deactivate input
        etEmployeeCode.setEnabled(false);

        // Clearing latitude makes validateLocation treat the location as missing until a new fix
        // arrives. Resetting temp lets displayAddress redraw the coordinates and address.
        imgRefreshLocation.setOnClickListener(view -> {
            temp = false;
            latitude = "";
            initLocation();
        });


        tvRefreshLocation.setOnClickListener(view -> {
            temp = false;
            latitude = "";
            initLocation();
        });

        // This single setting decides whether location is requested and shown here, and also
        // whether validateLocation demands a fix before saving.
        if(UserSession.isLocationEnable(context)){
            tvLocation.setVisibility(View.VISIBLE);
            tvCoordinates.setVisibility(View.VISIBLE);
            tvRefreshLocation.setVisibility(View.VISIBLE);
            imgRefreshLocation.setVisibility(View.VISIBLE);
            initLocation();
        }else{
            tvLocation.setVisibility(View.INVISIBLE);
            tvCoordinates.setVisibility(View.INVISIBLE);
            tvRefreshLocation.setVisibility(View.INVISIBLE);
            imgRefreshLocation.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Saves one log for selectedEmployee only if validateLocation passes. It writes the
     * placeholder PNG into the app files directory and records its path, type, sync id and
     * coordinates. Any exception is only logged, so a failed save shows nothing to the user.
     */
    private void savingLog() {

        try {


            if(validateLocation()) {
                // The cast assumes the drawable resource is bitmap-based. Any other drawable type
                // throws, which the outer catch logs.
                Bitmap image = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.no_photo_female)).getBitmap();
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

                // The name is "IMG_" plus the yyyyMMdd_HHmmss timestamp plus ".png". Two saves
                // within the same second write to the same path.
                String logImage = getFilesDir() + File.separator + "IMG_" + timeStamp + ".png";

                // A write failure is only logged; the log is still saved with this path.
                try {
                    OutputStream os = new FileOutputStream(logImage);
                    image.compress(Bitmap.CompressFormat.PNG, 100, os);
                    os.close();
                } catch (Exception e) {
                    Debugger.logD("OutputStream error " + e.getMessage());
                }

                EmployeeLogs employeeLogs = new EmployeeLogs();
                employeeLogs.setEmployeeId(selectedEmployee.getId());
                employeeLogs.setLogImg(logImage);
                employeeLogs.setLogType(logType);

                // The sync id is the padded id, two underscores and DateTimeHandler's timestamp.
                // For example, id 42 gives "0000042__" followed by the timestamp.
                employeeSyncId = df.format(selectedEmployee.getId());

                employeeLogs.setSyncId(employeeSyncId + "__" + DateTimeHandler.getTimeStamp());

                employeeLogs.setLongitude(longitude);
                employeeLogs.setLatitude(latitude);


                // Nothing after this runs when save returns false, and no message is shown in that
                // case.
                if (employeeLogs.save(context)) {


                    // The success dialog is suppressed in RFID mode.
                    if(!UserSession.isRfidMode(context)) {
                        Utility.setMessageDialog("Success", "Time " + logType + " Successful", "", getSupportFragmentManager());
                    }

                    AuditLog.saveAuditLog(context, "TIME "  + logType, logType, "SUCCESS", selectedEmployee.getFullName());

                    // A sync starts only when instant sync is on, the network is up and at least
                    // one row has is_sync = 0. The NOTIFY extra is passed as false.
                    if (UserPreferences.getAutoInstantSyncPreferences(context)) {
                        ArrayList<EmployeeLogs> al = EmployeeLogs.read(context, " AND is_sync = 0 ");
                        if (Utility.haveNetworkConnection(context) && al.size() > 0) {
                            Intent serviceIntent = new Intent(getApplicationContext(), SyncingService.class);
                            serviceIntent.putExtra("NOTIFY", false);
                            startService(serviceIntent);
                        }
                    }

                    // In single-shot mode the activity returns RESULT_OK and closes. In continuous
                    // or RFID mode the form resets for the next employee, and clearing the text
                    // fires the watcher, which resets the name and the Done colour.
                    if (!UserSession.isContinousMode(context) && !UserSession.isRfidMode(context)) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        selectedEmployee = null;
                        etEmployeeCode.setText(null);
                        tvDone.setEnabled(true);
                    }

                }
            }
        } catch (Exception e) {
            Debugger.logD("savingLog " + e.getMessage());
        }
    }

    /**
     * Runs on the location thread's looper, not the main thread. The coordinates are overwritten
     * on every callback, so later fixes still change what savingLog stores. Only the first
     * callback after a reset posts the screen update, the address lookup and the spinner hide to
     * the main thread.
     */
    private void displayAddress(Location location) {
        try {
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());

                    // latitude was just set from a double, so in practice only the temp flag
                    // decides this branch.
                    if (!latitude.equals("") && !temp) {
                        temp = true;

                        // This local LatLng shadows the boolean field of the same name.
                        final LatLng temp = new LatLng(location.getLatitude(), location.getLongitude());
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        Runnable myRunnable = (() -> {
                            tvCoordinates.setVisibility(View.VISIBLE);
                            tvCoordinates.setText("Lat : " + location.getLatitude() + "\n" + "Long : " + location.getLongitude());
                            address = Utility.getAddress(temp, context);
                            tvLocation.setText(address);
                            tvLocation.setVisibility(View.VISIBLE);
                            Toasters.HideLoadingSpinner();
                        });
                        mainHandler.post(myRunnable);
                    }
                } catch (Exception e) {

            Debugger.logD("displayAddress " + e.getMessage());
        }
    }

    /**
     * Returns true when both coordinates are set, or when location is disabled. When location is
     * enabled but missing, it shows EnableWifiDialog, whose dismissal finishes the activity, and
     * returns false. An exception also returns false.
     */
    private boolean validateLocation(){
        try{
            if(latitude.equals("") || longitude.equals("")){

                if(!UserSession.isLocationEnable(context)){
                    return  true;
                }else{
                    EnableWifiDialog enableWifiDialog = new EnableWifiDialog();
                    enableWifiDialog.setOnDismissListener(dialog -> finish());
                    enableWifiDialog.show(getSupportFragmentManager(),"ENABLE WIFI");
                    return false;
                }
            }
            return true;
        }catch(Exception ex){
            Debugger.logD("validateLocation " + ex.getMessage());
        }

        return false;
    }

    @Override
    public void onBackPressed() {

        // Only the Yes button finishes the activity; No leaves it open. Back itself never closes
        // the screen directly.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    //Yes button clicked

                    finish();

                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        };

        String title = "Return to home?";
        String positiveButtonTxt = "Yes";
        String negativeButtonTxt = "No";

        PopUpProvider.buildConfirmationDialog(context, dialogClickListener, title, positiveButtonTxt, negativeButtonTxt);


    }

    /**
     * A null employee returns false, so onClick goes on to saveDefaultPicture, where validateLog
     * reports "No Employee Selected". If a log of the same type already exists, it shows
     * ExistingLogDialog and returns true, which stops onClick from saving. Any further saving then
     * depends on the OnDialogComplete callbacks.
     */
    private boolean checkExistingLog(Employee employee) {

        tvDone.setEnabled(true);

        if (employee == null) {
            return false;
        }

        EmployeeLogs existingEmployeeLog = employee.checkExistingLogs(context, logType);
        if (existingEmployeeLog != null) {
            // Copies the typed employee's full name onto the found log's employee object before it
            // is bundled.
            existingEmployeeLog.employeeObject.setFullName(employee.getFullName());
            Bundle bundle = new Bundle();
            bundle.putParcelable("EMPLOYEE_LOGS", existingEmployeeLog);
            bundle.putBoolean("FROM_TIME_IN", false);


            ExistingLogDialog existingLogDialog = new ExistingLogDialog();
            existingLogDialog.setArguments(bundle);
            existingLogDialog.show(getSupportFragmentManager(), "");
            return true;
        }

        return false;
    }

    /**
     * Fails when the code is empty, no employee matched, or the matched employeeId is empty. It
     * then checks the waiting interval against the current date string.
     */
    private boolean validateLog() {
        if (etEmployeeCode.getText().toString().equals("") || selectedEmployee == null || selectedEmployee.getEmployeeId().equals("")) {
            Utility.setMessageDialog("Warning", "No Employee Selected", "", getSupportFragmentManager());
            return false;
        }
        if (EmployeeLogs.checkIfIntervalNotPassed(context, selectedEmployee.getId(), DateTimeHandler.convertDatetoStringDate(new Date())) ) {

            // For example, waitingMinutes 5 gives "You need to wait for 5 minutes" and 1 gives the
            // singular form. At 0 or below no dialog appears, but the method still returns false.
            String dialogMessage = "You need to wait for " + Constants.waitingMinutes + " minute";
            if (Constants.waitingMinutes == 1) {
                dialogMessage += "";
            } else if (Constants.waitingMinutes > 1) {
                dialogMessage += "s";
            }


            if(Constants.waitingMinutes>=1) {
                Utility.setMessageDialog("Warning", dialogMessage, "", getSupportFragmentManager());
            }

            tvDone.setTextColor(Color.WHITE);
            return false;
        }

        return true;

    }

    /**
     * With break intervals on, OUT saves only when timeInterVal returns true. IN saves only when
     * checkOutInterval returns false, and otherwise shows the wait message. Without break
     * intervals, the save is gated only by validateLog and the permission check.
     */
    private void saveDefaultPicture() {


        if (SettingsHandler.haveBreakInterval(context)) {

            if (validateLog()) {


                if (logType.equals("OUT") && timeInterVal()) {

                    savingLog();
                } else if (logType.equals("IN") && !EmployeeLogs.checkOutInterval(context, selectedEmployee.getId(), DateTimeHandler.convertDatetoStringDate(new Date()))) {
                    savingLog();
                } else if (logType.equals("IN") && EmployeeLogs.checkOutInterval(context, selectedEmployee.getId(), DateTimeHandler.convertDatetoStringDate(new Date()))) {

                    String dialogMessage = "You need to wait for " + Constants.waitingMinutes + " minute";

                    // The IN wait message is plural above 1 minute and singular at 1 minute.
                    if (Constants.waitingMinutes > 1) {
                        Utility.setMessageDialog("Warning", dialogMessage + "s", "", getSupportFragmentManager());
                    } else if (Constants.waitingMinutes == 1) {
                        Utility.setMessageDialog("Warning", dialogMessage, "", getSupportFragmentManager());
                    }

                } else {

                    // Reached for OUT outside a valid interval, or for a log type that is neither
                    // IN nor OUT. It uses the hours and minutes left by the latest timeInterVal
                    // run. For example, 2 hours and 15 minutes gives "2 hour and 15  minutes.".
                    String warningMessage;

                    if (hoursPassed == 0 && minutesPassed != 0) {
                        warningMessage = minutesPassed + " " + (minutesPassed == 1 ? " minute. " : " minutes. ");
                    } else if (hoursPassed != 0 && minutesPassed == 0) {
                        warningMessage = hoursPassed + " " + (hoursPassed == 1 ? " hour." : " hours. ");
                    } else {
                        warningMessage = hoursPassed + " hour and " + minutesPassed + " " + (minutesPassed == 1 ? " minute." : " minutes.");
                    }

                    Utility.setMessageDialog("Warning", "You cannot time out this time, Wait after " + warningMessage, "", getSupportFragmentManager());
                }
            }
        } else {

            if (validateLog()) {
                // The log is saved only when askPermissions returns true.
                if (Utility.askPermissions(this, context))
                    savingLog();
            }
        }


    }

    /**
     * Walks the break-interval entries, comparing the current hour and minute with each entry's
     * time-out start. It returns true for an empty difference, for now falling inside the current
     * hour's break, or for now being past every start hour. It returns true when the list is null,
     * and false on any exception.
     */
    private boolean timeInterVal() {

        try {

            boolean haveValidInterval = false;

            BreakIntervalSettingsList intervalSettings = new BreakIntervalSettingsList(context);

            String timeStart = "";
            String timeEnd = "";
            String getTimeStart = "";


            int hour1 = 0, hour2, hour3 = 0;
            int minute1, minute2;


            int incrementor = 0;

            String currentTime = DateTimeHandler.convertDatetoStringDate1(Calendar.getInstance().getTime());

            if (intervalSettings.getArrayList(context) != null) {

                for (int x = 0; x < intervalSettings.getArrayList(context).size(); x++) {

                    Calendar date1 = Calendar.getInstance();
                    Calendar date2 = Calendar.getInstance();

                    date1.setTime(DateTimeHandler.convertHourToString(currentTime));
                    date2.setTime(DateTimeHandler.convertHourToString(intervalSettings.getArrayList(context).get(x).getTimeOutStart()));

                    hour1 = date1.get(Calendar.HOUR_OF_DAY);
                    minute1 = date1.get(Calendar.MINUTE);

                    hour2 = date2.get(Calendar.HOUR_OF_DAY);
                    minute2 = date2.get(Calendar.MINUTE);


                    // When several entries share the current hour, the last one wins for the break
                    // start, the break end and the stored minutes interval.
                    if (hour1 == hour2) {
                        getTimeStart = intervalSettings.getArrayList(context).get(x).getTimeOutStart();
                        timeEnd = intervalSettings.getArrayList(context).get(x).getTimeOutEnd();

                        SettingsHandler.setMinutesInterval2(context, String.valueOf(intervalSettings.getArrayList(context).get(x).getInterval()));
                    }





                    // hour3 ends as the latest start hour across all entries, for the final branch
                    // below.
                    if (hour2 > hour3)
                        hour3 = hour2;

                    // timeStart becomes the first entry, in list order, that starts later in this
                    // hour or in a later hour. The incrementor makes sure only that first one is
                    // kept.
                    if (hour1 == hour2 && minute1 <= minute2) {
                        if (++incrementor == 1) {
                            timeStart = intervalSettings.getArrayList(context).get(x).getTimeOutStart();
                        }
                    }

                    if (hour1 < hour2) {
                        if (++incrementor == 1) {
                            timeStart = intervalSettings.getArrayList(context).get(x).getTimeOutStart();
                        }
                    }

                }


                // Both strings are parsed as HH:mm, and a parse failure lands in the catch and
                // returns false. For example, with starts at 12:00 and 17:00 at 12:10, timeStart
                // is "17:00" and the difference is 290 minutes, giving 4 hours and 50 minutes.
                if (!timeStart.equals("")) {
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm");

                    Date dateTimeStart = format.parse(timeStart);
                    Date timeNow = format.parse(currentTime);

                    long difference = dateTimeStart.getTime() - timeNow.getTime();


                    // The difference is never negative here, because the chosen start is later in
                    // this hour or in a later hour.
                    minutesPassed = (int) ((difference / (1000 * 60)) % 60);
                    hoursPassed = (int) ((difference / (1000 * 60 * 60)) % 24);
                }

                Date breakTimeEnd = DateTimeHandler.convertHourToString(timeEnd);
                Date breakTimeStart = DateTimeHandler.convertHourToString(getTimeStart);
                Date timeNow = DateTimeHandler.convertHourToString(currentTime);


                Debugger.logD(hour1 + " " + hour3);

                if (!timeStart.equals("") && hoursPassed == 0 && minutesPassed == 0) {
                    haveValidInterval = true;
                } else if (!getTimeStart.equals("") && !timeStart.equals("") && hoursPassed == 0 && minutesPassed == 0) {
                    haveValidInterval = true;
                } else if (!getTimeStart.equals("")) {
                    // Uses strict bounds. With a 12:00 to 12:30 break, 12:10 is valid while
                    // exactly 12:00 or 12:30 is not.
                    haveValidInterval = timeNow.after(breakTimeStart) && timeNow.before(breakTimeEnd);
                } else {
                    // Used when no entry starts in the current hour and timeStart was not at zero
                    // difference. It passes only if the current hour exceeds hour3.
                    haveValidInterval = hour1 > hour3;
                }
            } else
                haveValidInterval = true;


            return haveValidInterval;
        } catch (Exception ex) {
            Debugger.logD("timeInterVal Exception err :" + ex.getMessage());
            return false;
        }


    }

    /**
     * Uses the cached DEVICE_SETTINGS JSON if present. Otherwise, when online, it starts Request,
     * and deviceSettings stays null until that finishes, so keys and Done skip the date-time check
     * meanwhile.
     */
    public void loadDeviceSettings(Context context) {
        String json = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("DEVICE_SETTINGS", "");
        if (!json.equals("")) {
            Gson gson = new Gson();
            deviceSettings = gson.fromJson(json, DeviceSettings.class);
        }else{
            if (Utility.haveNetworkConnection(context)) {
                (new Request()).execute();
            }
        }
    }

    @Override
    public void onClick(View v) {


        // With auto date-time on, every key press runs dateAndTimeDetection, and a digit is
        // appended only when that returns true.
        if (deviceSettings != null && deviceSettings.isAutoDateTime()) {

            if (Utility.dateAndTimeDetection(context, getSupportFragmentManager())) {

                if (v.getTag() != null) {
                    if ("number_button".equals(v.getTag())) {
                        etEmployeeCode.append(((TextView) v).getText().toString());
                    }
                }
            }
        } else {
            // Without auto date-time, number_button keys append with no date-time check.
            if ("number_button".equals(v.getTag())) {
                etEmployeeCode.append(((TextView) v).getText().toString());
            }
        }


        // Clear and Done are handled by id after the digit handling above.
        switch (v.getId()) {

            case R.id.t9_key_clear:

                etEmployeeCode.setText(null);
                tvDone.setEnabled(true);

                break;

            case R.id.t9_key_done:

                // Done stays disabled while the save path runs and is re-enabled below whatever
                // the outcome, including when a dialog has been left open.
                tvDone.setEnabled(false);

                // With the existing-log warning on, a found log stops processing here and hands
                // control to the dialog.
                if (UserPreferences.getWarningExisting(context)) {
                    if (!checkExistingLog(selectedEmployee)) {
                        if (deviceSettings == null || !deviceSettings.isAutoDateTime()) {
                            saveDefaultPicture();
                        } else if (Utility.dateAndTimeDetection(context, getSupportFragmentManager())) {
                            saveDefaultPicture();
                        }
                    }
                } else {
                    if (deviceSettings == null || !deviceSettings.isAutoDateTime()) {
                        saveDefaultPicture();
                    } else if (Utility.dateAndTimeDetection(context, getSupportFragmentManager())) {
                        saveDefaultPicture();
                    }
                }


                tvDone.setEnabled(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPositiveSelect() {
        // Switches IN to OUT and OUT to IN before saving again. Any other value is saved
        // unchanged.
        if (logType.equals("IN")) {
            logType = "OUT";
        } else if (logType.equals("OUT")) {
            logType = "IN";
        }

        saveDefaultPicture();
    }

    @Override
    public void onNegativeSelect() {
        // Saves again with the current log type unchanged.
        saveDefaultPicture();
    }

    /**
     * Shows a spinner and, only when coarse location permission is granted, registers one listener
     * on a fresh HandlerThread. Without that permission nothing is registered.
     */
    private void initLocation() {
        try {

            Toasters.ShowProgressSpinner(context, context.getString(R.string.checking_location), context.getString(R.string.tap_anywhere), true);

            final LocationListener locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location != null)
                        displayAddress(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            };

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);


                // Removing the previous listener and thread first keeps repeated refresh taps from
                // stacking listeners and threads.
                stopLocationUpdates();
                HandlerThread thread = new HandlerThread("MyHandlerThread");
                thread.start();
                locationThread = thread;
                activeLocationListener = locationListener;
                Looper looper = thread.getLooper();


                // With zero minimum time and distance, every fix the provider delivers calls back
                // on the thread's looper. GPS is added unless a last-known network fix exists and
                // latitude is already set; the last-known fixes themselves are only logged. The
                // same listener is used for both providers, so one removeUpdates call stops both.
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, looper);
                Location locationNetwork = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (locationNetwork != null && !latitude.equals("")) {
                    Debugger.logD("locationNetwork");
                } else {
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, looper);
                    Location locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (locationGPS != null && !latitude.equals("")) {
                        Debugger.logD("locationGps");
                    }
                }
            }
        } catch (Exception ex) {
            Debugger.logD("initLocation " + ex.getMessage());
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Foreground dispatch delivers NFC tags to this activity as a single-top launch while it
        // is in front. It is paired with the disable call in onPause.
        if (Utility.isNfcSupported(context)) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Utility.isNfcSupported(context)) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
            nfcAdapter.disableForegroundDispatch(this);
        }

    }

    @Override
    public void onDestroy() {
        // Unregisters the location listener and quits its thread before the activity is torn down.
        stopLocationUpdates();
        super.onDestroy();
    }

    private void stopLocationUpdates() {
        if (activeLocationListener != null) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            lm.removeUpdates(activeLocationListener);
            activeLocationListener = null;
        }
        if (locationThread != null) {
            locationThread.quit();
            locationThread = null;
        }
    }

    /**
     * Downloads device settings in the background. The returned string is empty on success and
     * holds the error response on failure, or "FAILED" if an exception is thrown. Its value is
     * whatever the listener last set when downloadDeviceSetting returns.
     */
    private class Request extends AsyncTask<String, Integer, String> {
        private String success = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                TransactionSyncer transactionSyncer = new TransactionSyncer(context);
                transactionSyncer.setOnRequestListener(new HttpRequestListener() {
                    @Override
                    public void onStart(String which) {
                    }

                    @Override
                    public void onUpdate(int max, int progress, String which) {
                    }

                    @Override
                    public void onSuccess(String which, String response) {
                        success = "";
                    }

                    @Override
                    public void onFailure(int statusCode, String error_response, String which) {
                        success = error_response;
                    }

                    @Override
                    public void onFinish(String which) {
                    }

                    @Override
                    public void showSpinner(boolean show, String title) {
                    }
                });
                transactionSyncer.downloadDeviceSetting();
            } catch (Exception e) {
                success = "FAILED";
            }
            return success;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toasters.ShowProgressSpinner(context, null, "Updating device settings...", false);
        }

        @Override
        protected void onPostExecute(final String success) {
            try {
                Toasters.HideLoadingSpinner();

                // On success, deviceSettings is re-read from the same DEVICE_SETTINGS preference
                // that loadDeviceSettings reads. Any other result shows an ErrorMessageDialog with
                // that text.
                if (success.equals("")) {
                    Toasty.success(context, context.getString(R.string.device_setting_updated)).show();
                    String json = PreferenceManager.getDefaultSharedPreferences(context)
                            .getString("DEVICE_SETTINGS", "");
                    Gson gson = new Gson();
                    deviceSettings = gson.fromJson(json, DeviceSettings.class);
                } else {
                    ErrorMessageDialog messageDialog = new ErrorMessageDialog();
                    Bundle bundle = new Bundle();
                    bundle.putString("ERR_MESSAGE", success);
                    messageDialog.setArguments(bundle);
                    messageDialog.show(getSupportFragmentManager(), "Err message");
                }
                super.onPostExecute(success);
            } catch (Exception e) {
                Debugger.logD("onPostExecute " + e.getMessage());
                Toasty.warning(context, context.getResources().getString(R.string.server_error)).show();
            }
        }
    }
}
