/*
 * Runs the screen where an employee records a time-in or time-out. An employee code typed on a
 * keypad, or an NFC card ID read in RFID mode, selects an employee, and a shot from the camera
 * preview is saved as the log photo. Done or a card tap goes through takePicture, which applies
 * validateLog and the break-interval checks in timeInterVal and EmployeeLogs before savingLog
 * checks location and starts the capture; the capture callback writes the file, saves the
 * EmployeeLogs row and an audit entry, and may start SyncingService. Shared fields carry state
 * between these steps: selectedEmployee, logType, the latest coordinates and address from the
 * location listener, and mCamera, which savingLog releases and restartCamera or surfaceChanged
 * reopens. Device settings are parsed from shared preferences or downloaded by the inner Request
 * task, and decide whether date-time detection must pass before input and capture.
 */
package com.drarovik.timekeeperusls.Activities;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaActionSound;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.drarovik.timekeeperusls.Utils.ImageHandler;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Serves as its own SurfaceHolder callback for the camera preview, as the click listener for every
 * keypad key, and as the OnDialogComplete receiver; both of its dialog callbacks retry
 * takePicture.
 */
public class TimeIn extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener, OnDialogComplete {
    /**
     * Holds the colon-separated hex form of the last NFC tag ID, rebuilt on each tag by
     * getTagInfo.
     */
    private StringBuilder sb;
    private SurfaceView sv;
    public SurfaceHolder sHolder;
    /**
     * Null between stopCamera, surfaceDestroyed or releaseCameraAndPreview and the next reopen.
     * takePicture does nothing while it is null, so a second capture cannot start until the
     * preview is reopened.
     */
    public Camera mCamera;
    private TextView tv1, tv2, tv3, tv4, tv5, tv6, tv7, tv8, tv9, tv0, tvClear, tvDone;

    /***************** LAYOUT ****************/
    private EditText etEmployeeCode;
    private TextView tvEmployeeName, tvLogType, tvLocation, tvCoordinates;
    private TextView tvRefreshLocation, tvSwitchCam, tvSuccessful;
    private ImageView imgSwitchCam, imgRefreshLocation, imgNoPhoto;
    private LinearLayout llHoldCard;
    /**
     * Set by getCameraPath inside the picture callback, just before savingLog stores its path in
     * the new log.
     */
    private File pictureFile;

    /***************** SELECTED EMPLOYEE DATA ****************/
    private Employee selectedEmployee = new Employee();
    /**
     * Read from the LOG_TYPE intent extra. The code compares it with IN and OUT, shows it after
     * TIME, and onPositiveSelect swaps between those two values.
     */
    private String logType;

    /***************** OBJECT ****************/
    DecimalFormat df = new DecimalFormat("0000000");
    /**
     * Address text from Utility.getAddress for the first fix after a refresh. It is passed to
     * ImageHandler.formatImage with each photo and stays empty until a fix arrives.
     */
    private String address = "";

    /***************** COMMON ****************/
    private Context context;
    public static final int STORAGE_PERMISSION_REQUEST_CODE = 1;

    /***************** CONDITIONS ****************/
    boolean camCondition = false, temp = false;

    /***************** TIME ****************/
    int minutesPassed = 0, hoursPassed = 0;

    /***************** GET DATA ****************/
    private String longitude = "", latitude = "", employeeSyncId;
    /**
     * Null until parsed from preferences or downloaded; while it is null, keypad input and capture
     * skip date-time detection.
     */
    private DeviceSettings deviceSettings;

    /***************** LOCATION UPDATES ****************/
    private HandlerThread locationThread;
    /**
     * Kept together with locationThread so stopLocationUpdates can unregister the listener and
     * quit its looper thread before a new request or on destroy.
     */
    private LocationListener activeLocationListener;

    /***************** SOUND ****************/
    private final MediaActionSound mediaActionSound = new MediaActionSound();

    /***************** SWITCH CAMERA ****************/
    private boolean inSelected = true, isCameraFacingFront = true;

    /**
     * Sets context before super.onCreate and picks the RFID or keypad layout from the session
     * mode. initializeUI uses the view IDs without null checks, so either layout has to provide
     * them. Device settings load last, so they may still be null if a key is pressed while the
     * download runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = TimeIn.this;
        super.onCreate(savedInstanceState);
        if (UserSession.isRfidMode(context)) {
            setContentView(R.layout.activity_time_in_rfid);
        } else {
            setContentView(R.layout.activity_time_in);
        }
        // Pan mode shifts the window to keep the focused field visible instead of resizing it
        // under the soft keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        logType = getIntent().getStringExtra("LOG_TYPE");
        initializeUI();
        loadDeviceSettings(context);
    }


    /**
     * Wires the twelve keypad views to onClick, binds the camera surface and finds the display
     * views. It starts the location lookup only when the session has location enabled. The
     * employee list is read once here, so employees added later are not matched until the screen
     * is reopened.
     */
    private void initializeUI() {
        tv0 = (TextView) findViewById(R.id.t9_key_0);
        tv0.setOnClickListener(this);

        tv1 = (TextView) findViewById(R.id.t9_key_1);
        tv1.setOnClickListener(this);

        tv2 = (TextView) findViewById(R.id.t9_key_2);
        tv2.setOnClickListener(this);

        tv3 = (TextView) findViewById(R.id.t9_key_3);
        tv3.setOnClickListener(this);

        tv4 = (TextView) findViewById(R.id.t9_key_4);
        tv4.setOnClickListener(this);

        tv5 = (TextView) findViewById(R.id.t9_key_5);
        tv5.setOnClickListener(this);

        tv6 = (TextView) findViewById(R.id.t9_key_6);
        tv6.setOnClickListener(this);

        tv7 = (TextView) findViewById(R.id.t9_key_7);
        tv7.setOnClickListener(this);

        tv8 = (TextView) findViewById(R.id.t9_key_8);
        tv8.setOnClickListener(this);

        tv9 = (TextView) findViewById(R.id.t9_key_9);
        tv9.setOnClickListener(this);

        tvClear = (TextView) findViewById(R.id.t9_key_clear);
        tvClear.setOnClickListener(this);

        tvDone = (TextView) findViewById(R.id.t9_key_done);
        tvDone.setOnClickListener(this);

        final ArrayList<Employee> employeeList = Employee.read(this, null);
        getWindow().setFormat(PixelFormat.UNKNOWN);
        sv = (SurfaceView) findViewById(R.id.camerePreview);
        sHolder = sv.getHolder();
        // Registering this activity as the callback means surfaceChanged opens the camera and
        // starts the preview once the surface has a size.
        sHolder.addCallback(this);
        sHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        tvRefreshLocation = (TextView) findViewById(R.id.tvRefreshLocation);
        etEmployeeCode = (EditText) findViewById(R.id.etStudentCode);
        tvEmployeeName = (TextView) findViewById(R.id.txStudentName);
        tvLogType = (TextView) findViewById(R.id.txLogType);
        tvLocation = (TextView) findViewById(R.id.tvLocation);
        tvCoordinates = (TextView) findViewById(R.id.tvCoordinates);
        imgSwitchCam = (ImageView) findViewById(R.id.imgSwitchCam);
        imgRefreshLocation = (ImageView) findViewById(R.id.imgRefreshLocation);
        imgNoPhoto = (ImageView) findViewById(R.id.imgNoPhoto);
        tvSwitchCam = (TextView) findViewById(R.id.tvSwitchCam);
        tvSuccessful = (TextView) findViewById(R.id.tvSuccessful);
        llHoldCard = (LinearLayout) findViewById(R.id.llHoldCard);

        // Shows TIME IN or TIME OUT for those two extras.
        tvLogType.setText("TIME " + logType);

        tvLocation.setVisibility(View.GONE);
        tvCoordinates.setVisibility(View.GONE);

        // Asked before location setup. initLocation registers for updates only when coarse
        // location is already granted.
        Utility.askPermissions(this, context);

        imgNoPhoto.setVisibility(View.GONE);


        /********************** LOAD EVENTS ****************************/
        etEmployeeCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every keypad append, Clear, or RFID fill. Each loop pass resets
                // selectedEmployee to null and the name to three dots, and the loop returns on the
                // first employee whose ID equals the code exactly. For example, with code 12 and
                // employees 1 and 12, employee 1 resets the selection, then employee 12 matches
                // and Done turns green. With no match, selectedEmployee ends null and Done stays
                // white.
                String code = etEmployeeCode.getText().toString();
                String name;
                tvDone.setTextColor(Color.WHITE);

                if (employeeList.size() > 0) {
                    for (Employee employee : employeeList) {
                        selectedEmployee = null;
                        tvEmployeeName.setText("...");

                        if (code.equals(employee.getEmployeeId())) {
                            name = employee.getFullName();

                            tvEmployeeName.setText(name);
                            selectedEmployee = employee;

                            // mark color green to indicate valid employee
                            tvDone.setTextColor(Color.GREEN);

                            return;
                        }
                    }
                } else {
                    // An empty list shows this warning on every text change, not just once.
                    Utility.setMessageDialog("Warning", getString(R.string.label_no_employees),
                            "", getSupportFragmentManager());
                }
            }
        });
        // Disabled so the code only changes through the keypad appends in onClick or through
        // getTagInfo, never through the soft keyboard.
        etEmployeeCode.setEnabled(false);


        /****************** EVENT LISTENERS ***********************/
        imgRefreshLocation.setOnClickListener(view -> {
            // Clearing temp and latitude lets the next fix redraw the address and coordinates. It
            // also makes initLocation's latitude check fail, so GPS updates are requested as well.
            temp = false;
            latitude = "";
            initLocation();
        });

        tvRefreshLocation.setOnClickListener(view -> {
            temp = false;
            latitude = "";
            initLocation();
        });

        // Switching needs a front camera to exist; otherwise the tap does nothing.
        imgSwitchCam.setOnClickListener(view -> {
            if (hasFrontCamera())
                switchCamera();
        });

        tvSwitchCam.setOnClickListener(view -> {
            if (hasFrontCamera())
                switchCamera();
        });


        // When location is off the views become invisible rather than gone, so they keep their
        // space in the layout.
        if (UserSession.isLocationEnable(context)) {
            tvLocation.setVisibility(View.VISIBLE);
            tvCoordinates.setVisibility(View.VISIBLE);
            tvRefreshLocation.setVisibility(View.VISIBLE);
            imgRefreshLocation.setVisibility(View.VISIBLE);
            initLocation();

        } else {
            tvLocation.setVisibility(View.INVISIBLE);
            tvCoordinates.setVisibility(View.INVISIBLE);
            tvRefreshLocation.setVisibility(View.INVISIBLE);
            imgRefreshLocation.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Foreground dispatch and the single-top flag from onResume deliver tag taps to this running
     * instance here. Outside RFID mode they are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (UserSession.isRfidMode(context)) {
            getTagInfo(intent);
        }
    }


    /**
     * Formats the tag ID as uppercase hex byte pairs joined by colons, so bytes 0x04, 0xA1, 0x3F
     * give 04:A1:3F, and looks up the employee registered with that string. A match fills the name
     * and code and goes straight to takePicture, after date-time detection when device settings
     * require automatic time. No match shows the not-registered message and clears the selection.
     * Any exception, such as an intent without a tag, ends in an error dialog.
     */
    private void getTagInfo(Intent intent) {
        try {
            Parcelable rawMsgs = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            Tag tag = (Tag) rawMsgs;
            byte[] tagId = tag.getId();

            // i counts bytes from 1, so every byte except the last gets a trailing colon.
            int i = 1, n = tagId.length;
            sb = new StringBuilder();

            for (byte b : tagId) {
                // Formatter treats a negative byte as unsigned for %X, so 0xA1 prints as A1 rather
                // than a sign-extended value.
                sb.append((i < n ? String.format("%02X:", b) : String.format("%02X", b)));
                i++;
            }

            Debugger.logD("RFID " + sb.toString());

            Employee emp = Employee.readEmployeeByRFID(context, sb.toString());

            if (emp != null) {
                tvEmployeeName.setText(emp.getFullName());
                // The watcher runs synchronously inside setText and resets the selection when this
                // ID is missing from its list, so selectedEmployee must be assigned after this
                // line, not before.
                etEmployeeCode.setText(emp.getEmployeeId());
                selectedEmployee = emp;

                if (deviceSettings != null && deviceSettings.isAutoDateTime()) {
                    if (Utility.dateAndTimeDetection(context,
                            getSupportFragmentManager())) {
                        takePicture();
                    }

                } else {
                    takePicture();
                }

            } else {
                rfidMessage("Card is not registered");
                tvEmployeeName.setText("");
                etEmployeeCode.setText("");
                selectedEmployee = null;
            }

        } catch (Exception e) {
            Utility.showError(getSupportFragmentManager(), "Error getting tag info: \n" + e.toString());
        }
    }

    /**
     * Proceeds only when validateLocation passes, then starts an asynchronous capture. All saving
     * happens in the JPEG callback, after this method has returned. The shutter callback plays the
     * click sound, and the raw and postview callbacks are null. Only exceptions thrown while
     * starting the capture are caught and logged here; the callback body runs later, outside this
     * try.
     */
    private void savingLog() {
        try {
            if (validateLocation()) {
                mCamera.takePicture(() -> mediaActionSound.play(MediaActionSound.SHUTTER_CLICK), null,
                        null, (bs, camera) -> {
                            // The front-facing camera gets rotation 270 and the other gets 90. The
                            // formatted bytes, with the address passed in, are written by
                            // getCameraPath into pictureFile.
                            if (isCameraFacingFront)
                                getCameraPath(ImageHandler.formatImage(bs, context, address, 270));
                            else
                                getCameraPath(ImageHandler.formatImage(bs, context, address, 90));

                            EmployeeLogs employeeLogs = new EmployeeLogs();
                            employeeLogs.setEmployeeId(selectedEmployee.getId());
                            employeeLogs.setLogImg(pictureFile.toString());
                            employeeLogs.setLogType(logType);

                            // Pads the employee's numeric ID to seven digits, so ID 42 becomes
                            // 0000042 and the sync ID reads 0000042__ followed by the current
                            // timestamp.
                            employeeSyncId = df.format(selectedEmployee.getId());

                            employeeLogs.setSyncId(employeeSyncId + "__"
                                    + DateTimeHandler.getTimeStamp());
                            employeeLogs.setLongitude(longitude);
                            employeeLogs.setLatitude(latitude);

                            // When save reports failure, nothing further runs and no message is
                            // shown.
                            if (employeeLogs.save(context)) {
                                if (!UserSession.isRfidMode(context)) {

                                    Utility.setMessageDialog("Success", "Time " + logType + " Successful",
                                            "", getSupportFragmentManager());
                                }

                                AuditLog.saveAuditLog(context, "TIME " + logType, logType, "SUCCESS", selectedEmployee.getFullName());

                                // Releases the camera and nulls mCamera, which blocks takePicture
                                // until restartCamera or surfaceChanged opens it again.
                                stopCamera(camera);

//                                        Trigger syncing after adding a new log when Auto Instant Syncing
//                                        is active, there's an internet connection and there are
//                                        unsynced logs.


                                if (UserPreferences.getAutoInstantSyncPreferences(context)) {

                                    // Syncing starts only when auto instant sync is on, the
                                    // network is up and at least one log still has is_sync = 0.
                                    // The service is started with NOTIFY set to false.
                                    ArrayList<EmployeeLogs> employeeLogsForSyncList = EmployeeLogs.read(context, " AND is_sync = 0 ");

                                    if (Utility.haveNetworkConnection(context) &&
                                            employeeLogsForSyncList.size() > 0) {

                                        Intent serviceIntent = new Intent(getApplicationContext(),
                                                SyncingService.class);
                                        serviceIntent.putExtra("NOTIFY", false);
                                        startService(serviceIntent);
                                    }
                                }


                                // Continuous and RFID modes stay on this screen for the next
                                // employee. Keypad mode clears the selection and reopens the
                                // camera immediately, while RFID mode shows the message and
                                // reopens the camera when its blink animation ends. Any other mode
                                // closes the screen with RESULT_OK.
                                if (UserSession.isContinousMode(context) ||
                                        UserSession.isRfidMode(context)) {
                                    if (UserSession.isRfidMode(context)) {
                                        rfidMessage("Successfully Time " + logType);
                                    } else {
                                        selectedEmployee = null;
                                        etEmployeeCode.setText(null);
                                        tvDone.setEnabled(true);

                                        restartCamera();
                                    }

                                } else {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }
                        });

            }

        } catch (Exception ex) {
            Debugger.logD("savingLog " + ex.getMessage());
        }
    }

    /**
     * Flips inSelected, releases the current camera and opens camera ID 1 when inSelected is true,
     * otherwise 0. The choice is recorded in isCameraFacingFront, which later selects the 270 or
     * 90 image rotation. The preview is then configured the same way as in restartCamera and
     * surfaceChanged.
     */
    private void switchCamera() {
        try {
            inSelected = !inSelected;

            mCamera.stopPreview();
            releaseCameraAndPreview();
            mCamera = Camera.open(inSelected ? 1 : 0);
            isCameraFacingFront = inSelected;
            mCamera.setDisplayOrientation(90);

        } catch (Exception e) {
            Debugger.logD("surfaceChanged error: " + e.toString());
            e.printStackTrace();
        }

        if (camCondition) {
            mCamera.stopPreview();
            camCondition = false;
        }

        if (mCamera != null) {
            try {
                Camera.Parameters parameters = mCamera.getParameters();
                Pattern searchPattern = Pattern.compile(Pattern.quote("progress bicycle"),
                        Pattern.CASE_INSENSITIVE);

                // Pattern.quote makes the phrase match literally, so any company name containing
                // it, in any letter case, gets the maximum exposure compensation and auto-exposure
                // lock turned off.
                if (searchPattern.matcher(UserSession.getCompany(context)).find()) {
                    parameters.setExposureCompensation(parameters.getMaxExposureCompensation());

                    if (parameters.isAutoExposureLockSupported()) {
                        parameters.setAutoExposureLock(false);
                    }
                }
                mCamera.setParameters(parameters);
                mCamera.setPreviewDisplay(sHolder);
                mCamera.startPreview();

            } catch (IOException exception) {
                Debugger.logD("switchCamera " + exception.getMessage());
                exception.printStackTrace();
            }
        }
    }

    /**
     * Runs on the location looper thread. Coordinates are stored on every fix, so the next log
     * uses the latest values. Only the first fix after a refresh sets temp and posts UI work that
     * shows the coordinates, looks up the address and hides the spinner.
     */
    private void displayAddress(Location location) {
        try {
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());


            if (!latitude.equals("") && !temp) {

                temp = true;
                LatLng myLatAndLong = new LatLng(location.getLatitude(), location.getLongitude());

                Handler uiHandler = new Handler(Looper.getMainLooper());

                // Views may only be changed on the main thread, so the update is posted there; the
                // address lookup runs on that thread too.
                uiHandler.post(() -> {
                    tvCoordinates.setVisibility(View.VISIBLE);
                    tvCoordinates.setText("Lat : " + location.getLatitude() + "\n"
                            + "Long : " + location.getLongitude());

                    address = Utility.getAddress(myLatAndLong, context);
                    tvLocation.setText(address);
                    tvLocation.setVisibility(View.VISIBLE);

                    Toasters.HideLoadingSpinner();
                });
            }

        } catch (Exception ex) {
            Debugger.logD("displayAddress " + ex.getMessage());
        }
    }

    /**
     * A grant for request code 1 reopens the camera through restartCamera; a denial is only
     * logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    restartCamera();

                } else {
                    Debugger.logD("camera permission denied");
                }
                break;
            default:
                // Do nothing.
        }
    }

    /**
     * Returns true when both coordinates are set or the session has location disabled. Otherwise
     * it shows EnableWifiDialog and returns false, and dismissing that dialog finishes the
     * activity, so no log is saved without a position while location is enabled. Any exception is
     * logged and returns false.
     */
    private boolean validateLocation() {
        try {
            String whereString = " AND employee_logs.employee = " + selectedEmployee.getId() +
                    " AND employee_logs.longitude != '0' AND employee_logs.latitude != '0' " +
                    "ORDER BY employee_logs.id DESC ";
            EmployeeLogs.read(context, whereString);

            if (!latitude.equals("") && !longitude.equals("")) {
                return true;
            } else {
                if (!UserSession.isLocationEnable(context)) {
                    return true;
                } else {
                    EnableWifiDialog dialog = new EnableWifiDialog();
                    dialog.setOnDismissListener(dialogInterface -> {
                        finish();
                    });
                    dialog.show(getSupportFragmentManager(), "ENABLE WIFI");

                    return false;
                }
            }
        } catch (Exception ex) {
            Debugger.logD("validateLocation " + ex.getMessage());
            return false;
        }
    }

    /**
     * Back leaves the screen only after the user confirms with Yes; No keeps it open.
     */
    @Override
    public void onBackPressed() {
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    finish();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // No button clicked do nothing
                    break;
            }
        };

        PopUpProvider.buildConfirmationDialog(context, listener,
                "Return to home?", "Yes", "No");
    }

    /**
     * Asks the employee for an existing log of the current log type. When one exists, it copies
     * the employee's name into that log, shows ExistingLogDialog with the log and FROM_TIME_IN set
     * to true, and returns true so onClick does not capture now. A null employee or no existing
     * log returns false, and capture goes ahead. Done is re-enabled first in every case.
     */
    private boolean checkExistingLog(Employee selectedEmployee) {
        tvDone.setEnabled(true);
        if (selectedEmployee == null) {
            return false;
        }
        EmployeeLogs existingLog = selectedEmployee.checkExistingLogs(context, logType);

        if (existingLog != null) {

            existingLog.employeeObject.setFullName(selectedEmployee.getFullName());

            Bundle args = new Bundle();
            args.putParcelable("EMPLOYEE_LOGS", existingLog);
            args.putBoolean("FROM_TIME_IN", true);

            ExistingLogDialog dialog = new ExistingLogDialog();
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "");

            return true;
        }
        return false;
    }

    /**
     * Fails with No Employee Selected when the code is empty or no employee matched. It then fails
     * when EmployeeLogs.checkIfIntervalNotPassed returns true for this employee and the current
     * date string. With Constants.waitingMinutes at 5 the text reads You need to wait for 5
     * minutes, and at 1 it stays singular. Below 1 no message is shown, but the check still fails
     * and Done turns white.
     */
    private boolean validateLog() {

        if (etEmployeeCode.getText().toString().equals("") ||
                selectedEmployee == null ||
                selectedEmployee.getEmployeeId().equals("")) {
            Utility.setMessageDialog("Warning", "No Employee Selected",
                    "", getSupportFragmentManager());
            return false;

        } else {

            if (EmployeeLogs.checkIfIntervalNotPassed(context, selectedEmployee.getId(),
                    DateTimeHandler.convertDatetoStringDate(new Date()))) {

                String message = "You need to wait for " + Constants.waitingMinutes + " minute";

                if (Constants.waitingMinutes == 1) {
                    message += "";
                } else if (Constants.waitingMinutes > 1) {
                    message += "s";
                }

                if (Constants.waitingMinutes >= 1) {

                    if (UserSession.isRfidMode(context)) {
                        rfidMessage(message);

                    } else {
                        Utility.setMessageDialog("Warning", message,
                                "", getSupportFragmentManager());
                    }
                }
                tvDone.setTextColor(Color.WHITE);
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Does nothing while mCamera is null or validateLog fails. With break intervals configured, an
     * OUT proceeds only when timeInterVal allows it, and an IN proceeds only when
     * EmployeeLogs.checkOutInterval returns false; a blocked IN shows the waiting-minutes message.
     * Every other case shows a cannot-time-out message built from the hours and minutes that
     * timeInterVal left behind. Without break intervals, capture also needs Utility.askPermissions
     * to return true.
     */
    private void takePicture() {
        if (SettingsHandler.haveBreakInterval(context)) {

            if (mCamera != null) {
                if (validateLog()) {
                    if (logType.equals("OUT") && timeInterVal()) {
                        savingLog();

                    } else if (logType.equals("IN") && !EmployeeLogs
                            .checkOutInterval(context, selectedEmployee.getId(),
                                    DateTimeHandler.convertDatetoStringDate(new Date()))) {
                        savingLog();

                    } else if (logType.equals("IN") && EmployeeLogs
                            .checkOutInterval(context, selectedEmployee.getId(),
                                    DateTimeHandler.convertDatetoStringDate(new Date()))) {
                        String message = "You need to wait for " + Constants.waitingMinutes + " minute";

                        if (Constants.waitingMinutes > 1) {
                            message += "s";
                        }
                        if (Constants.waitingMinutes >= 1) {
                            if (UserSession.isRfidMode(context)) {
                                rfidMessage(message);

                            } else {
                                Utility.setMessageDialog("Warning", message,
                                        "", getSupportFragmentManager());
                            }
                        }
                    } else {
                        // Examples: hoursPassed 1 with minutesPassed 5 reaches the last branch and
                        // reads 1 hour and 5 minutes; 0 with 20 reads 20 minutes; 2 with 0 reads 2
                        // hours.
                        String timer = "";

                        if (hoursPassed == 0 && minutesPassed != 0) {
                            timer = minutesPassed + " " +
                                    (minutesPassed == 1 ? " minute. " : " minutes. ");

                        } else if (hoursPassed != 0 && minutesPassed == 0) {
                            timer = hoursPassed + " " +
                                    (hoursPassed == 1 ? " hour." : " hours. ");

                        } else {
                            timer = hoursPassed + " hour" + " and " + minutesPassed + " " +
                                    (minutesPassed == 1 ? " minute." : " minutes.");
                        }

                        if (UserSession.isRfidMode(context)) {
                            rfidMessage("You cannot time out this time, Wait after " + timer);

                        } else {
                            Utility.setMessageDialog("Warning", "You cannot time out this time, Wait after " + timer,
                                    "", getSupportFragmentManager());
                        }
                    }
                }
            }

        } else {
            if (mCamera != null) {
                if (validateLog()) {
                    if (Utility.askPermissions(this, context)) {
                        savingLog();
                    }
                }
            }
        }
    }

    /**
     * time interval
     */
    private boolean timeInterVal() {
        // Decides whether a time-out is allowed by comparing the device clock with each break
        // setting's time-out start, and leaves hoursPassed and minutesPassed set to the gap until
        // the next start. It returns true when there are no settings and false on any exception.
        // It also returns true when the device minute equals the next start. When a setting starts
        // in the current hour, the result is that setting's window check; otherwise it is whether
        // the current hour is past the latest start hour.
        try {
            final BreakIntervalSettingsList breakIntervalSettingsList = new BreakIntervalSettingsList(context);
            final String deviceTime = DateTimeHandler.convertDatetoStringDate1(Calendar.getInstance().getTime());

            if (breakIntervalSettingsList.getArrayList(context) != null) {

                String out_start = "";
                int timein_hour = 0, goout_hour = 0, goout_minute = 0,
                        deviceTimeHour = 0, deviceTimeMinute;

                String startTime = "";
                String endTime = "";

                int check = 0;


                // Each pass reads the setting's start hour and minute. A setting in the device's
                // hour supplies startTime, endTime and the stored interval, and the last such
                // setting wins. timein_hour keeps the largest start hour. out_start takes the
                // first setting, in list order, that starts later in this hour or in a later hour.
                for (int i = 0; i < breakIntervalSettingsList.getArrayList(context).size(); i++) {
                    final Calendar calDeviceTime = Calendar.getInstance();
                    final Calendar calSettingsTime = Calendar.getInstance();

                    calDeviceTime.setTime(DateTimeHandler.convertHourToString(deviceTime));
                    calSettingsTime.setTime(DateTimeHandler.convertHourToString(breakIntervalSettingsList.getArrayList(context).get(i).getTimeOutStart()));

                    deviceTimeHour = calDeviceTime.get(Calendar.HOUR_OF_DAY);
                    deviceTimeMinute = calDeviceTime.get(Calendar.MINUTE);

                    goout_hour = calSettingsTime.get(Calendar.HOUR_OF_DAY);
                    goout_minute = calSettingsTime.get(Calendar.MINUTE);

                    if (deviceTimeHour == goout_hour) {
                        startTime = breakIntervalSettingsList.getArrayList(context).get(i).getTimeOutStart();
                        endTime = breakIntervalSettingsList.getArrayList(context).get(i).getTimeOutEnd();
                        String minutesInterval = String.valueOf(breakIntervalSettingsList.getArrayList(context).get(i).getInterval());

                        // Storing the matching setting's interval through
                        // SettingsHandler.setMinutesInterval2 is a side effect of this check.
                        SettingsHandler.setMinutesInterval2(context, minutesInterval);
                    }

                    if (goout_hour > timein_hour) {
                        timein_hour = goout_hour;
                    }

                    if (deviceTimeHour == goout_hour && deviceTimeMinute <= goout_minute) {
                        check++;
                        if (check == 1) {
                            out_start =
                                    breakIntervalSettingsList
                                            .getArrayList(context)
                                            .get(i).getTimeOutStart();
                        }
                    }

                    if (deviceTimeHour < goout_hour) {
                        check++;
                        if (check == 1) {
                            out_start =
                                    breakIntervalSettingsList
                                            .getArrayList(context)
                                            .get(i).getTimeOutStart();
                        }
                    }
                }

                if (!out_start.equals("")) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");

                    Date date1 = simpleDateFormat.parse(out_start);
                    Date date2 = simpleDateFormat.parse(deviceTime);

                    // Example: device time 11:40 and out_start 12:00 give 1,200,000 ms, so
                    // minutesPassed is 20 and hoursPassed is 0. A device time equal to out_start
                    // gives 0 and 0.
                    long difference = date1.getTime() - date2.getTime();

                    minutesPassed = (int) (difference / (1000 * 60) % 60);
                    hoursPassed = (int) (difference / (1000 * 60 * 60) % 24);
                }
                Date end_time = DateTimeHandler.convertHourToString(endTime);
                Date start_time = DateTimeHandler.convertHourToString(startTime);
                Date deviceTimeDate = DateTimeHandler.convertHourToString(deviceTime);

                Debugger.logD(deviceTimeHour + " " + timein_hour);


                // Zero hours and minutes with a start found means the device minute is the start
                // minute itself, and that allows the time-out.
                if (!out_start.equals("") && hoursPassed == 0 && minutesPassed == 0) {
                    return true;
                }


                if (!startTime.equals("") && !out_start.equals("") && hoursPassed == 0 && minutesPassed == 0) {
                    return true;
                }

                // The device time must be strictly after this hour's start and strictly before its
                // end, so a device time equal to the end fails.
                if (!startTime.equals("")) {
                    return deviceTimeDate.after(start_time) && deviceTimeDate.before(end_time);
                }

                // Reached when no setting starts in the device's hour; it is true only once the
                // hour is past the latest start hour.
                return deviceTimeHour > timein_hour;
            }

            return true;

        } catch (Exception ex) {
            Debugger.logD("timeInterVal Exception err :" + ex.getMessage());
            return false;
        }
    }

    /*CAMERA*/
    private static File getOutputMediaFile(Context c) {
        // Builds a path in the 3sImage subfolder of the app-private my_images directory, named
        // IMG_ followed by yyyyMMdd_HHmmss and .jpg. Two photos in the same second therefore share
        // one name, and the later overwrites the earlier. If the folder can't be created, the
        // folder path itself is returned.
        File mediaStorageDir;

        ContextWrapper cw = new ContextWrapper(c);
        File directory = cw.getDir("my_images", Context.MODE_PRIVATE);
        mediaStorageDir = new File(directory, "3sImage");

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Debugger.logD("CAMERA" + "failed to create directory");
                return mediaStorageDir.getAbsoluteFile();
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp
                + ".jpg");
    }

    /**
     * Writes the formatted JPEG bytes to a fresh path from getOutputMediaFile and leaves that path
     * in pictureFile. Write failures are only logged, so savingLog still records the path.
     */
    private void getCameraPath(byte[] bs) {
        pictureFile = getOutputMediaFile(context);
        if (pictureFile == null) {
            Debugger.printO("Error creating media file, check storage permissions: ");
            return;
        }

        try {

            FileOutputStream fos = new FileOutputStream(pictureFile);
            try {
                fos.write(bs);
            } finally {
                fos.close();
            }

        } catch (FileNotFoundException e) {
            Debugger.printO("File not found: " + e.getMessage());

        } catch (IOException e) {
            Debugger.printO("Error accessing file: " + e.getMessage());
        }
    }

    /*STOP*/
    private void stopCamera(Camera cam) {
        // Stops the preview, releases the given camera and nulls mCamera. The caller passes the
        // camera from the picture callback, which is the one mCamera held.
        cam.stopPreview();


        if (cam != null) {
            cam.release();
            mCamera = null;
        }
    }

    /*RESTART*/
    private void restartCamera() {
        // Releases any open camera, then opens the front one when it exists and was last in use,
        // otherwise the back one. It then applies the same parameters and preview start as
        // surfaceChanged. Open failures are only printed, which leaves mCamera null and skips the
        // preview setup.
        try {
            releaseCameraAndPreview();
            if (hasFrontCamera() && isCameraFacingFront) {
                mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                mCamera.setDisplayOrientation(90);
                isCameraFacingFront = true;

            } else {
                mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                mCamera.setDisplayOrientation(90);
                isCameraFacingFront = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (camCondition) {
            mCamera.stopPreview();
            camCondition = false;
        }

        if (mCamera != null) {
            try {

                Camera.Parameters parameters = mCamera.getParameters();
                Pattern searchPattern = Pattern.compile(Pattern.quote("Progress Bicycle"),
                        Pattern.CASE_INSENSITIVE);

                if (searchPattern.matcher(UserSession.getCompany(context)).find()) {
                    parameters.setExposureCompensation(parameters.getMaxExposureCompensation());

                    if (parameters.isAutoExposureLockSupported()) {
                        parameters.setAutoExposureLock(false);
                    }
                }

                mCamera.setParameters(parameters);
                mCamera.setPreviewDisplay(sHolder);

                mCamera.startPreview();

            } catch (IOException e) {
                Debugger.logD("restartCamera error: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the DEVICE_SETTINGS JSON from default shared preferences when present. Only when it is
     * missing and the network is up does it start Request to download it; offline with nothing
     * stored, deviceSettings stays null.
     */
    public void loadDeviceSettings(Context context) {
        String settingsStringValue = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("DEVICE_SETTINGS", "");

        if (!settingsStringValue.equals("")) {
            Gson gson = new Gson();
            deviceSettings = gson.fromJson(settingsStringValue, DeviceSettings.class);

        } else {
            if (Utility.haveNetworkConnection(context)) {
                Request request = new Request();
                request.execute();
            }
        }
    }

    /**
     * Downloads device settings in the background. It returns an empty string on success, the
     * failure title from the listener, or FAILED when an exception escapes. The spinner shows
     * before the call and hides afterwards.
     */
    private class Request extends AsyncTask<String, Integer, String> {

        private String success = "";

        /**
         * The returned status reflects only listener calls made before downloadDeviceSetting
         * returns, because success is read right after that call.
         */
        @Override
        protected String doInBackground(String... strings) {
            String status;
            try {
                TransactionSyncer transactionSyncer = new TransactionSyncer(context);
                transactionSyncer.setOnRequestListener(new HttpRequestListener() {
                    @Override
                    public void onStart(String currentDownload) {
                    }

                    @Override
                    public void onFailure(int errorStatusCode, String errorTitleMessage,
                                          String errorDetailedMessage) {
                        success = errorTitleMessage;
                    }

                    @Override
                    public void onFinish(String currentDownload) {
                    }

                    @Override
                    public void onSuccess(String message, String currentDownload) {
                        success = "";
                    }

                    @Override
                    public void onUpdate(int current, int from, String message) {

                    }

                    @Override
                    public void showSpinner(boolean isShowSpinner, String currentDownloadMessage) {

                    }
                });
                transactionSyncer.downloadDeviceSetting();

            } catch (Exception e) {
                success = "FAILED";
                status = success;
                return status;
            }
            status = success;
            return status;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toasters.ShowProgressSpinner(context, null,
                    "Updating device settings...", false);
        }

        /**
         * On success it reads the stored JSON back into deviceSettings; any other status is shown
         * in ErrorMessageDialog under ERR_MESSAGE. Exceptions here show a server-error toast
         * instead.
         */
        @Override
        protected void onPostExecute(final String success) {
            try {
                Toasters.HideLoadingSpinner();
                if (success.equals("")) {
                    Toasty.success(context, context.getString(R.string.device_setting_updated)).show();

                    //  after downloading a new Device Setting, read it back from
                    //  SharedPreferences and keep it in a field for later use

                    String value = PreferenceManager
                            .getDefaultSharedPreferences(context)
                            .getString("DEVICE_SETTINGS", "");

                    Gson gson = new Gson();
                    deviceSettings = gson.fromJson(value, DeviceSettings.class);

                } else {
                    ErrorMessageDialog dialog = new ErrorMessageDialog();
                    Bundle args = new Bundle();
                    args.putString("ERR_MESSAGE", success);
                    dialog.setArguments(args);
                    dialog.show(getSupportFragmentManager(), "Err message");
                }
                super.onPostExecute(success);
            } catch (Exception e) {
                Debugger.logD("onPostExecute " + e.getMessage());
                Toasty.warning(context, context.getResources().getString(R.string.server_error)).show();
            }
        }
    }

    /**
     * Scans each camera's info and returns true on the first front-facing one. With no cameras the
     * loop does not run and the result is false.
     */
    private boolean hasFrontCamera() {
        int cameraCount = 0;
        Camera.CameraInfo cam_info = new Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cam_info);
            if (cam_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * Opens the camera whenever the surface is created or resized, which is how the preview starts
     * on entry. Releasing first avoids a failed open while the previous instance is still held.
     * The facing comes from isCameraFacingFront, falling back to the back camera when no front
     * camera exists.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            releaseCameraAndPreview();
            if (hasFrontCamera() && isCameraFacingFront) {
                mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                mCamera.setDisplayOrientation(90);
                isCameraFacingFront = true;

            } else {
                mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                mCamera.setDisplayOrientation(90);
                isCameraFacingFront = false;
            }

        } catch (Exception e) {
            Debugger.logD("surfaceChanged error: " + e.toString());
            e.printStackTrace();
        }

        if (camCondition) {
            mCamera.stopPreview();
            camCondition = false;
        }

        if (mCamera != null) {
            try {
                // When the session company name contains a fixed phrase, ignoring case, exposure
                // compensation is set to the device maximum and auto-exposure lock is turned off
                // where supported.
                Camera.Parameters parameters = mCamera.getParameters();
                Pattern searchPattern = Pattern.compile(Pattern.quote("progress bicycle"),
                        Pattern.CASE_INSENSITIVE);

                if (searchPattern.matcher(UserSession.getCompany(context)).find()) {
                    parameters.setExposureCompensation(parameters.getMaxExposureCompensation());

                    if (parameters.isAutoExposureLockSupported()) {
                        parameters.setAutoExposureLock(false);
                    }
                }

                mCamera.setParameters(parameters);
                mCamera.setPreviewDisplay(sHolder);

                mCamera.startPreview();

            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Frees the sound player, the location listener and its thread, and the camera if it is still
     * open.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mediaActionSound.release();
        stopLocationUpdates();
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Releases the camera when the surface goes away; surfaceChanged reopens it when a surface
     * returns.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Releases the camera without stopping the preview and nulls mCamera, so the next Camera.open
     * can claim the device.
     */
    private void releaseCameraAndPreview() {

        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Each click first appends keypad digits, then the switch handles Clear and Done. Clear
     * empties the code, and the watcher then drops the selection.
     */
    @Override
    public void onClick(View view) {
        // With automatic date-time required, only views tagged number_button add text, and only
        // after detection passes. Without it, views tagged number_button add text directly.
        if (deviceSettings != null && deviceSettings.isAutoDateTime()) {
            if (Utility.dateAndTimeDetection(context, getSupportFragmentManager())) {
                if (view.getTag() != null && "number_button".equals(view.getTag())) {
                    etEmployeeCode.append(((TextView) view).getText().toString());
                }
            }

        } else if (view.getTag() != null && "number_button".equals(view.getTag())) {
            etEmployeeCode.append(((TextView) view).getText().toString());
        }


// What to do when a button is clicked
        switch (view.getId()) {
            case R.id.t9_key_clear:
                etEmployeeCode.setText(null);
                tvDone.setEnabled(true);
                break;

            // Done is disabled while the checks and the capture request run, and re-enabled
            // afterwards; the capture itself completes later in the picture callback. With the
            // existing-log warning on, a found log shows a dialog instead of capturing.
            case R.id.t9_key_done:
                Debugger.logD("done");
                tvDone.setEnabled(false);
                if (UserPreferences.getWarningExisting(context)) {
                    if (!checkExistingLog(selectedEmployee)) {
                        if (deviceSettings == null || !deviceSettings.isAutoDateTime()) {
                            takePicture();
                        } else {
                            if (Utility.dateAndTimeDetection(
                                    context, getSupportFragmentManager())) {
                                takePicture();
                            }
                        }
                    }
                } else {
                    if (deviceSettings == null || !deviceSettings.isAutoDateTime()) {
                        takePicture();
                    } else {
                        if (Utility.dateAndTimeDetection(
                                context, getSupportFragmentManager())) {
                            takePicture();
                        }
                    }
                }

                tvDone.setEnabled(true);
                break;
        }
    }

    /**
     * Swaps IN and OUT before retrying capture, so a pending IN is recorded as OUT; any other log
     * type is left unchanged.
     */
    @Override
    public void onPositiveSelect() {
        if (logType.equals("IN")) {
            logType = "OUT";
        } else if (logType.equals("OUT")) {
            logType = "IN";
        }
        takePicture();
    }

    /**
     * Retries capture with the log type unchanged.
     */
    @Override
    public void onNegativeSelect() {
        takePicture();
    }

    /**
     * Shows a status message on the RFID screen. Messages containing Successfully use the
     * alreadySynced color; others use the pending color and play the stop-recording sound. The
     * text fades from 0 to 1 over 150 ms after an 85 ms offset and repeats 10 times in reverse, 11
     * passes in all, while other details are hidden. At the end, the camera reopens and the
     * selection and code clear, ready for the next card.
     */
    private void rfidMessage(String message) {
        tvSuccessful.setText(message);
        tvSuccessful.setVisibility(View.VISIBLE);

        if (message.contains("Successfully")) {
            tvSuccessful.setTextColor(context.getResources().getColor(R.color.alreadySynced));

        } else {
            tvSuccessful.setTextColor(context.getResources().getColor(R.color.pending));
            mediaActionSound.play(MediaActionSound.STOP_VIDEO_RECORDING);
        }

        Animation ab = new AlphaAnimation(0, 1);
        ab.setDuration(150);
        ab.setStartOffset(85);
        ab.setRepeatMode(Animation.REVERSE);
        ab.setRepeatCount(10);
        tvSuccessful.startAnimation(ab);

        ab.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                hideDetails(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                restartCamera();
                selectedEmployee = null;
                etEmployeeCode.setText(null);
                tvSuccessful.setVisibility(View.GONE);

                hideDetails(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Location views are toggled only when location is enabled, so with it off they stay invisible
     * as initializeUI set them. The hold-card and switch-camera views are toggled in every case.
     */
    private void hideDetails(boolean isHide) {
        if (UserSession.isLocationEnable(context)) {
            tvLocation.setVisibility(isHide ? View.INVISIBLE : View.VISIBLE);
            tvCoordinates.setVisibility(isHide ? View.INVISIBLE : View.VISIBLE);

            tvRefreshLocation.setVisibility(isHide ? View.INVISIBLE : View.VISIBLE);
            imgRefreshLocation.setVisibility(isHide ? View.INVISIBLE : View.VISIBLE);
        }
        llHoldCard.setVisibility(isHide ? View.INVISIBLE : View.VISIBLE);

        tvSwitchCam.setVisibility(isHide ? View.INVISIBLE : View.VISIBLE);
        imgSwitchCam.setVisibility(isHide ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Shows a spinner, then, only if coarse location is granted, replaces any earlier registration
     * and requests network updates on a new looper thread with zero minimum time and distance. GPS
     * updates are also requested unless a last network fix exists and latitude is already set. The
     * spinner hides in displayAddress on the first fix after a refresh. Without the permission, no
     * updates are requested.
     */
    private void initLocation() {
        try {
            Toasters.ShowProgressSpinner(context, context.getString(R.string.checking_location),
                    context.getString(R.string.tap_anywhere), true);

            LocationListener locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location != null) {
                        displayAddress(location);
                    }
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

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

                LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
                // Stopping first keeps a single listener and a single looper thread across
                // repeated refreshes.
                stopLocationUpdates();
                HandlerThread handlerThread = new HandlerThread("MyHandlerThread");
                handlerThread.start();
                Looper looper = handlerThread.getLooper();
                locationThread = handlerThread;
                activeLocationListener = locationListener;

                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, looper);

                Location location = locationManager.getLastKnownLocation(
                        LocationManager.NETWORK_PROVIDER);

                if (location != null && !latitude.equals("")) {
                    Debugger.logD("locationNetwork");

                } else {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, 0, 0, locationListener, looper);

                    location = locationManager.getLastKnownLocation(
                            LocationManager.GPS_PROVIDER);

                    if (location != null && !latitude.equals("")) {
                        Debugger.logD("locationGps");
                    }
                }
            }

        } catch (Exception ex) {
            Debugger.logD("initLocation " + ex.getMessage());
        }
    }


    /**
     * Each part is nulled after being stopped, so a second call does nothing.
     */
    private void stopLocationUpdates() {
        if (activeLocationListener != null) {
            LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
            locationManager.removeUpdates(activeLocationListener);
            activeLocationListener = null;
        }
        if (locationThread != null) {
            locationThread.quit();
            locationThread = null;
        }
    }

    /**
     * Routes NFC tag discoveries to this activity while it is in front. The single-top flag
     * delivers them to this instance's onNewIntent, and null filters accept any tag.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (Utility.isNfcSupported(context)) {

            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            Intent intent = new Intent(this, getClass())
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    /**
     * Foreground dispatch has to be turned off before the activity leaves the foreground, matching
     * the enable in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (Utility.isNfcSupported(context)) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);

            adapter.disableForegroundDispatch(this);
        }
    }
}
