/*
 * Collects and submits an employee's official business request, either as a whole-day date range
 * or as hours on a single date, and can reopen an existing request for editing. onCreate reads the
 * employee and an optional existing request from the intent, initializeUI wires the views and
 * buttons, and loadEditForm fills in default or stored dates. Every date or time change sets the
 * shared action field and starts an ApiSyncer, whose onPostExecute dispatches on that same field
 * to refresh the day count and the excluded-date notice. Saving runs validate, then a daily-logs
 * check, then either a confirmation panel or the upload, which ends the activity with RESULT_OK.
 * Attachments picked from the camera, gallery or storage are kept in a list shown by a
 * RecyclerView.
 */
package com.drarovik.timekeeperusls.Activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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
import com.drarovik.timekeeperusls.Adapters.AttachmentAdapter;
import com.drarovik.timekeeperusls.Interfaces.HttpRequestListener;
import com.drarovik.timekeeperusls.Models.Attachment;
import com.drarovik.timekeeperusls.Models.DeviceSettings;
import com.drarovik.timekeeperusls.Models.Employee;
import com.drarovik.timekeeperusls.Models.EmployeeLeaveBalance;
import com.drarovik.timekeeperusls.Models.LeaveType;
import com.drarovik.timekeeperusls.Models.OfficialBusiness;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateStringToDate;
import com.drarovik.timekeeperusls.Utils.DateTimeHandler;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.Toasters;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as both listeners of its AttachmentAdapter, so taps on an attachment row and on its
 * option button come back to onSelectClick and onOptionClick.
 */
public class CreateOfficialBusinessActivity extends BaseActivity implements AttachmentAdapter.OptionClickListener, AttachmentAdapter.ItemSelectListener {

    /**
     * Holds this activity as its own Context; ApiSyncer, the pickers and the dialogs all use it.
     */
    private Context context = this;
    /**
     * JSON text of the upload payload, built by uploadOfficialBusinessRequest and read by
     * ApiSyncer's upload branch; it must be set before action becomes upload official business.
     */
    private String leaveParams;
    /**
     * from and to hold the date strings from the last whole-day schedule reply and stay null until
     * one parses; day is the request mode, whole or hours, and picks the branch in params,
     * validate and both request builders.
     */
    private String from, to, day = "whole";
    /**
     * Becomes true once a download official business balance request has run, whatever its
     * outcome; after that checkDay asks for check schedule holidays instead.
     */
    private boolean leaveBalDownload = false;

    private String isEmergencyLeave = null;
    private String takenPhotoPath;


    private Button btnSaveLeave, btnNo, btnYes, btnAttachment;
    private EditText etDateTo, etDateFrom, etReason, etHalfDayDate, etTimeFrom, etTimeTo;
    private CheckBox cbEmergencyLeave;

    private RecyclerView rvAttachment;
    private LinearLayout llHaveLogs, datesLayout, halfDayDateLayout, timeLayout;
    private RadioButton rbWholeDay, rbHalfDay;
    private TextView tvLeaveBalancesLabel, tvExcludeHoliday, tvEmployee, tvNoOfDays;
    private TextView tvFileSize;
    private RadioGroup rgDay;
    private ArrayAdapter<String> leaveTypeAdapter;

    /**
     * Backing list for the attachment RecyclerView; addAttachment appends to it and deleteSelected
     * removes entries by file name.
     */
    private ArrayList<Attachment> attachmentArrayList = new ArrayList<>();
    private AttachmentAdapter attachmentAdapter;
    ArrayList<EmployeeLeaveBalance> employeeLeaveBalanceArrayList = new ArrayList<>();
    private ArrayList<String> cameraPath;

    private OfficialBusiness officialBusiness;
    private Employee selectedEmp;
    private DeviceSettings deviceSettings;
    private String selectedLeaveType;

    private ArrayList<LeaveType> leaveTypeArrayList = new ArrayList<>();
    /**
     * Day count last reported by the server for a whole-day range; validate shows how it gates
     * saving.
     */
    private double daysCount;

    /**
     * dateFrom and dateTo bound the whole-day range, halfDayDate is the single date of an hours
     * request, and dateTimeFrom and dateTimeTo carry the hour range, which is compared only by
     * millisecond value.
     */
    private Date dateTo, dateTimeFrom, dateTimeTo, dateFrom, halfDayDate;
    /**
     * Tag set by the date field just clicked (DATE-FROM, DATE-TO or HALF-DAY-DATE), so the one
     * shared date listener knows which value to update; timeToUpdate does the same for TIME-FROM
     * and TIME-TO.
     */
    private String dateToUpdate;
    private String timeToUpdate;
    /**
     * Scratch calendars shared by every date picker and every time picker. Each click reseeds them
     * from the field's current value before it opens a dialog.
     */
    private Calendar calendar = Calendar.getInstance();
    private Calendar calendarForTime = Calendar.getInstance();

    private DatePickerDialog.OnDateSetListener onDateSetListener;
    private TimePickerDialog.OnTimeSetListener onTimeSetListener;
    /**
     * Names the request ApiSyncer runs; it is set just before each execute and read again in
     * onPostExecute to choose how the reply is applied.
     */
    private String action;
    private Spinner spLeaveType;
    /**
     * Request codes for onActivityResult; gallery and storage picks share CODE_GALLERY_REQUEST, so
     * their results are handled the same way.
     */
    private final int CODE_GALLERY_REQUEST = 999;
    private final int OPEN_CAMERA_ACTIVITY = 998;
    private final int CAMERA = 997;

    /**
     * Uri of the last system camera result; takePhoto passes it as the capture output.
     */
    private Uri cameraFiles;

    /**
     * Reads the EMPLOYEE extra, which initializeUI needs to show the employee's full name, and the
     * optional SELECTED_OFFICIAL_BUSINESS extra, whose presence puts the whole screen into edit
     * mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_official_business_creation);
        setTitle("Official Business Form");
        if (getIntent() != null) {
            selectedEmp = getIntent().getParcelableExtra("EMPLOYEE");

            if (getIntent().hasExtra("SELECTED_OFFICIAL_BUSINESS")) {
                officialBusiness = getIntent().getParcelableExtra("SELECTED_OFFICIAL_BUSINESS");
            }
        }

        // initializeUI must run first, because loadEditForm writes into the views it looks up, and
        // the radio listener set there calls checkDay, which uses those layouts.
        initializeUI();
        loadEditForm();
    }

    /**
     * The toolbar up arrow behaves like the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Looks up the views, shows the employee name, installs the picker listeners, loads any stored
     * device settings and wires the save and log-confirmation buttons.
     */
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
        btnSaveLeave = findViewById(R.id.btnSaveLeave);
        tvLeaveBalancesLabel = findViewById(R.id.tvLeaveBalancesLabel);
        rvAttachment = findViewById(R.id.rvAttachment);

        tvEmployee.setText(selectedEmp.getFullName());
        initializeDateAndTime();

        // DEVICE_SETTINGS holds a Gson JSON string; when the key is absent, parsing is skipped and
        // deviceSettings stays null.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String deviceSettingsString = prefs.getString("DEVICE_SETTINGS", "");
        if (!deviceSettingsString.equals("")) {
            this.deviceSettings = new Gson().fromJson(deviceSettingsString, DeviceSettings.class);
        }

        // Save runs validate first. A synced record can't be edited and only gets a warning;
        // otherwise the flow continues with a daily-logs check, whose reply decides between the
        // confirmation panel and a direct upload.
        btnSaveLeave.setOnClickListener(v -> {
            if (validate()) {
                if (officialBusiness != null) {
                    if (officialBusiness.isSync()) {
                        Utility.setMessageDialog("Warning", getResources().getString(R.string.unable_to_edit), "", getSupportFragmentManager());
                    } else {
                        action = "check logs";
                        new ApiSyncer().execute();
                    }
                } else {
                    action = "check logs";
                    new ApiSyncer().execute();
                }
            }
        });

        // No only hides the confirmation panel and brings Save back; Yes uploads even though logs
        // were found for those dates.
        btnNo.setOnClickListener(v -> {
            confirmationLogs(false);
        });
        btnYes.setOnClickListener(v -> {
            uploadOfficialBusinessRequest();
        });

        // A synced record hides Save from the start, so it can't be submitted again.
        if (officialBusiness != null) {
            btnSaveLeave.setVisibility(officialBusiness.isSync() ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Seeds all dates with today and both times with the midnight default, overwrites them from
     * the stored record when editing, and writes the results into the text fields. Any exception
     * is logged and leaves the form partly filled.
     */
    private void loadEditForm() {
        try {
            // Attached before the setChecked calls below, so a change of radio selection there
            // already runs checkDay; for a new form, that path starts the first schedule download.
            rgDay.setOnCheckedChangeListener((radioGroup, i) -> {
                checkDay();
            });


            dateTo = calendar.getTime();
            dateFrom = calendar.getTime();
            halfDayDate = calendar.getTime();
            calendar.setTime(calendar.getTime());

            // Default time range starts at 12:00 AM
            calendarForTime.set(Calendar.HOUR, 0);
            calendarForTime.set(Calendar.MINUTE, 0);
            calendarForTime.set(Calendar.AM_PM, Calendar.AM);
            dateTimeFrom = calendarForTime.getTime();
            dateTimeTo = calendarForTime.getTime();

            // Edit mode: the stored day value decides which fields are restored, and a value other
            // than whole or hours restores no dates.
            if (officialBusiness != null) {
                etReason.setText(officialBusiness.getReason());
                day = officialBusiness.getDay();
                Debugger.printO(officialBusiness);

                switch (officialBusiness.getDay()) {
                    case "whole":

                        dateFrom = officialBusiness.getDateFrom();
                        dateTo = officialBusiness.getDateTo();


                        rbWholeDay.setChecked(true);
                        break;
                    // For an hours record, halfDayDate comes from the stored date_from, and the
                    // stored time strings are parsed back into Dates.
                    case "hours":
                        halfDayDate = officialBusiness.getDateFrom();

                        dateFrom = officialBusiness.getDateFrom();
                        dateTo = officialBusiness.getDateTo();

                        dateTimeFrom = DateStringToDate.timeDisplayFormat(officialBusiness.getTimeFrom());
                        dateTimeTo = DateStringToDate.timeDisplayFormat(officialBusiness.getTimeTo());

                        rbHalfDay.setChecked(true);
                        break;
                }

                // Synced records are read-only: every date, time and mode input is disabled and no
                // schedule request is made. Unsynced records fetch the schedule here, because
                // checkDay skips that download while a record is being edited.
                if (officialBusiness.isSync()) {
                    etTimeTo.setEnabled(false);
                    etDateTo.setEnabled(false);
                    etDateFrom.setEnabled(false);
                    etTimeFrom.setEnabled(false);
                    rbHalfDay.setEnabled(false);
                    rbWholeDay.setEnabled(false);
                    etHalfDayDate.setEnabled(false);

                } else {
                    action = "download official business balance";
                    new ApiSyncer().execute();
                }
                etTimeFrom.setText(DateToString.timeDisplayFormat(dateTimeFrom));
                etTimeTo.setText(DateToString.timeDisplayFormat(dateTimeTo));
            } else {
                rbWholeDay.setChecked(true);
            }
            // Runs in both modes, so a new form shows today's date in every date field and the
            // midnight default in both time fields.
            etDateFrom.setText(DateToString.properFormat(dateFrom));
            etDateTo.setText(DateToString.properFormat(dateTo));
            etHalfDayDate.setText(DateToString.properFormat(halfDayDate));
            etTimeFrom.setText(DateToString.timeDisplayFormat(dateTimeFrom));
            etTimeTo.setText(DateToString.timeDisplayFormat(dateTimeTo));
        } catch (Exception ex) {
            Debugger.logD("loadForm " + ex.getMessage());
        }
    }

    /**
     * Returns true only when every check passes. It stops at the first failure and shows that
     * failure in a dialog, checking in this order: reason, network, whole-day count, excluded
     * dates for hours, then the hour range.
     */
    private boolean validate() {
        hideKeyboard();


        // Clears old field errors, since failures here are reported by dialog instead.
        etReason.setError(null);
        etDateTo.setError(null);
        etHalfDayDate.setError(null);



        // matches with an empty pattern is true only for empty text, so a reason made only of
        // spaces still passes.
        if (etReason.getText().toString().matches("")) {
            Utility.setMessageDialog("Failed", "Please enter reason", "", getSupportFragmentManager());
            return false;
        }

        if (!Utility.haveNetworkConnection(context)) {
            Utility.setMessageDialog("Warning", context.getResources().getString(R.string.internet_required), "", getSupportFragmentManager());
            return false;
        }
        // daysCount is only filled from the "days" value of a schedule reply. It stays 0 until a
        // reply arrives, and also when that key is missing or the dates are refused, so a
        // whole-day request can only pass after the server has counted at least one day.
        if (daysCount == 0 && day.equals("whole")) {
            Utility.setMessageDialog("Failed", context.getResources().getString(R.string.this_official_business_fall_restday), "", getSupportFragmentManager());
            return false;
        }

        // For hours the blocker is the excluded-dates notice: while tvExcludeHoliday is visible,
        // the chosen date counts as refused. A refused-request message from the server also makes
        // it visible.
        if (tvExcludeHoliday.getVisibility() == View.VISIBLE && day.equals("hours")) {
            Utility.setMessageDialog("Failed", context.getResources().getString(R.string.this_official_business_fall_restday), "", getSupportFragmentManager());
            return false;
        }


        // toHours truncates, so at least one full hour is required. 9:00 to 9:45 is 45 minutes,
        // which gives 0 hours and is refused; 9:00 to 10:30 gives 1 and passes. An end before the
        // start gives a negative count and is refused as well.
        if (day.equals("hours")) {
            long diff = dateTimeTo.getTime() - dateTimeFrom.getTime();
            long diffHours = TimeUnit.MILLISECONDS.toHours(diff);
            if (diffHours <= 0) {
                Utility.setMessageDialog("Failed", "Please input correct time range.", "", getSupportFragmentManager());
                return false;
            }
        }

        return true;
    }

    /**
     * Hides the soft keyboard for whichever view has focus, and does nothing when no view has
     * focus.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Brings day and the layout visibility in line with the radio selection, then refreshes the
     * server's schedule view for the new mode. Before the first download it runs that download,
     * but only for a new request; after it, each switch reruns check schedule holidays.
     */
    private void checkDay() {
        if (rbWholeDay.isChecked()) {
            day = "whole";
            datesLayout.setVisibility(View.VISIBLE);
            halfDayDateLayout.setVisibility(View.GONE);
            timeLayout.setVisibility(View.GONE);
        } else {
            day = "hours";
            halfDayDateLayout.setVisibility(View.VISIBLE);
            timeLayout.setVisibility(View.VISIBLE);
            datesLayout.setVisibility(View.GONE);
        }

        if (leaveBalDownload) {
            action = "check schedule holidays";
            new ApiSyncer().execute();
        } else {
            if (officialBusiness == null) {
                action = "download official business balance";
                new ApiSyncer().execute();
            }
        }
    }

    /**
     * Installs one shared date listener and one shared time listener, plus a click handler per
     * field. Each handler tags which field is being edited, seeds the scratch calendar and opens a
     * picker.
     */
    private void initializeDateAndTime() {
        // The lambda's day parameter is the picked day of the month and hides the day field inside
        // this body. Enabling all three date fields again undoes the disable done by whichever
        // field opened the dialog.
        onDateSetListener = (datePicker, year, month, day) -> {
            calendar.set(year, month, day);
            updateDate();
            etHalfDayDate.setEnabled(true);
            etDateTo.setEnabled(true);
            etDateFrom.setEnabled(true);
        };

        // HOUR_OF_DAY takes the picker's 0 to 23 hour, so 2 PM arrives as 14, even though the
        // pickers display 12-hour time.
        onTimeSetListener = (timePicker, hour, min) -> {
            calendarForTime.set(Calendar.HOUR_OF_DAY, hour);
            calendarForTime.set(Calendar.MINUTE, min);
            updateTime();
            etTimeFrom.setEnabled(true);
            etTimeTo.setEnabled(true);
        };

        // Each field disables itself while its dialog is open, so a second tap can't open another
        // dialog; the set or cancel listener enables it again.
        etDateFrom.setOnClickListener(v -> {
            etDateFrom.setEnabled(false);
            dateToUpdate = "DATE-FROM";

            // The picker is seeded from the from/to strings of the last schedule reply, or from
            // dateFrom/dateTo while no reply has succeeded yet.
            calendar.setTime(from != null ? DateTimeHandler.convertStringtoDate2(from) : dateFrom);
            DatePickerDialog datePickerDialog = new DatePickerDialog(context, onDateSetListener, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

            datePickerDialog.show();
            datePickerDialog.setOnCancelListener(dialogInterface -> etDateFrom.setEnabled(true));
        });

        etDateTo.setOnClickListener(v -> {

            etDateTo.setEnabled(false);
            dateToUpdate = "DATE-TO";

            calendar.setTime(to != null ? DateTimeHandler.convertStringtoDate2(to) : dateTo);
            DatePickerDialog datePickerDialog = new DatePickerDialog(context, onDateSetListener, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();

            // The end date can't be picked before dateFrom.
            datePickerDialog.getDatePicker().setMinDate(dateFrom.getTime());
            datePickerDialog.show();
            datePickerDialog.setOnCancelListener(dialogInterface -> etDateTo.setEnabled(true));

        });

        etHalfDayDate.setOnClickListener(v -> {
            etHalfDayDate.setEnabled(false);
            dateToUpdate = "HALF-DAY-DATE";


            // The half-day picker always opens on halfDayDate, never on a server date string.
            calendar.setTime(halfDayDate);
            DatePickerDialog datePickerDialog = new DatePickerDialog(context, onDateSetListener, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
            datePickerDialog.setOnCancelListener(dialogInterface -> etHalfDayDate.setEnabled(true));


        });

        etTimeFrom.setOnClickListener(v -> {
            etTimeFrom.setEnabled(false);
            timeToUpdate = "TIME-FROM";


            // Seeding from dateTimeFrom means a picked time changes only the hour and minute; the
            // date part stays that of the earlier value.
            calendarForTime.setTime(dateTimeFrom);

            TimePickerDialog timePickerDialog = new TimePickerDialog(context, onTimeSetListener, calendarForTime.get(Calendar.HOUR_OF_DAY),
                    calendarForTime.get(Calendar.MINUTE), false);
            timePickerDialog.show();
            timePickerDialog.setOnCancelListener(dialogInterface -> etTimeFrom.setEnabled(true));
        });

        etTimeTo.setOnClickListener(v -> {
            etTimeTo.setEnabled(false);
            timeToUpdate = "TIME-TO";

            calendarForTime.setTime(dateTimeTo);
            TimePickerDialog timePickerDialog = new TimePickerDialog(context, onTimeSetListener, calendarForTime.get(Calendar.HOUR_OF_DAY),
                    calendarForTime.get(Calendar.MINUTE), false);
            timePickerDialog.show();
            timePickerDialog.setOnCancelListener(dialogInterface -> etTimeTo.setEnabled(true));
        });
    }

    /**
     * Stores the picked date in the value named by dateToUpdate, hides any pending logs
     * confirmation because the dates changed, and asks the server to recount the schedule.
     */
    private void updateDate() {
        confirmationLogs(false);
        switch (dateToUpdate) {
            // Choosing a start date resets the end to the same day: picking the 5th gives a
            // 5th-to-5th range until a new end date is picked. The whole-day text fields are
            // refreshed by updateDateRequest when the reply arrives.
            case "DATE-FROM":
                dateFrom = calendar.getTime();
                dateTo = calendar.getTime();
                break;
            case "DATE-TO":
                dateTo = calendar.getTime();
                break;
            case "HALF-DAY-DATE":
                halfDayDate = calendar.getTime();
                etHalfDayDate.setText(DateToString.properFormat(halfDayDate));
                break;
        }

        action = "check schedule holidays";
        new ApiSyncer().execute();
    }

    /**
     * Stores the picked time in the value named by timeToUpdate, shows it, then starts a check
     * hours request.
     */
    private void updateTime() {
        switch (timeToUpdate) {
            case "TIME-FROM":
                dateTimeFrom = calendarForTime.getTime();
                etTimeFrom.setText(DateToString.timeDisplayFormat(dateTimeFrom));
                break;
            case "TIME-TO":
                dateTimeTo = calendarForTime.getTime();
                etTimeTo.setText(DateToString.timeDisplayFormat(dateTimeTo));
                break;
        }

        // ApiSyncer's request switch has no check hours case, so nothing is sent; onPostExecute
        // still runs updateHourRequest with the unchanged reply text, and it shows the locally
        // computed hour count.
        action = "check hours";
        new ApiSyncer().execute();
    }

    /**
     * Builds the query for getScheduleAndHolidays: mode, employee id, a from_official_business
     * flag and the dates. For hours the single date fills date_from, date_to and half_day_date,
     * and the times go out in display format. A failed put is logged, and the partly built object
     * is still returned.
     */
    private JSONObject params() {
        JSONObject param = new JSONObject();

        try {
            param.put("day", day);

            param.put("current_employee_id", selectedEmp.getId());
            param.put("from_official_business", true);

            if (day.equals("whole")) {
                param.put("date_from", DateTimeHandler.convertDatetoStringDate(dateFrom));
                param.put("date_to", DateTimeHandler.convertDatetoStringDate(dateTo));
            } else {
                param.put("half_day_date", DateTimeHandler.convertDatetoStringDate(halfDayDate));
                param.put("date_from", DateTimeHandler.convertDatetoStringDate(halfDayDate));
                param.put("date_to", DateTimeHandler.convertDatetoStringDate(halfDayDate));
                param.put("time_from", DateToString.timeDisplayFormat(dateTimeFrom));
                param.put("time_to", DateToString.timeDisplayFormat(dateTimeTo));
            }
        } catch (Exception ex) {
            Debugger.logD("params " + ex.getMessage());
        }
        return param;
    }

    /**
     * Shows or hides the logs confirmation panel and keeps Save out of view while the panel is
     * shown, so the choice goes through Yes or No. A synced record keeps Save gone in both cases.
     */
    private void confirmationLogs(boolean toShow) {
        llHaveLogs.setVisibility(toShow ? View.VISIBLE : View.GONE);
        if (officialBusiness != null) {
            if (officialBusiness.isSync()) {
                btnSaveLeave.setVisibility(View.GONE);
            } else {
                btnSaveLeave.setVisibility(toShow ? View.GONE : View.VISIBLE);
            }
        } else {
            btnSaveLeave.setVisibility(toShow ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Applies a schedule reply. For whole days it takes the server's range and day count, each
     * with a fallback when its key is missing, and shows them; in both modes a non-empty
     * excluded_dates array reveals the excluded notice. A missing excluded_dates throws after
     * from, to and daysCount are already assigned, and the exception is only logged.
     */
    private void updateDateRequest(String result) {
        try {
            if (day.equals("whole")) {
                JSONObject obj = new JSONObject(result);
                from = obj.has("date_from") ? obj.getString("date_from") : DateTimeHandler.convertDatetoStringDate(dateFrom);
                to = obj.has("date_to") ? obj.getString("date_to") : DateTimeHandler.convertDatetoStringDate(dateTo);
                // Example: a reply with days 2 and an empty excluded_dates array sets daysCount to
                // 2.0, shows No. of OB Day/s: 2.0 because a double is concatenated, and keeps the
                // notice hidden.
                daysCount = obj.has("days") ? obj.getDouble("days") : 0;
                JSONArray excludeDates = obj.getJSONArray("excluded_dates");
                etDateFrom.setText(DateTimeHandler.formatDateProper(from));
                etDateTo.setText(DateTimeHandler.formatDateProper(to));
                tvNoOfDays.setText("No. of OB Day/s: " + daysCount);
                tvNoOfDays.setVisibility(View.VISIBLE);
                tvExcludeHoliday.setVisibility(excludeDates.length() > 0 ? View.VISIBLE : View.GONE);
                tvExcludeHoliday.setText(context.getString(R.string.no_of_days_official_business));
            } else {
                JSONObject obj = new JSONObject(result);
                JSONArray excludeDates = obj.getJSONArray("excluded_dates");
                tvExcludeHoliday.setVisibility(excludeDates.length() > 0 ? View.VISIBLE : View.GONE);
                tvExcludeHoliday.setText(context.getString(R.string.no_of_days_official_business));

            }
        } catch (Exception ex) {
            Debugger.logD("updateDateRequest " + ex.getMessage());
        }
    }

    /**
     * The hour count comes from the chosen times, not from the reply: 8:00 AM to 5:30 PM is 9.5
     * hours, which truncates to 9. Only the excluded-dates notice reads the reply, and nothing
     * happens outside hours mode.
     */
    private void updateHourRequest(String result) {
        try {
            if (day.equals("hours")) {
                long diff = dateTimeTo.getTime() - dateTimeFrom.getTime();
                long diffHours = TimeUnit.MILLISECONDS.toHours(diff);
                tvNoOfDays.setText("No. of OB Hr/s: " + diffHours);
                tvNoOfDays.setVisibility(View.VISIBLE);

                JSONObject obj = new JSONObject(result);
                JSONArray excludeDates = obj.getJSONArray("excluded_dates");
                tvExcludeHoliday.setVisibility(excludeDates.length() > 0 ? View.VISIBLE : View.GONE);
                tvExcludeHoliday.setText(context.getString(R.string.no_of_days_leave));
            }
        } catch (Exception ex) {
            Debugger.logD("updateDateRequest " + ex.getMessage());
        }
    }

    /**
     * Builds the final payload in storage formats rather than display formats and starts the
     * upload. It runs from the Yes button and after a logs check that found none, and it hands the
     * JSON over through leaveParams because execute is called with no arguments.
     */
    private void uploadOfficialBusinessRequest() {
        try {
            JSONObject param = new JSONObject();
            if (day.equals("whole")) {
                param.put("date_from", DateToString.dbFormat(dateFrom));
                param.put("date_to", DateToString.dbFormat(dateTo));
            } else {
                param.put("half_day_date", DateToString.dbFormat(halfDayDate));
                param.put("date_from", DateToString.dbFormat(halfDayDate));
                param.put("date_to", DateToString.dbFormat(halfDayDate));
                param.put("time_from", DateToString.timeApiFormat(dateTimeFrom));
                param.put("time_to", DateToString.timeApiFormat(dateTimeTo));
            }
            // ob_type repeats day, reason is the current text, status starts as pending and
            // requested_date is the moment of this call.
            param.put("employee", selectedEmp.getId());
            param.put("ob_type", day);
            param.put("reason", etReason.getText());
            param.put("requested_date", DateToString.dateTimeFormat(new Date()));
            param.put("status", "pending");

            // Utility.mobileDetails receives the payload before from_mobile is added.
            Utility.mobileDetails(context, param);

            param.put("from_mobile", true);

            leaveParams = param.toString();
            Debugger.logD("official business " + param.toString());
            action = "upload official business";
            new ApiSyncer().execute();
        } catch (Exception ex) {
            Debugger.logD(ex.getMessage());
        }
    }

    /**
     * Runs the one server call chosen by action off the UI thread, behind a progress spinner. The
     * listener's callbacks fill message with an error or returnMessage with the reply, and an
     * empty message on return means success.
     */
    private class ApiSyncer extends AsyncTask<String, Integer, String> {
        private String message = "", returnMessage = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toasters.ShowProgressSpinner(context, "", context.getString(R.string.pls_wait), false);
        }

        @Override
        protected String doInBackground(String... params) {
            // doInBackground returns message as it stands once the syncer call has returned, so
            // only callbacks that have run by then count.
            try {
                TransactionSyncer syncer = new TransactionSyncer(context);
                syncer.setOnRequestListener(new HttpRequestListener() {
                    @Override
                    public void onStart(String requestFrom) {

                    }

                    @Override
                    public void showSpinner(boolean isShow, String requestFrom) {

                    }

                    @Override
                    public void onUpdate(int statusCode, int type, String requestFrom) {

                    }

                    // Success clears any earlier error text and keeps the reply body for
                    // onPostExecute.
                    @Override
                    public void onSuccess(String requestFrom, String value) {
                        message = "";
                        returnMessage = value;
                    }

                    @Override
                    public void onFinish(String requestFrom) {

                    }

                    @Override
                    public void onFailure(int statusCode, String value, String requestFrom) {
                        message = value;
                    }
                });

                // A check logs request covers either the whole range or just the single hours
                // date.
                switch (action) {
                    case "check logs":
                        if (day.equals("whole")) {
                            syncer.requestDailyLogs(DateTimeHandler.convertDatetoStringDate(dateFrom), DateTimeHandler.convertDatetoStringDate(dateTo), selectedEmp.getId());
                        } else {
                            syncer.requestDailyLogs(DateTimeHandler.convertDatetoStringDate(halfDayDate), DateTimeHandler.convertDatetoStringDate(halfDayDate), selectedEmp.getId());
                        }
                        break;
                    case "check schedule holidays":
                        syncer.getScheduleAndHolidays(params());
                        break;
                    // Same request as check schedule holidays, but it also marks the download as
                    // done, so later mode switches use that action.
                    case "download official business balance":
                        syncer.getScheduleAndHolidays(params());
                        // Set even when the request failed, because it runs regardless of which
                        // callback fired.
                        leaveBalDownload = true;
                        break;
                    case "upload official business":
                        syncer.uploadOfficialBusiness(leaveParams);
                        break;
                }
            } catch (Exception ex) {
                // Exceptions are appended to message, so they also reach the failure dialog.
                message += " Exception " + ex.getMessage();
            }
            return message;
        }

        /**
         * Hides the spinner, then on success applies returnMessage according to action; on failure
         * it shows the message.
         */
        @Override
        protected void onPostExecute(String message) {
            try {
                Toasters.HideLoadingSpinner();
                Debugger.logD("success " + message);
                if (message.equals("")) {
                    switch (action) {
                        case "check logs":
                            // Only the exact reply true means logs exist; any other reply goes
                            // straight to the upload.
                            if (returnMessage.equals("true")) {
                                confirmationLogs(true);
                            } else {
                                uploadOfficialBusinessRequest();
                            }
                            break;
                        case "check schedule holidays":
                            // Both labels are hidden first, so a reply that fails to parse leaves
                            // neither one showing stale data.
                            tvExcludeHoliday.setVisibility(View.GONE);
                            tvNoOfDays.setVisibility(View.GONE);
                            updateDateRequest(returnMessage);
                            break;
                        case "check hours":
                            tvNoOfDays.setVisibility(View.GONE);
                            updateHourRequest(returnMessage);
                            break;
                        case "download official business balance":
                            tvExcludeHoliday.setVisibility(View.GONE);
                            tvNoOfDays.setVisibility(View.GONE);
                            updateDateRequest(returnMessage);
                            break;
                        case "upload official business":
                            // RESULT_OK tells the calling screen that a request was filed, and the
                            // form closes.
                            setResult(Activity.RESULT_OK);
                            finish();
                            break;
                    }
                } else {
                    // Server messages about this request are shown inline with quotes stripped,
                    // and clear the day count so a whole-day save can't send the refused dates.
                    // Any other failure goes to a dialog.
                    if (message.contains("This official business")) {
                        daysCount = 0;
                        tvExcludeHoliday.setVisibility(View.VISIBLE);
                        tvExcludeHoliday.setText(message.replace("\"", ""));
                    } else {
                        Utility.setMessageDialog("Failed", message, "", getSupportFragmentManager());
                    }
                }
            } catch (Exception ex) {
                Debugger.logD("onPostExecute " + ex.getMessage());
            }
        }
    }

    /**
     * Routes the attachment source named by the Bundle's FILE_TYPE value to the matching picker;
     * an unknown value does nothing.
     */
    public void onFilterDone(Bundle selected) {
        switch (selected.getString("FILE_TYPE")) {
            case "CAMERA":
                openCamera();
                break;
            case "GALLERY":
                openGallery();
                break;
            case "STORAGE":
                openStorage();
                break;
        }
    }

    /**
     * Android 4.4 uses the system camera intent; every other version opens CameraActivity, which
     * returns a list of file paths.
     */
    private void openCamera() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) { //set condition for Android 4.4
            try {
                takePhoto();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            startActivityForResult(new Intent(context, CameraActivity.class), OPEN_CAMERA_ACTIVITY);
        }
    }

    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, CODE_GALLERY_REQUEST);
    }

    /**
     * Storage accepts any MIME type but shares the gallery request code, so its result also goes
     * through the MediaStore DATA path lookup.
     */
    public void openStorage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(intent, CODE_GALLERY_REQUEST);
    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFiles);
        startActivityForResult(intent, CAMERA);
    }


    /**
     * Turns each returned file into a path, rejects it with a warning when Utility.maxSizeFile
     * reports it too large, and otherwise adds it as an attachment. Results without RESULT_OK or
     * without data are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CODE_GALLERY_REQUEST && resultCode == RESULT_OK && null != data) {
            try {

                Uri selectedImage = data.getData();

                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // Reads the file system path from the DATA column of the picked row; the finally
                // block closes the cursor even when reading fails.
                Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                String filePath;
                try {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    filePath = cursor.getString(columnIndex);
                } finally {
                    cursor.close();
                }

                if (Utility.maxSizeFile(filePath)) {
                    Utility.setMessageDialog("Warning", "Attachment limit reached \n You can't attach file over 1 MB", "", getSupportFragmentManager());
                } else {
                    addAttachment(filePath);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Only the gallery and storage branch tells the user about a failure; camera
                // failures are only printed.
                Utility.setMessageDialog("Failed", "Unable to attach the selected file", "", getSupportFragmentManager());
            }
        } else if (requestCode == CAMERA && resultCode == RESULT_OK && null != data) {
            try {
                cameraFiles = data.getData();
                takenPhotoPath = Utility.getCameraPathFromURI(context, cameraFiles);
                if (Utility.maxSizeFile(takenPhotoPath)) {
                    Utility.setMessageDialog("Warning", "Attachment limit reached \n You can't attach file over 1 MB", "", getSupportFragmentManager());
                } else {

                    addAttachment(takenPhotoPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == OPEN_CAMERA_ACTIVITY && resultCode == RESULT_OK && null != data) {
            try {
                // Each returned path is checked on its own, so oversized files are skipped with
                // one warning each while the rest are still added.
                cameraPath = data.getStringArrayListExtra("result");
                for (String path : cameraPath) {
                    if (Utility.maxSizeFile(path)) {
                        Utility.setMessageDialog("Warning", "Attachment limit reached \n You can't attach file over 1 MB", "", getSupportFragmentManager());
                    } else {
                        addAttachment(path);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends the file's path, name and MIME type, then rebuilds the layout manager and adapter
     * over the whole list and registers this activity for their taps, so the list is redrawn from
     * scratch.
     */
    private void addAttachment(String filePath) {
        Attachment attachment = new Attachment();
        attachment.setFilePath(filePath);
        attachment.setFileName(Utility.getName(filePath));
        attachment.setFileType(Utility.getMimeType(filePath));
        attachmentArrayList.add(attachment);
        rvAttachment.setLayoutManager(new LinearLayoutManager(context));

        attachmentAdapter = new AttachmentAdapter(context, attachmentArrayList);
        attachmentAdapter.setClickListener(this);
        attachmentAdapter.setOptionListener(this);
        rvAttachment.setAdapter(attachmentAdapter);
    }

    @Override
    public void onSelectClick(View v, Attachment attachment) {
        Utility.viewImage(attachment, context);
    }

    @Override
    public void onOptionClick(View v, Attachment attachment, int position) {
        PopupMenu popup = new PopupMenu(context, v);
        int VIEW = 1;
        int DELETE = 2;

        popup.getMenu().add(Menu.NONE, VIEW, 1, "View");
        popup.getMenu().add(Menu.NONE, DELETE, 2, "Delete");

        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                int id = item.getItemId();
                if (id == VIEW) {
                    Utility.viewImage(attachment, context);
                }
                if (id == DELETE) {
                    deleteSelected(attachment);
                }
                return true;
            }
        });
    }

    /**
     * Removes the first entry whose file name matches and notifies the adapter at that index, so
     * two attachments that share a name can't be told apart here.
     */
    private void deleteSelected(Attachment currentMT) {
        int index = 0;
        for (int i = 0; i < attachmentArrayList.size(); i++) {
            if (currentMT.getFileName().equals(attachmentArrayList.get(i).getFileName())) {
                index = i;
                break;
            }
        }
        attachmentArrayList.remove(index);
        attachmentAdapter.notifyItemRemoved(index);
    }

}
