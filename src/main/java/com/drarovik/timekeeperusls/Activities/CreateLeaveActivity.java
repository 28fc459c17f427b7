/*
 * Lets a user fill in, edit and submit a leave request for the employee passed in the launching
 * intent, optionally prefilled from an existing leave. Every server round trip goes through the
 * inner ApiSyncer task. It reads the shared action string once to choose a request, and again
 * after the request to choose how to update the form, so action must be set just before each
 * execute. Picking dates or switching between whole and half day asks the server for the
 * working-day count and excluded dates. Saving first asks whether the employee already has logs on
 * those dates, then either shows a Yes/No prompt or goes straight to building the upload payload.
 * Attachments from the camera, gallery or storage are kept in a list shown by a RecyclerView and
 * sent as base64 in that payload; a successful upload returns RESULT_OK and finishes.
 */
package com.drarovik.timekeeperusls.Activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.loopj.android.http.Base64;
import com.drarovik.timekeeperusls.Adapters.AttachmentAdapter;
import com.drarovik.timekeeperusls.DialogFragments.AttachOptionDialog;
import com.drarovik.timekeeperusls.Interfaces.HttpRequestListener;
import com.drarovik.timekeeperusls.Models.Attachment;
import com.drarovik.timekeeperusls.Models.DeviceSettings;
import com.drarovik.timekeeperusls.Models.Employee;
import com.drarovik.timekeeperusls.Models.EmployeeLeaveBalance;
import com.drarovik.timekeeperusls.Models.Leave;
import com.drarovik.timekeeperusls.Models.LeaveType;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateStringToDate;
import com.drarovik.timekeeperusls.Utils.DateTimeHandler;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.Toasters;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the attachment adapter's listeners, so taps on an attachment row come back to
 * onSelectClick and onOptionClick in this activity.
 */
public class CreateLeaveActivity extends BaseActivity implements
        AttachmentAdapter.OptionClickListener,
        AttachmentAdapter.ItemSelectListener{

    /**
     * The activity itself, used wherever a Context is needed, including inside the ApiSyncer task
     * and the listener lambdas.
     */
    private Context context = this;
    private RadioGroup rgDay;
    private RadioButton rbWholeDay, rbHalfDay;
    private Button btnSaveLeave, btnNo, btnYes,btnAttachment;
    private TextView tvExcludeHoliday,tvNoOfDays, tvEmployee, tvLeaveBalancesLabel, tvFileSize;
    private EditText etReason;
    private EditText etDateFrom, etDateTo, etHalfDayDate, etTimeFrom, etTimeTo;
    private LinearLayout datesLayout, halfDayDateLayout, timeLayout, llHaveLogs;
    private Spinner spLeaveType;

    //path
    private String takenPhotoPath;

    //attachment option
    private ArrayList<Attachment> attachmentArrayList = new ArrayList<>();
    private AttachmentAdapter attachmentAdapter;
    private RecyclerView rvAttachment;
    private Uri cameraFiles;
    private ArrayList<String> cameraPath;
    /**
     * Request codes for onActivityResult. Gallery and storage picks both use 999 and so share one
     * cursor-based path lookup. 998 is for CameraActivity, which returns a list of paths, and 997
     * is for the system capture intent.
     */
    private final int CODE_GALLERY_REQUEST = 999;
    private final int OPEN_CAMERA_ACTIVITY = 998;
    private final int CAMERA = 997;

    private Employee selectedEmp;
    private Leave leave;
    private DeviceSettings deviceSettings;
    ArrayList<EmployeeLeaveBalance> employeeLeaveBalanceArrayList = new ArrayList<>();
    private ArrayAdapter<String> leaveTypeAdapter;
    /**
     * Either "whole" or "half". It decides which dates go into params, the check-logs request and
     * the upload payload, and which checks validate applies. checkDay sets it from the radio
     * buttons, and loadEditForm copies it from an existing leave.
     */
    private String day = "whole";
    /**
     * Becomes true once a "download leave balance" task has run its background step. After that,
     * checkDay only refreshes schedule and holidays instead of downloading balances again.
     */
    private boolean leaveBalDownload = false;
    /**
     * Working-day count the server returns for a whole-day range. It stays 0 when the reply has no
     * "days" key, and validate then refuses a whole-day save.
     */
    private double daysCount;
    /**
     * leaveParams holds the JSON string built by uploadLeaveRequest for the "upload leave" task.
     * from and to hold the range dates the server returned, and these seed the whole-day date
     * pickers.
     */
    private String leaveParams, from, to;
    /**
     * action selects both ApiSyncer's request and its follow-up. dateToUpdate and timeToUpdate
     * record which field's picker is open, so the shared set listeners know which value to
     * replace. isEmergencyLeave ends up "true", "false" or null for the upload payload.
     */
    private String action,dateToUpdate,timeToUpdate, selectedLeaveType,isEmergencyLeave = null;
    private ArrayList<LeaveType> leaveTypeArrayList = new ArrayList<>();
    /**
     * dateTimeFrom and dateTimeTo are full Date values, but only their time of day is displayed
     * and sent.
     */
    private Date halfDayDate, dateFrom, dateTo, dateTimeFrom, dateTimeTo;
    private CheckBox cbEmergencyLeave;

    //checker for date and time
    private Calendar calendar = Calendar.getInstance();
    /**
     * A separate calendar for the time pickers, so choosing a time does not disturb the date held
     * in calendar. The date calendar is shared by all three date pickers and is re-seeded each
     * time one opens.
     */
    private Calendar calendarForTime = Calendar.getInstance();

    /**
     * One date listener and one time listener serve every field. They rely on dateToUpdate or
     * timeToUpdate having been set by the click handler that opened the picker.
     */
    private DatePickerDialog.OnDateSetListener onDateSetListener;
    private TimePickerDialog.OnTimeSetListener onTimeSetListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_creation);
        this.setTitle("Leave Form");
        // initializeUI reads this employee's name at once, so the EMPLOYEE extra must be present.
        selectedEmp = getIntent().getParcelableExtra("EMPLOYEE");
        // With SELECTED_LEAVE present the form opens in edit mode; otherwise leave stays null and
        // the form creates a new request.
        if(getIntent().hasExtra("SELECTED_LEAVE")) {
            leave = getIntent().getParcelableExtra("SELECTED_LEAVE");
        }

        // initializeUI must run first, because loadEditForm uses the views it finds and the leave
        // type list and adapter it builds.
        initializeUI();
        loadEditForm();
    }
    /**
     * Makes the toolbar up arrow behave like the back button.
     */
    @Override public boolean onSupportNavigateUp() {
        onBackPressed(); return true;
    }

    private void initializeUI() {

        tvNoOfDays = findViewById(R.id.tvNoOfDays);
        tvExcludeHoliday = findViewById(R.id.tvExcludeHoliday);
        tvEmployee = findViewById(R.id.tvEmployee);
        etReason = findViewById(R.id.etReason);
        llHaveLogs = findViewById(R.id.llHaveLogs);
        btnNo = findViewById(R.id.btnNo);
        btnYes = findViewById(R.id.btnYes);
        etTimeFrom = findViewById(R.id.etTimeFrom);
        etTimeTo = findViewById(R.id.etTimeTo);
        datesLayout = findViewById(R.id.datesLayout);
        halfDayDateLayout = findViewById(R.id.halfDayDateLayout);
        timeLayout = findViewById(R.id.timeLayout);
        etDateTo = findViewById(R.id.etDateTo);
        etDateFrom = findViewById(R.id.etDateFrom);
        rbWholeDay = findViewById(R.id.rbWholeDay);
        rbHalfDay = findViewById(R.id.rbHalfDay);
        rgDay = findViewById(R.id.rgDay);
        etHalfDayDate = findViewById(R.id.etHalfDayDate);
        spLeaveType = findViewById(R.id.spLeaveType);
        btnSaveLeave = findViewById(R.id.btnSaveLeave);
        cbEmergencyLeave = findViewById(R.id.cbEmergencyLeave);
        rvAttachment = findViewById(R.id.rvAttachment);
        btnAttachment = findViewById(R.id.btnAttachment);
        tvFileSize = findViewById(R.id.tvFileSize);

        tvLeaveBalancesLabel = findViewById(R.id.tvLeaveBalancesLabel);
        // Kept hidden until the balance rows are built after the download task finishes.
        tvLeaveBalancesLabel.setVisibility(View.GONE);

        tvEmployee.setText(selectedEmp.getFullName());

        // Installs the picker listeners before loadEditForm fills the fields.
        initializeDateAndTime();
        ArrayList<String> leaveTypeNames = new ArrayList<>();
        // The spinner holds names only. uploadLeaveRequest later looks up the id by matching the
        // chosen name in this list, so if two types share a name the first one wins.
        leaveTypeArrayList =LeaveType.read(this.getBaseContext(), null);

        for(LeaveType leaveType : leaveTypeArrayList){
            leaveTypeNames.add(leaveType.getName());
        }
        // Device settings are stored as a JSON string in default shared preferences. When that
        // entry is missing, deviceSettings stays null and the emergency checkbox is hidden for
        // every spinner selection.
        String devSettingsStr = PreferenceManager.getDefaultSharedPreferences(context).getString("DEVICE_SETTINGS", "");
        if(!devSettingsStr.equals("")) {
            deviceSettings = new Gson().fromJson(devSettingsStr, DeviceSettings.class);
        }
        leaveTypeAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item,
                leaveTypeNames);

        spLeaveType.setAdapter(leaveTypeAdapter);

        spLeaveType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedLeaveType = adapterView.getItemAtPosition(i).toString();
                // The emergency checkbox is offered only for a type whose name contains
                // "Vacation", and only when device settings exist and enable emergency leave.
                // uploadLeaveRequest applies the same test when deciding whether to send
                // is_emergency.
                if(selectedLeaveType.contains("Vacation") && deviceSettings != null && deviceSettings.isEmergencyLeave()){
                    cbEmergencyLeave.setVisibility(View.VISIBLE);
                }else {
                    cbEmergencyLeave.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Saving starts a chain: validate, then the "check logs" task, whose result either shows
        // the Yes/No logs prompt or calls uploadLeaveRequest directly. An existing leave that is
        // already synced gets a warning instead, because it cannot be edited.
        btnSaveLeave.setOnClickListener(view -> {
            if (validate()) {
                if (leave != null) {
                    if (!leave.isSync()) {
                        action = "check logs";
                        new ApiSyncer().execute();
                    } else {
                        Utility.setMessageDialog("Warning", getResources().getString(R.string.unable_to_edit), "", getSupportFragmentManager());
                    }
                } else {
                    action = "check logs";
                    new ApiSyncer().execute();
                }
            }
        });

        // No only hides the prompt and brings back the save button; Yes submits the request
        // anyway.
        btnNo.setOnClickListener(v -> confirmationLogs(false));
        btnYes.setOnClickListener(v -> uploadLeaveRequest());

        if(leave != null){
            // For a synced leave the save button is hidden but keeps its space (INVISIBLE rather
            // than GONE).
            btnSaveLeave.setVisibility(leave.isSync() ? View.INVISIBLE : View.VISIBLE);
        }

        btnAttachment.setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                bundle.putString("ACTIVITY_NAME","CREATE_LEAVE");
                AttachOptionDialog dialog = new AttachOptionDialog();
                dialog.setArguments(bundle);
                dialog.show(getSupportFragmentManager(), "OPTION");
        });

    }

    private void loadEditForm() {
        try
        {
            // The listener is attached before any setChecked call below. Checking a radio button
            // here therefore runs checkDay, which switches the layouts and, for a new request,
            // starts the balance download.
            rgDay.setOnCheckedChangeListener((group, checkedId) -> checkDay());
            // Defaults: all three dates are today. For times, HOUR 0, MINUTE 0 and AM_PM 0 (AM)
            // give 12:00 AM of the current day as both start and end.
            Date date = calendar.getTime();
            halfDayDate  = dateTo = dateFrom = date;
            calendar.setTime(date);
            calendarForTime.set(Calendar.HOUR, 0);
            calendarForTime.set(Calendar.MINUTE, 0);
            calendarForTime.set(Calendar.AM_PM, 0);
            dateTimeFrom = dateTimeTo = calendarForTime.getTime();
            // Edit mode copies the reason, the day kind, the dates and the type from the leave.
            // Only the fields for its day kind are replaced; the others keep today's defaults.
            if(leave != null){
                etReason.setText(leave.getReason());
                day = leave.getDay();
                Debugger.printO(leave);

                switch (leave.getDay()){
                    case "whole" :
                        dateFrom = leave.getDateFrom();
                        dateTo = leave.getDateTo();
                        rbWholeDay.setChecked(true);
                        break;
                    case "half" :
                        halfDayDate = leave.getHalfDayDate();
                        // Times are stored on the leave as display-format strings and parsed back
                        // into Date values here.
                        dateTimeFrom = DateStringToDate.timeDisplayFormat(leave.getTimeFrom());
                        dateTimeTo = DateStringToDate.timeDisplayFormat(leave.getTimeTo());
                        rbHalfDay.setChecked(true);
                        break;
                }

                // The leave stores a type id while the spinner holds names. The loop finds the
                // type with a matching id and selects its name's position; with no match the
                // spinner stays at its default.
                for(int i =0; i < leaveTypeArrayList.size(); i++){
                    if(leaveTypeArrayList.get(i).getId() == leave.getLeaveTypeId()){
                        spLeaveType.setSelection(leaveTypeAdapter.getPosition(leaveTypeArrayList.get(i).getName()));
                        break;
                    }
                }
                // A synced leave is locked: inputs are disabled, attachment controls are hidden
                // and no request is sent. An unsynced leave starts the balance download here,
                // because checkDay skips that download when leave is not null.
                if(leave.isSync()){
                    etTimeTo.setEnabled(false);
                    etDateTo.setEnabled(false);
                    etDateFrom.setEnabled(false);
                    etTimeFrom.setEnabled(false);
                    rbHalfDay.setEnabled(false);
                    rbWholeDay.setEnabled(false);
                    etHalfDayDate.setEnabled(false);
                    btnAttachment.setVisibility(View.GONE);
                    tvFileSize.setVisibility(View.GONE);
                }else {
                    //get details
                    action = "download leave balance";
                    new ApiSyncer().execute();
                }

                // When the stored leave has an emergency flag, the checkbox is shown, and it is
                // checked only for the exact string "true".
                if(leave.getIsEmergency() != null) {
                    cbEmergencyLeave.setVisibility(View.VISIBLE);
                    cbEmergencyLeave.setChecked(leave.getIsEmergency().equals("true"));
                }else {
                    cbEmergencyLeave.setVisibility(View.GONE);
                }

                etTimeFrom.setText(DateToString.timeDisplayFormat(dateTimeFrom));
                etTimeTo.setText(DateToString.timeDisplayFormat(dateTimeTo));

            }else {
                rbWholeDay.setChecked(true);
            }

            // These whole-day texts are provisional; updateDateRequest later overwrites them with
            // the dates from the server reply.
            etDateFrom.setText(DateToString.properFormat(dateFrom));
            etDateTo.setText(DateToString.properFormat(dateTo));
            etHalfDayDate.setText(DateToString.properFormat(halfDayDate));
            etTimeFrom.setText(DateToString.timeDisplayFormat(dateTimeFrom));
            etTimeTo.setText(DateToString.timeDisplayFormat(dateTimeTo));

        } catch (Exception e)
        {
            // Any failure while filling the form is only logged, and the form keeps whatever was
            // set before it.
            Debugger.logD("loadForm "+ e.getMessage());
        }
    }

    /**
     * Runs the checks in order: reason present, network available, a whole-day count above 0, and
     * no exclusion note showing for a half day. The first check that fails shows its dialog and
     * returns false. For example, a whole-day range the server counts as 0 days is refused before
     * any request is made.
     */
    private boolean validate(){
        hideKeyboard();
        etReason.setError(null);
        etDateTo.setError(null);
        etHalfDayDate.setError(null);
        if (etReason.getText().toString().matches("")) {
            Utility.setMessageDialog("Failed", "Please enter reason", "", getSupportFragmentManager());
            return false;
        }
        else if(!Utility.haveNetworkConnection(context)){
            Utility.setMessageDialog("Warning", context.getResources().getString(R.string.internet_required), "", getSupportFragmentManager());
            return false;
        }else if(daysCount==0 && day.equals("whole")){
            Utility.setMessageDialog("Failed", context.getResources().getString(R.string.this_leave_fall_restday), "", getSupportFragmentManager());
            return false;
        }else if(tvExcludeHoliday.getVisibility() == View.VISIBLE && day.equals("half")){
            Utility.setMessageDialog("Failed", context.getResources().getString(R.string.this_leave_fall_restday), "", getSupportFragmentManager());
            return false;
        }
        return true;
    }

    private void hideKeyboard(){
        // Uses the focused view's window token to hide the keyboard; if nothing has focus, it does
        // nothing.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows the layout for the chosen day kind, then asks the server to recount. Once balances
     * have been downloaded it only refreshes schedule and holidays. Before that, only a new
     * request starts the download, because edit mode starts its own in loadEditForm.
     */
    private void checkDay(){
        if (rbWholeDay.isChecked()) {
            day = "whole";
            datesLayout.setVisibility(View.VISIBLE);
            halfDayDateLayout.setVisibility(View.GONE);
            timeLayout.setVisibility(View.GONE);
        }
        else{
            day = "half";
            halfDayDateLayout.setVisibility(View.VISIBLE);
            timeLayout.setVisibility(View.VISIBLE);
            datesLayout.setVisibility(View.GONE);
        }
        if(leaveBalDownload){
            action = "check schedule holidays";
            new ApiSyncer().execute();
        }else {
            if(leave==null){
                action = "download leave balance";
                new ApiSyncer().execute();
            }
        }
    }

    private void initializeDateAndTime(){

        // month is zero-based, as the DatePicker reports it, and calendar.set keeps the existing
        // time of day. All three date fields are re-enabled, since only the one that opened the
        // picker was disabled.
        onDateSetListener = (datePicker, year, month, day) -> {
            calendar.set(year, month, day);
            updateDate();
            etHalfDayDate.setEnabled(true);
            etDateTo.setEnabled(true);
            etDateFrom.setEnabled(true);
        };

        // hour arrives as 0 to 23 even though the picker shows 12-hour time; 1:30 PM comes in as
        // 13 and 30. Time changes do not trigger a server check; times are only used in params and
        // in the upload.
        onTimeSetListener = (timePicker, hour, minute) -> {
            calendarForTime.set(Calendar.HOUR_OF_DAY, hour);
            calendarForTime.set(Calendar.MINUTE, minute);
            updateTime();
            etTimeFrom.setEnabled(true);
            etTimeTo.setEnabled(true);
        };

        // The field is disabled while its picker is open, so further taps do not open another
        // picker. Setting a date or cancelling enables it again. The picker starts at the from
        // string last set by updateDateRequest.
        etDateFrom.setOnClickListener(v -> {
            etDateFrom.setEnabled(false);
            dateToUpdate = "DATE-FROM";
            calendar.setTime(DateTimeHandler.convertStringtoDate2(from));
            DatePickerDialog dpd = new DatePickerDialog(context, onDateSetListener,
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)
                    , calendar.get(Calendar.DATE));
            dpd.show();
            dpd.setOnCancelListener(dialogInterface -> etDateFrom.setEnabled(true));

        });

        // The end-date picker starts at the server's to date, and setMinDate stops it going before
        // dateFrom.
        etDateTo.setOnClickListener(v -> {
            etDateTo.setEnabled(false);
            dateToUpdate = "DATE-TO";
            calendar.setTime(DateTimeHandler.convertStringtoDate2(to));
            DatePickerDialog dpd = new DatePickerDialog(context, onDateSetListener,
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)
                    , calendar.get(Calendar.DATE));
            dpd.show();
            dpd.getDatePicker().setMinDate(dateFrom.getTime());
            dpd.show();
            dpd.setOnCancelListener(dialogInterface -> etDateTo.setEnabled(true));
        });

        // The half-day picker starts directly at halfDayDate.
        etHalfDayDate.setOnClickListener(v -> {
            etHalfDayDate.setEnabled(false);
            dateToUpdate = "HALF-DAY-DATE";
            calendar.setTime(halfDayDate);
            DatePickerDialog dpd = new DatePickerDialog(context, onDateSetListener,
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)
                    , calendar.get(Calendar.DATE));

            dpd.show();
            dpd.setOnCancelListener(dialogInterface -> etHalfDayDate.setEnabled(true));
        });

        // Time pickers use a 12-hour display (the false argument) and start at the stored time.
        etTimeFrom.setOnClickListener(v -> {
            etTimeFrom.setEnabled(false);
            timeToUpdate = "TIME-FROM";
            calendarForTime.setTime(dateTimeFrom);
            TimePickerDialog tpd = new TimePickerDialog(context, onTimeSetListener,
                    calendarForTime.get(Calendar.HOUR_OF_DAY), calendarForTime.get(Calendar.MINUTE)
                    , false);
            tpd.show();
            tpd.setOnCancelListener(dialogInterface -> etTimeFrom.setEnabled(true));

        });

        etTimeTo.setOnClickListener(v -> {
            etTimeTo.setEnabled(false);
            timeToUpdate = "TIME-TO";
            calendarForTime.setTime(dateTimeTo);
            TimePickerDialog tpd = new TimePickerDialog(context, onTimeSetListener,
                    calendarForTime.get(Calendar.HOUR_OF_DAY), calendarForTime.get(Calendar.MINUTE)
                    , false);
            tpd.show();
            tpd.setOnCancelListener(dialogInterface -> etTimeTo.setEnabled(true));
        });

    }

    private void updateDate(){
        // Hides the logs prompt, since the range has changed and any earlier logs answer no longer
        // applies.
        confirmationLogs(false);
        switch (dateToUpdate) {
            // Picking a start date also moves the end date to the same day. For example, with a
            // range of the 10th to the 12th, picking the 10th as start makes both dates the 10th.
            // Whole-day text fields are not written here; they wait for the server reply.
            case "DATE-FROM" :
                dateFrom = calendar.getTime();
                dateTo = calendar.getTime();
                break;
            case "DATE-TO" :
                dateTo = calendar.getTime();
                break;
            case "HALF-DAY-DATE" :
                halfDayDate = calendar.getTime();
                etHalfDayDate.setText(DateToString.properFormat(halfDayDate));
                break;
        }
        // Every date change asks the server to recount working days and excluded dates for the new
        // values.
        action = "check schedule holidays";
        new ApiSyncer().execute();
    }

    private void updateTime(){
        // Only stores and displays the new time. Unlike a date change, it does not trigger a
        // server check.
        switch (timeToUpdate) {
            case "TIME-FROM" :
                dateTimeFrom = calendarForTime.getTime();
                etTimeFrom.setText(DateToString.timeDisplayFormat(dateTimeFrom));
                break;
            case "TIME-TO" :
                dateTimeTo = calendarForTime.getTime();
                etTimeTo.setText(DateToString.timeDisplayFormat(dateTimeTo));
                break;
        }
    }

    //builds one row per remaining leave balance
    private void initializeLeaveBalancesLayout() {
        // Reads the balances for this employee and company, ordered by leaveTypeId, into
        // employeeLeaveBalanceArrayList, which uploadLeaveRequest also checks. Each balance
        // becomes a horizontal row: a 400-pixel-wide label with the type name and a colon, then
        // the total. Each row is appended to leaveBalancesLayout.
        tvLeaveBalancesLabel.setVisibility(View.VISIBLE);
        String condition = "WHERE employeeId = " + selectedEmp.getId() + " AND company_id = " + UserSession.getCompanyId(context);
        String conditionOrderBy = condition + " ORDER BY leaveTypeId";
        employeeLeaveBalanceArrayList = EmployeeLeaveBalance.read(this.getBaseContext(), conditionOrderBy);

        LinearLayout leaveBalancesLayout = findViewById(R.id.leaveBalancesLayout);

        leaveBalancesLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        int varSize = employeeLeaveBalanceArrayList.size();
        TextView tvLeaveType = null;
        TextView tvBalances = null;

        float fontSize = 14.0f;
        LinearLayout[] layoutHorizontals = new LinearLayout[varSize];
        for(int i = 0; i < varSize ; i++) {
                tvLeaveType = new TextView(context);
                tvLeaveType.setLayoutParams(new LinearLayout.LayoutParams(
                        400,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ));
                tvLeaveType.setTextSize(fontSize);
                tvLeaveType.setText(employeeLeaveBalanceArrayList.get(i).getLeaveTypeName() + ":");

                tvBalances = new TextView(context);
                tvBalances.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ));
                tvBalances.setTextSize(fontSize);
                tvBalances.setText(Double.toString(employeeLeaveBalanceArrayList.get(i).getTotal()));

                layoutHorizontals[i] = new LinearLayout(context);
                layoutHorizontals[i].setOrientation(LinearLayout.HORIZONTAL);
                layoutHorizontals[i].setVisibility(View.VISIBLE);
                layoutHorizontals[i].setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ));
                layoutHorizontals[i].setPadding(20, 0, 20, 0); //left, top, right, bottom
                layoutHorizontals[i].addView(tvLeaveType);
                layoutHorizontals[i].addView(tvBalances);

                leaveBalancesLayout.addView(layoutHorizontals[i]);
        }
    }

    /**
     * Builds the body for the schedule-and-holidays request. A whole day sends the two range
     * dates; a half day sends its date and its times in display format, unlike the upload, which
     * uses timeApiFormat. On an exception it only logs and returns whatever keys were already
     * added.
     */
    private JSONObject params(){
        JSONObject parm = new JSONObject();
        try{
            parm.put("day", day);
            parm.put("current_employee_id", selectedEmp.getId());
            if(day.equals("whole")){
                parm.put("date_from", DateTimeHandler.convertDatetoStringDate(dateFrom));
                parm.put("date_to", DateTimeHandler.convertDatetoStringDate(dateTo));
            }else{
                parm.put("half_day_date", DateTimeHandler.convertDatetoStringDate(halfDayDate));
                parm.put("time_from", DateToString.timeDisplayFormat(dateTimeFrom));
                parm.put("time_to", DateToString.timeDisplayFormat(dateTimeTo));
            }
        }catch (Exception e){
            Debugger.logD("params "+ e.getMessage());
        }
        return parm;
    }

    private void confirmationLogs(boolean visible){
        // The logs prompt and the save button are never shown together. A synced leave never shows
        // the save button.
        llHaveLogs.setVisibility(visible? View.VISIBLE : View.GONE);
        if(leave!=null){
            btnSaveLeave.setVisibility(!leave.isSync()? (visible? View.GONE : View.VISIBLE) : View.GONE);
        }else {
            btnSaveLeave.setVisibility( visible? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Only whole-day replies are parsed; for a half day nothing changes here. For example, a reply
     * with two range dates, "days" 2 and one excluded date gives daysCount 2, shows "No. of days
     * leave: 2.0" and shows the exclusion note. Missing date keys fall back to the current dates
     * and a missing "days" gives 0. A missing excluded_dates throws after from, to and daysCount
     * are set, so the text fields are left unchanged and the error is only logged.
     */
    private void updateDateRequest(String returnMessage) {
        try {
            switch (day) {
                case "whole" :
                    JSONObject jsonObject = new JSONObject(returnMessage);
                    from = jsonObject.has("date_from") ? jsonObject.getString("date_from") :  DateTimeHandler.convertDatetoStringDate(dateFrom);
                    to = jsonObject.has("date_to") ? jsonObject.getString("date_to") : DateTimeHandler.convertDatetoStringDate(dateTo);
                    daysCount = jsonObject.has("days") ? jsonObject.getDouble("days") : 0;
                    JSONArray restDays = jsonObject.getJSONArray("excluded_dates");
                    etDateFrom.setText(DateTimeHandler.formatDateProper(from));
                    etDateTo.setText(DateTimeHandler.formatDateProper(to));
                    tvNoOfDays.setText("No. of days leave: "+daysCount);
                    tvNoOfDays.setVisibility(View.VISIBLE);
                    tvExcludeHoliday.setVisibility(restDays.length() >0 ? View.VISIBLE : View.GONE);
                    tvExcludeHoliday.setText(context.getString(R.string.no_of_days_leave));
                    break;
            }

        } catch (Exception e){
            Debugger.logD("updateDateRequest "+ e.getMessage());
        }
    }

    private void uploadLeaveRequest(){
        try{
            // balances are only checked for a matching deductible leave type
            boolean skipBalanceCheck = true;
            // Stays 0 when no type's name matches the spinner selection; the balance check is then
            // skipped.
            int leaveTypeId = 0;

            for (LeaveType lt : leaveTypeArrayList){
                if(lt.getName().equals(selectedLeaveType)){
                    leaveTypeId = lt.getId();
                    skipBalanceCheck = !lt.isDeductible();
                    break;
                }
            }

            // Only balances with the same leaveTypeId are compared. A whole day fails when
            // daysCount exceeds the total, for example 3 days against 2.5; a half day needs a
            // total of at least 0.5. With no matching balance row, the check passes.
            if(!skipBalanceCheck){
                for(EmployeeLeaveBalance employeeLeaveBalance : employeeLeaveBalanceArrayList){
                    if(employeeLeaveBalance.getLeaveTypeId() == leaveTypeId){
                        if(day.equals("whole")){
                            if(daysCount > employeeLeaveBalance.getTotal()){
                                Utility.setMessageDialog("Failed", "Not Enough " + selectedLeaveType + " Leave Balance", "", getSupportFragmentManager());                                return;
                            }
                        }else{
                            if(employeeLeaveBalance.getTotal() < 0.5){
                                Utility.setMessageDialog("Failed", "Not Enough " + selectedLeaveType + " Leave Balance", "", getSupportFragmentManager());                                return;
                            }
                        }
                    }
                }
            }

            JSONObject jsonObject = new JSONObject();
            // Any day value other than "whole" is sent as a half day counted as 0.5 days. Dates
            // use dbFormat and times use timeApiFormat here, not the display formats.
            switch (day) {
                case "whole" :
                    jsonObject.put("date_from", DateToString.dbFormat(dateFrom));
                    jsonObject.put("date_to", DateToString.dbFormat(dateTo));
                    jsonObject.put("days_leave", daysCount);
                    break;
                default :
                    jsonObject.put("half_day_date", DateToString.dbFormat(halfDayDate));
                    jsonObject.put("time_from", DateToString.timeApiFormat(dateTimeFrom));
                    jsonObject.put("time_to", DateToString.timeApiFormat(dateTimeTo));
                    jsonObject.put("days_leave", 0.5);
                    break;
            }
            jsonObject.put("employee",selectedEmp.getId());
            jsonObject.put("day",day);
            jsonObject.put("leave_type2",leaveTypeId); //selectedLeaveTypeId
            jsonObject.put("reason",etReason.getText()); //reason
            jsonObject.put("requested_date", DateToString.dateTimeFormat(new Date()));
            jsonObject.put("status","pending");
            // Uses the same rule as the spinner listener. Putting a null value into a JSONObject
            // removes the key, so is_emergency is left out entirely unless the type is a Vacation
            // type and emergency leave is enabled.
            if(selectedLeaveType.contains("Vacation") && deviceSettings != null && deviceSettings.isEmergencyLeave()){
                isEmergencyLeave = cbEmergencyLeave.isChecked() ? "true" : "false";
            }else {
                isEmergencyLeave = null;
            }
            jsonObject.put("is_emergency", isEmergencyLeave);
            Utility.mobileDetails(context, jsonObject);

            // Keeps a running total over all attachments. Once it reaches 1,000,000, the upload
            // stops with a warning before any request is sent; for example, 600,000 plus 450,000
            // gives 1,050,000 and stops at the second file.
            long totalFileSize = 0;
            JSONArray multiRow = new JSONArray();
            for(Attachment attachment: attachmentArrayList){
                JSONObject jsonObj = new JSONObject();

                totalFileSize += Utility.getFileSize(attachment.getFilePath());
                if (totalFileSize >= 1000000){
                    Utility.setMessageDialog("Warning", "Attachment limit reached \n You can't attach file over 1 MB", "", getSupportFragmentManager());
                    return;
                }
                // Each file becomes its own one-key object, mapping its file name to its base64
                // content encoded with flag 0.
                String base64 = Base64.encodeToString(Utility.fileToByte(attachment.getFilePath()), 0);
                jsonObj.put(attachment.getFileName(), base64);
                multiRow.put(jsonObj);
            }

            jsonObject.put("from_mobile", true);
            jsonObject.put("attachments", multiRow);
            // Stored in leaveParams for the background task to read, then the "upload leave" task
            // is started.
            leaveParams = jsonObject.toString();
            Debugger.logD("leave "+ jsonObject.toString());
            action = "upload leave";
            new ApiSyncer().execute();

        } catch (Exception e){
            // Any exception, such as a JSON error or a failed file read, shows a generic failure
            // and sends no request.
            Debugger.logD(e.getMessage());
            Utility.setMessageDialog("Failed", "Unable to upload leave", "", getSupportFragmentManager());
        }
    }

    public void onFilterDone(Bundle bundle) {
        // FILE_TYPE must be CAMERA, STORAGE or GALLERY; any other value does nothing. A missing
        // value makes the string switch throw a NullPointerException.
        String choicesMade = bundle.getString("FILE_TYPE");
        switch (choicesMade) {
            case "CAMERA"  : openCamera(); break; //take photo
            case "STORAGE"  : openStorage(); break;
            case "GALLERY" : openGallery(); break; //take gallery
        }
    }

    private void openCamera(){

        // Only on KitKat (API 19) does this use the system capture intent; every other version
        // opens CameraActivity, which returns a list of photo paths.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            try {
                takePhoto();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        else {
            Intent intent = new Intent(context, CameraActivity.class);
            startActivityForResult(intent, OPEN_CAMERA_ACTIVITY);
        }
    }

    public void openGallery(){
        // Picks images only. The storage picker below allows any type, but both use
        // CODE_GALLERY_REQUEST, so their results share the same path lookup.
        Intent imgGallery = new Intent(Intent.ACTION_PICK);
        imgGallery.setType("image/*");
        startActivityForResult(imgGallery, CODE_GALLERY_REQUEST);
    }

    public void openStorage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(intent, CODE_GALLERY_REQUEST);
    }

    private void takePhoto() {
        // Passes cameraFiles as EXTRA_OUTPUT, but the result handler reads the photo location from
        // the returned intent's data.
        Intent intentTakePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentTakePhoto.putExtra(MediaStore.EXTRA_OUTPUT, cameraFiles);
        startActivityForResult(intentTakePhoto, CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, or results with no data, are ignored. The returned URI is turned into
        // a file path through the MediaStore DATA column.
        if (requestCode == CODE_GALLERY_REQUEST && resultCode == RESULT_OK  && data != null) {
            try {
                Uri selectedImageUri = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                Cursor cursor = context.getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);

                String picturePath;
                try {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    picturePath = cursor.getString(columnIndex);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Checks each file on its own here; the combined size of all files is checked
                // again at upload.
                if (Utility.maxSizeFile(picturePath)) {
                    Utility.setMessageDialog("Warning", "Attachment limit reached \n You can't attach file over 1 MB", "", getSupportFragmentManager());
                    return;
                }
                addAttachment(picturePath);
            }
            catch (Exception e) {
                e.printStackTrace();
                // Any failure to resolve or check the file shows a dialog, and nothing is added.
                Utility.setMessageDialog("Failed", "Unable to attach the selected file", "", getSupportFragmentManager());
            }
        }
        else if (requestCode == CAMERA && resultCode == RESULT_OK && data != null) {
            try {
                cameraFiles = data.getData();
                takenPhotoPath = Utility.getCameraPathFromURI(context, cameraFiles);
                if (Utility.maxSizeFile(takenPhotoPath)) {
                    Utility.setMessageDialog("Warning", "Attachment limit reached \n You can't attach file over 1 MB", "", getSupportFragmentManager());
                    return;
                }
                addAttachment(takenPhotoPath);
            }
            catch (Exception e) { e.printStackTrace(); }
        }
        else if (requestCode == OPEN_CAMERA_ACTIVITY && resultCode == RESULT_OK && data != null) {
            try {
                cameraPath = data.getStringArrayListExtra("result");
                // A path that is too large is skipped with a warning, but the loop continues, so
                // the remaining photos are still attached.
                for (String cameraPhotoPath : cameraPath) {
                    if (Utility.maxSizeFile(cameraPhotoPath)) {
                        Utility.setMessageDialog("Warning", "Attachment limit reached \n You can't attach file over 1 MB", "", getSupportFragmentManager());
                        continue;
                    }
                    addAttachment(cameraPhotoPath);
                }
            }
            catch (Exception e) { e.printStackTrace(); }
        }
    }

    private void addAttachment(String filePath)
    {
        Attachment attachment = new Attachment();
        attachment.setFilePath(filePath);
        attachment.setFileName(Utility.getName(filePath));
        attachment.setFileType(Utility.getMimeType(filePath));
        attachmentArrayList.add(attachment);

        // A new adapter is built over the same list on every add, so the RecyclerView redraws the
        // whole list. attachmentAdapter keeps the latest adapter for deleteSelected's notify call.
        rvAttachment.setLayoutManager(new LinearLayoutManager(context));

        attachmentAdapter = new AttachmentAdapter(context, attachmentArrayList);
        attachmentAdapter.setClickListener(this);
        attachmentAdapter.setOptionListener(this);
        rvAttachment.setAdapter(attachmentAdapter);
    }

    @Override
    public void onSelectClick(View v, Attachment attachment) {
        Utility.viewImage(attachment,context);
    }

    @Override
    public void onOptionClick(View view, Attachment attachment, int position) {
        // Popup menu item 1 views the attachment and item 2 deletes it; the position argument is
        // not used.
        PopupMenu menu = new PopupMenu(context, view);
        menu.getMenu().add(Menu.NONE, 1, 1, "View");
        menu.getMenu().add(Menu.NONE, 2, 2, "Delete");
        menu.show();
        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1:
                    Utility.viewImage(attachment, context);
                    break;
                case 2:
                    deleteSelected(attachment);
                    break;
            }
            return true;
        });
    }

    private void deleteSelected(Attachment attachment)
    {
        int indexSelected = 0;
        for (int x = 0; x < attachmentArrayList.size(); x++) {
            if (attachment.getFileName().equals(attachmentArrayList.get(x).getFileName())) {
                indexSelected= x;
                break;
            }
        }
        attachmentArrayList.remove(indexSelected);
        attachmentAdapter.notifyItemRemoved(indexSelected);
    }

    /**
     * Runs one request per execute. onPreExecute shows a progress spinner, doInBackground runs the
     * request chosen by action, and onPostExecute hides the spinner and applies the result on the
     * UI thread.
     */
    private class ApiSyncer extends AsyncTask<String, Integer, String> {
        /**
         * message collects failure text, and an empty message counts as success. returnMessage
         * holds the body from the last onSuccess call.
         */
        private String message = "";
        private String returnMessage = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toasters.ShowProgressSpinner(context,"", context.getString(R.string.pls_wait), false);
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                TransactionSyncer trans = new TransactionSyncer(context);
                trans.setOnRequestListener(new HttpRequestListener() {
                    @Override public void onStart(String fromWhere) { }
                    @Override public void onUpdate(int percentage, int value, String tag) { }
                    @Override public void onSuccess(String fromWhere, String returnMsg) { returnMessage = returnMsg;}
                    @Override public void onFailure(int statusCode, String error_response, String fromWhere) {
                        message = error_response;
                    }
                    @Override public void onFinish(String fromWhere) { }
                    @Override public void showSpinner(boolean isShow, String s) {  }
                });

                switch (action) {
                    // A whole day checks logs over the full range; a half day passes its single
                    // date as both ends.
                    case "check logs"                 : if(day.equals("whole")){trans.requestDailyLogs(DateTimeHandler.convertDatetoStringDate(dateFrom),DateTimeHandler.convertDatetoStringDate(dateTo), selectedEmp.getId());}
                    else { trans.requestDailyLogs(DateTimeHandler.convertDatetoStringDate(halfDayDate),
                            DateTimeHandler.convertDatetoStringDate(halfDayDate), selectedEmp.getId()); }
                        break;
                    case "check schedule holidays"    : trans.getScheduleAndHolidays(params());
                        break;
                    case "upload leave"               : trans.uploadLeave(leaveParams);
                        break;
                    // Runs two requests in order and sets leaveBalDownload from the background
                    // thread. onSuccess overwrites returnMessage, so the reply parsed afterwards
                    // is the last one delivered.
                    case "download leave balance"     : trans.downloadLeaveBalance();
                        trans.getScheduleAndHolidays(params());
                        leaveBalDownload = true;
                        break;

                }

            }
            catch (Exception e) {
                // Appending the exception text makes the result non-empty, so onPostExecute shows
                // a failure dialog.
                message += " Exception " + e.getMessage();
            }
            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                Toasters.HideLoadingSpinner();
                Debugger.logD("success " + result);
                if (result.equals("")) {
                    switch (action) {
                        // A reply of exactly "true" means logs already exist, so the confirmation
                        // prompt is shown. Any other reply goes straight to uploadLeaveRequest,
                        // which starts a new task with action "upload leave".
                        case "check logs"       : if(returnMessage.equals("true")) { confirmationLogs(true); }
                                else { uploadLeaveRequest(); }
                                break;
                        case "check schedule holidays"    :
                            // The note and the day count are hidden before parsing, so only the
                            // new reply decides whether they show again.
                            tvExcludeHoliday.setVisibility(View.GONE);
                            tvNoOfDays.setVisibility(View.GONE);
                            updateDateRequest(returnMessage);
                            break;
                        // A successful upload returns RESULT_OK to the caller and closes the form.
                        case "upload leave"     : setResult(RESULT_OK); finish(); break;
                        case "download leave balance" : tvExcludeHoliday.setVisibility(View.GONE);
                            tvNoOfDays.setVisibility(View.GONE);
                            updateDateRequest(returnMessage);
                            // After parsing the counts, builds the balance rows from the
                            // downloaded data.
                            initializeLeaveBalancesLayout();
                            break;

                    }
                } else {
                    // An error containing "This leave" is shown inline, with quotes stripped,
                    // instead of in a dialog. For a half day, this visible note then makes
                    // validate refuse to save.
                    if (result.contains("This leave")){
                        tvExcludeHoliday.setVisibility(View.VISIBLE);
                        tvExcludeHoliday.setText(result.replace("\"",""));
                    }
                    else
                    {
                        Utility.setMessageDialog("Failed", result, "", getSupportFragmentManager());
                    }
                }

            }  catch (Exception e){
                Debugger.logD("onPostExecute "+ e.getMessage());
            }
        }
    }
}
