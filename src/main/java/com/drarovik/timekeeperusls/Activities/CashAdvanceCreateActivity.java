/*
 * Form for creating or editing one employee's cash-advance deduction. onCreate reads the EMPLOYEE,
 * IS_EDIT and DEDUCTION extras, then initializeUI builds the views, spinners and date pickers,
 * loadEditForm fills them in edit mode, and initializeAmount adds the amount watchers. A change to
 * the schedule, either amount, or the start date recomputes dateEnd: reSelectSchedule calls
 * computeEndDate, which runs the weekly, quincena or monthly calculation. This happens only after
 * toEdit is set by a touch or a focus change. Confirm runs validate and a confirmation dialog,
 * then saveToDisk writes an EmployeeDeduction through DbAdapter and records an audit entry.
 */
package com.drarovik.timekeeperusls.Activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.Models.DeductionType;
import com.drarovik.timekeeperusls.Models.Employee;
import com.drarovik.timekeeperusls.Models.EmployeeDeduction;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Converter;
import com.drarovik.timekeeperusls.Utils.DateTimeHandler;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.PopUpProvider;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class CashAdvanceCreateActivity extends BaseActivity {

    private Button btnConfirm;
    private Context context;
    /**
     * End of the deduction period, set by a date picker or recomputed from the schedule, amounts
     * and dateStart.
     */
    private Date dateEnd;
    private Employee employee;
    private EditText etAmount;
    private EditText etEndDate;
    private EditText etReason;
    private EditText etStartDate;
    private EditText etAmountPerDeduct;
    /**
     * Shared by both date pickers; dateToUpdate tells updateDate which field the picked date
     * belongs to.
     */
    private DatePickerDialog.OnDateSetListener onDateSetListener;
    private Date dateStart;
    private Spinner spDeductionType, spSchedule;
    private ArrayAdapter<String> deductionTypeAdapter, scheduleAdapter;
    private TextView tvName;
    /**
     * Stays false until the user touches the schedule spinner or focuses an amount field. This
     * keeps the spinner selection and text set in loadEditForm from overwriting the stored end
     * date.
     */
    private boolean toEdit = false;

    private ArrayList<DeductionType> deductionTypeArrayList;
    /**
     * Stays 0 until a deduction type is loaded or picked; the spinner listener looks it up by
     * name.
     */
    private int deductionTypeId = 0;
    /**
     * Scratch calendar shared by the date pickers; the click handlers seed it from the current
     * date before each dialog opens.
     */
    private Calendar calendar;
    /**
     * An empty string means no real type is chosen; validate rejects that.
     */
    private String selectedDeductionType = "";
    /**
     * Holds the stored term ("weekly", "quincena" or "monthly"), not the spinner label such as
     * "Quincenal".
     */
    private String selectedSchedule = "";

    private boolean isEdit;
    private EmployeeDeduction deduction;
    /**
     * Replaced with the current date by every successful validate, so in edit mode the loaded
     * value is not what gets saved.
     */
    private String dateRequested = "";
    /**
     * Either "DATE-FROM" or "DATE-TO", set by the click handler just before its picker opens.
     */
    private String dateToUpdate;

    public CashAdvanceCreateActivity() {
        this.calendar = Calendar.getInstance();
        this.deductionTypeArrayList = new ArrayList();
    }

    /**
     * The order is needed: loadEditForm writes into views and adapters that initializeUI creates.
     * initializeAmount comes last so that the loaded amounts are not passed through the formatting
     * watchers.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cash_advance_create_activity);
        this.context = this;
        this.employee = (Employee) getIntent().getParcelableExtra("EMPLOYEE");
        this.isEdit = getIntent().getBooleanExtra("IS_EDIT", false);
        // Can be null when creating. initializeUI tests isEdit first, so it is not dereferenced in
        // that case.
        this.deduction = getIntent().getParcelableExtra("DEDUCTION");
        initializeUI();
        if (this.isEdit) {
            loadEditForm();
        }
        initializeAmount();
        setTitle("Cash Advance Form");
    }

    /**
     * The toolbar up arrow acts like the back button.
     */
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void initializeUI() {
        this.tvName = (TextView) findViewById(R.id.tvName);
        this.etAmount = (EditText) findViewById(R.id.etAmount);
        this.etReason = (EditText) findViewById(R.id.etReason);
        this.etEndDate = (EditText) findViewById(R.id.etEndDate);
        this.spSchedule = (Spinner) findViewById(R.id.spSchedule);
        this.btnConfirm = (Button) findViewById(R.id.btnConfirm);
        this.etStartDate = (EditText) findViewById(R.id.etStartDate);
        this.spDeductionType = (Spinner) findViewById(R.id.spDeductionType);
        this.etAmountPerDeduct = (EditText) findViewById(R.id.etAmountPerDeduct);
        this.tvName.setText(this.employee.getFullName());
        // Confirm is hidden only when editing a deduction that is already synced; new records and
        // unsynced edits can be saved.
        if (!this.isEdit || !this.deduction.isSynced()) {
            this.btnConfirm.setVisibility(View.VISIBLE);
        } else {
            this.btnConfirm.setVisibility(View.GONE);
        }
        // Stores the picked day in the shared calendar and lets updateDate route it. Both fields
        // are re-enabled because the one that was tapped was disabled while its dialog was open.
        this.onDateSetListener = (view, year, monthOfYear, dayOfMonth) -> {
            this.calendar.set(year, monthOfYear, dayOfMonth);
            updateDate();
            this.etStartDate.setEnabled(true);
            this.etEndDate.setEnabled(true);
        };
        this.etStartDate.setOnClickListener(v -> {
            // Disabling the field while the picker is open stops repeated taps from opening
            // several dialogs; cancelling re-enables it.
            this.etStartDate.setEnabled(false);
            this.dateToUpdate = "DATE-FROM";
            // dateStart is always set by the end of initializeUI, before any tap can arrive, so
            // the picker opens on the current start date.
            this.calendar.setTime(this.dateStart);
            DatePickerDialog datePickerDialog = new DatePickerDialog(this.context, this.onDateSetListener,
                    this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH), this.calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
            datePickerDialog.setOnCancelListener(dialog -> this.etStartDate.setEnabled(true));
        });
        this.etEndDate.setOnClickListener(v -> {
            this.etEndDate.setEnabled(false);
            this.dateToUpdate = "DATE-TO";
            this.calendar.setTime(this.dateEnd);
            DatePickerDialog datePickerDialog = new DatePickerDialog(this.context, this.onDateSetListener,
                    this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH), this.calendar.get(Calendar.DAY_OF_MONTH));
            // The end picker cannot go earlier than the start date.
            datePickerDialog.getDatePicker().setMinDate(this.dateStart.getTime());
            datePickerDialog.show();
            datePickerDialog.setOnCancelListener(dialog -> this.etEndDate.setEnabled(true));
        });
        this.btnConfirm.setOnClickListener(v -> {
            if (validate()) {
                confirmSave();
            }
        });
        // Spinners are built before the defaults so loadEditForm can select positions in them.
        initSchedule();
        initDeductionType();
        // Both dates default to today; in edit mode loadEditForm overwrites them with the stored
        // dates.
        Calendar c = Calendar.getInstance();
        this.dateStart = c.getTime();
        this.etStartDate.setText(DateToString.displayFormat(this.dateStart));
        this.dateEnd = Calendar.getInstance().getTime();
        this.etEndDate.setText(DateToString.displayFormat(this.dateEnd));
    }

    /**
     * Copies the stored deduction into the form. Any exception is logged and the form keeps
     * whatever was filled before the failure.
     */
    private void loadEditForm() {
        try {
            this.tvName.setText(this.employee.getFullName());
            this.etReason.setText(this.deduction.getRemarks());
            this.dateRequested = this.deduction.getDateRequested();
            this.deductionTypeId = this.deduction.getDeductionTypeId();
            this.etAmount.setText(Converter.ConvertCurrencyDisplay(this.deduction.getAmount()));
            this.etAmountPerDeduct.setText(Converter.ConvertCurrencyDisplay(this.deduction.getAmountPerDeduct()));
            Calendar c = Calendar.getInstance();
            // The stored date strings are parsed into Dates and shown in display format; the same
            // calendar is reused for both.
            c.setTime(DateTimeHandler.convertStringtoDate3(this.deduction.getDateStart()));
            this.dateStart = c.getTime();
            this.etStartDate.setText(DateToString.displayFormat(this.dateStart));
            c.setTime(DateTimeHandler.convertStringtoDate3(this.deduction.getDateEnd()));
            this.dateEnd = c.getTime();
            this.etEndDate.setText(DateToString.displayFormat(this.dateEnd));
            String term = this.deduction.getTerm();
            char scheduleIndex = 65535;

            // This is the string switch written through String.hashCode; the equals checks settle
            // collisions, and scheduleIndex stays 65535 when the stored term matches none, so no
            // schedule is selected.
            switch (term.hashCode()) {
                case -1056481442:
                    if (term.equals("quincena")) {
                        scheduleIndex = 1;
                        break;
                    }
                    break;
                case -791707519:
                    if (term.equals("weekly")) {
                        scheduleIndex = 0;
                        break;
                    }
                    break;
                case 1236635661:
                    if (term.equals("monthly")) {
                        scheduleIndex = 2;
                        break;
                    }
                    break;
            }
            // Spinner positions are one higher than scheduleIndex because position 0 is the
            // "Select..." placeholder. For example, "quincena" gives index 1, which selects
            // position 2, "Quincenal".
            switch (scheduleIndex) {
                case 0:
                    this.selectedSchedule = "weekly";
                    this.spSchedule.setSelection(1);
                    break;
                case 1:
                    this.selectedSchedule = "quincena";
                    this.spSchedule.setSelection(2);
                    break;
                case 2:
                    this.selectedSchedule = "monthly";
                    this.spSchedule.setSelection(3);
                    break;
            }

            // Matches on id, then selects by name through the adapter. The spinner listener then
            // sets selectedDeductionType and looks up deductionTypeId again by name.
            for (int i = 0; i < this.deductionTypeArrayList.size(); i++) {
                if (this.deductionTypeArrayList.get(i).getId() == this.deduction.getDeductionTypeId()) {
                    this.spDeductionType.setSelection(this.deductionTypeAdapter.getPosition(this.deductionTypeArrayList.get(i).getName()));
                    break;
                }
            }
            // Synced records lock amount, reason, start date and amount per deduction; black text
            // keeps the disabled fields readable.
            if (this.deduction.isSynced()) {
                this.etAmount.setEnabled(false);
                this.etReason.setEnabled(false);
                this.etStartDate.setEnabled(false);
                this.etAmountPerDeduct.setEnabled(false);
                this.etReason.setTextColor(ContextCompat.getColor(this.context, R.color.black));
                this.etAmount.setTextColor(ContextCompat.getColor(this.context, R.color.black));
                this.etStartDate.setTextColor(ContextCompat.getColor(this.context, R.color.black));
                this.etAmountPerDeduct.setTextColor(ContextCompat.getColor(this.context, R.color.black));
            } else {
                this.etAmount.setEnabled(true);
                this.etReason.setEnabled(true);
                this.etStartDate.setEnabled(true);
                this.etAmountPerDeduct.setEnabled(true);
            }
        } catch (Exception e) {
            Debugger.logD("loadEditForm " + e.getMessage());
        }
    }

    /**
     * Checks run in order and stop at the first failure, which shows a message dialog and returns
     * false.
     */
    private boolean validate() {
        if (this.selectedDeductionType.equals("")) {
            Utility.setMessageDialog("Failed", "Please enter deduction type", "", getSupportFragmentManager());
            return false;
        } else if (this.selectedSchedule.equals("")) {
            Utility.setMessageDialog("Failed", "Please enter schedule", "", getSupportFragmentManager());
            return false;
        } else if (this.etAmount.getText().toString().equals("")) {
            Utility.setMessageDialog("Failed", "Please enter amount", "", getSupportFragmentManager());
            return false;
        } else if (this.etAmountPerDeduct.getText().toString().equals("")) {
            Utility.setMessageDialog("Failed", "Please enter amount per deduction", "", getSupportFragmentManager());
            return false;
        } else if (this.etStartDate.getText().toString().equals("")) {
            Utility.setMessageDialog("Failed", "Please enter start date", "", getSupportFragmentManager());
            return false;
        } else if (this.etEndDate.getText().toString().equals("")) {
            Utility.setMessageDialog("Failed", "Please enter end date", "", getSupportFragmentManager());
            return false;
        } else if (this.etReason.getText().toString().equals("")) {
            Utility.setMessageDialog("Failed", "Please enter reason", "", getSupportFragmentManager());
            return false;
        }
        // Commas are stripped because the watchers insert grouping separators; for example,
        // "1,500" parses as 1500.
        double amount = Double.parseDouble(this.etAmount.getText().toString().replace(",", ""));
        if (Double.parseDouble(this.etAmountPerDeduct.getText().toString().replace(",", "")) <= 0.0d) {
            Utility.setMessageDialog("Failed", "Input valid amount per deduction.", "", getSupportFragmentManager());
            return false;
        } else if (amount <= 0.0d) {
            Utility.setMessageDialog("Failed", "Input valid amount.", "", getSupportFragmentManager());
            return false;
        } else {
            // Stamps the request date with the current moment on every successful pass, including
            // edits.
            this.dateRequested = DateToString.dbQuery(new Date());
            return true;
        }
    }

    /**
     * A new start date recomputes the end date from the current schedule. A new end date is only
     * stored and shown, with no recalculation.
     */
    private void updateDate() {
        if (this.dateToUpdate.equals("DATE-TO")) {
            this.dateEnd = this.calendar.getTime();
            this.etEndDate.setText(DateToString.displayFormat(this.dateEnd));
        } else if (this.dateToUpdate.equals("DATE-FROM")) {
            this.dateStart = this.calendar.getTime();
            this.etStartDate.setText(DateToString.displayFormat(this.dateStart));
            reSelectSchedule();
        }
    }

    /**
     * Loads every deduction type (no filter) and shows their names, with a placeholder first so
     * list indices match spinner positions.
     */
    private void initDeductionType() {
        ArrayList<String> namesList = new ArrayList();
        this.deductionTypeArrayList = DeductionType.read(this.context, null);
        DeductionType defaultDeductionType = new DeductionType();
        defaultDeductionType.setName("Select...");
        // The placeholder sits at index 0. isEnabled makes it unselectable in the dropdown, and
        // getDropDownView shows it in grey.
        this.deductionTypeArrayList.add(0, defaultDeductionType);
        Iterator<DeductionType> it = this.deductionTypeArrayList.iterator();
        while (it.hasNext()) {
            namesList.add(it.next().getName());
        }
        this.deductionTypeAdapter = new ArrayAdapter<String>(this.context, android.R.layout.simple_spinner_item, namesList) {
            public boolean isEnabled(int position) {
                return position != 0;
            }

            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;
                if (position == 0) {
                    mTextView.setTextColor(Color.GRAY);
                } else {
                    mTextView.setTextColor(Color.BLACK);
                }
                return mView;
            }
        };
        this.spDeductionType.setAdapter(this.deductionTypeAdapter);
        this.spDeductionType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                CashAdvanceCreateActivity.this.selectedDeductionType = adapterView.getItemAtPosition(position).toString();
                // The placeholder label resets the selection to empty, so validate reports a
                // missing type.
                if (CashAdvanceCreateActivity.this.selectedDeductionType.contains("Select")) {
                    CashAdvanceCreateActivity.this.selectedDeductionType = "";
                } else {
                    // Single quotes are doubled so the name stays a literal in the SQL filter
                    String escapedName = CashAdvanceCreateActivity.this.selectedDeductionType.replace("'", "''");
                    // The type id comes from the first row whose name equals the selected name.
                    CashAdvanceCreateActivity.this.deductionTypeId = DeductionType.read(CashAdvanceCreateActivity.this.context, " WHERE name = '" + escapedName + "' ").get(0).getId();
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Spinner labels differ from stored terms; computeEndDate and loadEditForm translate between
     * them.
     */
    private void initSchedule() {
        ArrayList<String> schedule = new ArrayList();
        schedule.add("Select...");
        schedule.add("Weekly");
        schedule.add("Quincenal");
        schedule.add("Monthly");
        this.scheduleAdapter = new ArrayAdapter<String>(this.context, android.R.layout.simple_spinner_item, schedule) {
            public boolean isEnabled(int position) {
                return position != 0;
            }

            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;
                if (position == 0) {
                    mTextView.setTextColor(Color.GRAY);
                } else {
                    mTextView.setTextColor(Color.BLACK);
                }
                return mView;
            }
        };
        this.spSchedule.setAdapter(this.scheduleAdapter);
        this.spSchedule.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Programmatic selections, such as the one in loadEditForm, arrive before any
                // touch and are ignored.
                if (CashAdvanceCreateActivity.this.toEdit) {
                    CashAdvanceCreateActivity.this.computeEndDate(adapterView.getItemAtPosition(position).toString());
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Returning false leaves the touch to the spinner, so the dropdown still opens while
        // toEdit is switched on.
        this.spSchedule.setOnTouchListener((view, event) -> {
            this.toEdit = true;
            return false;
        });
    }

    /**
     * Maps a spinner label to its stored term and runs the matching end-date calculation. Any
     * other label, including null, changes nothing.
     */
    private void computeEndDate(String selectedSchedule) {
        if (selectedSchedule != null) {
            switch (selectedSchedule) {
                case "Weekly":
                    this.selectedSchedule = "weekly";
                    getWeeklyTerm();
                    break;
                case "Monthly":
                    this.selectedSchedule = "monthly";
                    getMonthly();
                    break;
                case "Quincenal":
                    this.selectedSchedule = "quincena";
                    getQuincenal();
                    break;
            }
        }
    }

    /**
     * Reverse of computeEndDate's mapping: turns the stored term back into its label so the end
     * date can be recomputed. An empty selectedSchedule matches nothing, so no calculation runs
     * before a schedule is chosen.
     */
    private void reSelectSchedule() {
        char scheduleIndex = 65535;
        switch (this.selectedSchedule.hashCode()) {
            case -1056481442:
                if (this.selectedSchedule.equals("quincena")) {
                    scheduleIndex = 1;
                    break;
                }
                break;
            case -791707519:
                if (this.selectedSchedule.equals("weekly")) {
                    scheduleIndex = 0;
                    break;
                }
                break;
            case 1236635661:
                if (this.selectedSchedule.equals("monthly")) {
                    scheduleIndex = 2;
                    break;
                }
                break;
        }
        if (scheduleIndex == 0) {
            computeEndDate("Weekly");
        } else if (scheduleIndex == 1) {
            computeEndDate("Quincenal");
        } else if (scheduleIndex == 2) {
            computeEndDate("Monthly");
        }
    }

    /**
     * The first deduction falls on the start date, so n payments span n-1 weeks: days = (amount /
     * per deduction - 1) * 7, truncated to two decimals. For 1000 at 300, that is (3.333 - 1) * 7
     * = "16.33", so 16 days are added. For 1000 at 250 it is exactly 21.
     */
    private void getWeeklyTerm() {
        try {
            double amt;
            if (this.etAmount.getText().toString().matches("")) {
                amt = 0.0d;
            } else {
                amt = Double.parseDouble(this.etAmount.getText().toString().replace(",", ""));
            }
            double amtPerWeek;
            if (this.etAmountPerDeduct.getText().toString().matches("")) {
                amtPerWeek = 0.0d;
            } else {
                amtPerWeek = Double.parseDouble(this.etAmountPerDeduct.getText().toString().replace(",", ""));
            }
            // Nothing changes unless both amounts are positive; empty fields count as zero.
            if (amt > 0.0d && amtPerWeek > 0.0d) {
                DecimalFormat f = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));
                f.setRoundingMode(RoundingMode.DOWN);
                String days = f.format(Math.max(amt / amtPerWeek - 1.0d, 0.0d) * 7.0d);
                int roundDays = Math.round(Float.parseFloat(days));
                Calendar c = Calendar.getInstance();
                c.setTime(this.dateStart);
                this.dateStart = c.getTime();
                // The digits after the dot are read as an integer, so "16.5" and "16.05" both give
                // 5.
                if (days.contains(".")) {
                    int pos = days.indexOf(".");
                    String daysValue = days.substring(pos).replace(".", "");
                    int firstValue = Integer.parseInt(daysValue);
                    int secondValue = Integer.parseInt(days.substring(0, pos));
                    // When the whole part is below 5, only the whole days are added. For 1000 at
                    // 600, "4.66" adds 4, not the rounded 5.
                    if (secondValue < 5) {
                        // A lenient Calendar rolls a day past the month's end into the next month;
                        // for example, Jan 25 plus 16 becomes Feb 10.
                        c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + secondValue);
                    } else if (firstValue > 5) {
                        c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + roundDays);
                    } else {
                        c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + secondValue);
                    }
                } else {
                    c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + roundDays);
                }
                this.dateEnd = c.getTime();
                this.etEndDate.setText(DateToString.displayFormat(this.dateEnd));
            }
        } catch (Exception e) {
            Debugger.logD("getWeeklyTerm " + e.getMessage());
        }
    }

    /**
     * Places deductions twice a month from the start date, one deduction per loop pass, until the
     * amount is used up; the last placed date becomes dateEnd. For example, starting Jan 5 with
     * 1500 at 500 places Jan 5, Jan 20 and Feb 5.
     */
    private void getQuincenal() {
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(this.dateStart);
            int startDay = c.get(Calendar.DAY_OF_MONTH);
            int endOfTheMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            // True when the start falls on the 15th or on the month's last day; used later to pull
            // month overflow back to a month end.
            boolean isMonthStart = startDay == 15 || startDay == endOfTheMonth;
            this.dateEnd = c.getTime();
            double amt;
            if (this.etAmount.getText().toString().matches("")) {
                amt = 0.0d;
            } else {
                amt = Double.parseDouble(this.etAmount.getText().toString().replace(",", ""));
            }
            double amtPerQuincena;
            if (this.etAmountPerDeduct.getText().toString().matches("")) {
                amtPerQuincena = 0.0d;
            } else {
                amtPerQuincena = Double.parseDouble(this.etAmountPerDeduct.getText().toString().replace(",", ""));
            }
            // A zero amount per deduction leaves the end date at the start date, since amt would
            // never drop and the loop could not end.
            if (amtPerQuincena == 0.0d) {
                return;
            }

            // c2 is reused only to read the length of the month the current end date falls in.
            Calendar c2 = Calendar.getInstance();
            int length = 0;
            int monthCount = 1;
            while (amt > 0.0d) {
                c = Calendar.getInstance();
                c.setTime(this.dateEnd);
                this.dateEnd = c.getTime();
                int endDay = c.get(Calendar.DAY_OF_MONTH);

                // Pass 0 keeps the start date. Odd passes add a half-month to the previous date,
                // and even passes move to the start date plus monthCount months.
                if (length != 0) {
                    Calendar c3 = Calendar.getInstance();
                    c3.setTime(this.dateStart);
                    if (length % 2 != 0) {
                        int deductDay = 15;
                        c2.setTime(this.dateEnd);
                        int endActualMaximum = c2.getActualMaximum(Calendar.DAY_OF_MONTH);
                        // Starting before the 15th, or sitting on a month's last day, gives a
                        // fixed 15-day step. Otherwise the step follows the month length: 16 in a
                        // 31-day month, 13 in a 28-day February.
                        if (c3.get(Calendar.DAY_OF_MONTH) < 15 || endDay == endActualMaximum) {
                            deductDay = 15;
                        } else {
                            deductDay = 15 + (endActualMaximum - 30);
                        }
                        c.set(Calendar.DAY_OF_MONTH, endDay + deductDay);
                        this.dateEnd = c.getTime();
                    } else {
                        // Months are always counted from the start date, not from the previous
                        // end, so the day of month does not drift.
                        c3.set(Calendar.MONTH, c3.get(Calendar.MONTH) + monthCount);
                        this.dateEnd = c3.getTime();
                        Calendar checkTempDate = Calendar.getInstance();
                        checkTempDate.setTime(this.dateEnd);
                        monthCount++;
                        // A lenient month shift can overflow; for example, Jan 31 plus one month
                        // becomes Mar 3 in a non-leap year. For 15th or month-end starts, a day of
                        // 3 or less is pulled back to the last day of the previous month (Feb 28).
                        if (isMonthStart && checkTempDate.get(Calendar.DAY_OF_MONTH) <= 3) {
                            checkTempDate.set(Calendar.MONTH, checkTempDate.get(Calendar.MONTH) - 1);
                            checkTempDate.set(Calendar.DAY_OF_MONTH, checkTempDate.getActualMaximum(Calendar.DAY_OF_MONTH));
                            this.dateEnd = checkTempDate.getTime();
                        }
                    }
                }
                // The difference is rounded to six decimals and parsed back so floating-point
                // remainders do not add an extra pass. A partial last payment still counts as a
                // pass.
                amt = Double.parseDouble(new DecimalFormat("00.######", DecimalFormatSymbols.getInstance(Locale.US)).format(amt - amtPerQuincena));
                length++;
            }
            this.etEndDate.setText(DateToString.displayFormat(this.dateEnd));
        } catch (Exception e) {
            Exception e2 = e;
            Debugger.logD("getQuincenal " + e2.getMessage());
        }
    }

    /**
     * Keeps the start month as the first payment month and sets the end date growTerm - 1 months
     * later. Nothing changes unless both amounts are positive.
     */
    private void getMonthly() {
        try {
            double amt;
            if (this.etAmount.getText().toString().matches("")) {
                amt = 0.0d;
            } else {
                amt = Double.parseDouble(this.etAmount.getText().toString().replace(",", ""));
            }
            double amtPerMonth;
            if (this.etAmountPerDeduct.getText().toString().matches("")) {
                amtPerMonth = 0.0d;
            } else {
                amtPerMonth = Double.parseDouble(this.etAmountPerDeduct.getText().toString().replace(",", ""));
            }
            if (amt > 0.0d && amtPerMonth > 0.0d) {
                Calendar c = Calendar.getInstance();
                c.setTime(this.dateStart);
                this.dateStart = c.getTime();
                // growTerm is the integer part of the quotient, at least 1; a partial last payment
                // adds no month. For 1000 at 300 the quotient is 3.33, so growTerm is 3.
                String termStr = String.valueOf(amt / amtPerMonth);
                int growTerm = Math.max(1, Integer.parseInt(termStr.substring(0, termStr.indexOf("."))));
                Date callMonth = null;
                // Late-month starts (after the 27th) end on the last day of the final month. Day 0
                // of a month rolls back to the previous month's last day, so a Jan 30 start with
                // growTerm 3 gives set(year, April, 0), which is Mar 31.
                if (c.get(Calendar.DAY_OF_MONTH) > 27) {
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    Calendar c_tmp = Calendar.getInstance();
                    c_tmp.set(year, month + growTerm, 0);
                    callMonth = c_tmp.getTime();
                } else {
                    // Other starts keep their day of month. For example, Jan 10 with growTerm 3
                    // ends on Mar 10; adding growTerm and then subtracting 1 gives the same result
                    // as adding growTerm - 1.
                    Calendar callDate = Calendar.getInstance();
                    callDate.setTime(c.getTime());
                    c.set(Calendar.MONTH, callDate.get(Calendar.MONTH) + growTerm);
                    c.set(Calendar.MONTH, c.get(Calendar.MONTH) - 1);
                    callMonth = c.getTime();
                }
                Calendar fixDate = Calendar.getInstance();
                fixDate.setTime(callMonth);
                this.etEndDate.setText(DateToString.displayFormat(fixDate.getTime()));
                this.dateEnd = fixDate.getTime();
            }
        } catch (Exception e) {
            Debugger.logD("getMonthly " + e.getMessage());
        }
    }

    /**
     * Both amount fields get the same pair of watchers: onTextChanged keeps at most two decimals,
     * and afterTextChanged regroups whole numbers with commas and recomputes the end date.
     */
    private void initializeAmount() {
        this.etAmount.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                // Recomputes the end date from the text as typed, only once the user has
                // interacted with the form.
                if (editable.length() > 0 && CashAdvanceCreateActivity.this.toEdit) {
                    CashAdvanceCreateActivity.this.reSelectSchedule();
                }
                // The watcher detaches itself while it rewrites the text, so its own setText does
                // not call it again; it is re-added at the end.
                CashAdvanceCreateActivity.this.etAmount.removeTextChangedListener(this);
                try {
                    Long longval;
                    String originalString = editable.toString();
                    if (originalString.contains(",")) {
                        originalString = originalString.replaceAll(",", "");
                    }
                    // Only whole numbers parse. Empty text or a decimal such as "12.5" raises
                    // NumberFormatException and is left as typed. A valid value, for example
                    // "1500", becomes "1,500", and the cursor moves to the end.
                    longval = Long.parseLong(originalString);
                    DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
                    formatter.applyPattern("#,###,###,###");
                    CashAdvanceCreateActivity.this.etAmount.setText(formatter.format(longval).toString());
                    CashAdvanceCreateActivity.this.etAmount.setSelection(CashAdvanceCreateActivity.this.etAmount.getText().length());
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
                CashAdvanceCreateActivity.this.etAmount.addTextChangedListener(this);
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    String text = s.toString();
                    // A third digit after the dot is removed; for example, "12.345" becomes
                    // "12.34".
                    if (text.contains(".") && text.substring(text.indexOf(".") + 1).length() > 2) {
                        CashAdvanceCreateActivity.this.etAmount.setText(text.substring(0, text.length() - 1));
                        CashAdvanceCreateActivity.this.etAmount.setSelection(CashAdvanceCreateActivity.this.etAmount.getText().length());
                    }
                } catch (Exception e) {
                    Utility.showError(CashAdvanceCreateActivity.this.getSupportFragmentManager(), "Error etAmount addTextChangedListener: " + e.toString());
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
        this.etAmountPerDeduct.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0 && CashAdvanceCreateActivity.this.toEdit) {
                    CashAdvanceCreateActivity.this.reSelectSchedule();
                }
                CashAdvanceCreateActivity.this.etAmountPerDeduct.removeTextChangedListener(this);
                try {
                    Long longval;
                    String originalString = editable.toString();
                    if (originalString.contains(",")) {
                        originalString = originalString.replaceAll(",", "");
                    }
                    longval = Long.parseLong(originalString);
                    DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
                    formatter.applyPattern("#,###,###,###");
                    CashAdvanceCreateActivity.this.etAmountPerDeduct.setText(formatter.format(longval).toString());
                    CashAdvanceCreateActivity.this.etAmountPerDeduct.setSelection(CashAdvanceCreateActivity.this.etAmountPerDeduct.getText().length());
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
                CashAdvanceCreateActivity.this.etAmountPerDeduct.addTextChangedListener(this);
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                if (text.contains(".") && text.substring(text.indexOf(".") + 1).length() > 2) {
                    CashAdvanceCreateActivity.this.etAmountPerDeduct.setText(text.substring(0, text.length() - 1));
                    CashAdvanceCreateActivity.this.etAmountPerDeduct.setSelection(CashAdvanceCreateActivity.this.etAmountPerDeduct.getText().length());
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
        // Any focus change, gained or lost, enables recomputation.
        this.etAmount.setOnFocusChangeListener((view, b) -> this.toEdit = true);
        this.etAmountPerDeduct.setOnFocusChangeListener((view, b) -> this.toEdit = true);
    }

    /**
     * Asks for confirmation before writing; -1 is the value of DialogInterface.BUTTON_POSITIVE, so
     * only "Yes" saves.
     */
    private void confirmSave() {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            if (which == -1) {
                saveToDisk();
            }
        };
        PopUpProvider.buildConfirmationDialog(this.context, dialogClickListener, "Are you sure about your form ?", "Yes", "No");
    }

    /**
     * Builds a new EmployeeDeduction from the form. In edit mode the field this.deduction still
     * refers to the loaded record, whose id is passed to save; a new record passes 0.
     */
    private void saveToDisk() {
        DbAdapter dba = null;
        try {
            dba = new DbAdapter(this.context);
            dba.open();
            EmployeeDeduction deduction = new EmployeeDeduction();
            // Every save marks the record unsynced, with an empty status and a "regular" payment
            // term; dates are stored in display format.
            deduction.setSynced(false);
            deduction.setStatus("");
            deduction.setTerm(this.selectedSchedule);
            deduction.setPaymentTerm("regular");
            deduction.setEmployeeId(this.employee.getId());
            deduction.setDateRequested(this.dateRequested);
            deduction.setDeductionTypeId(this.deductionTypeId);
            deduction.setRemarks(this.etReason.getText().toString());
            deduction.setDateEnd(DateToString.displayFormat(this.dateEnd));
            deduction.setDateStart(DateToString.displayFormat(this.dateStart));
            deduction.setAmount(Double.parseDouble(this.etAmount.getText().toString().replace(",", "")));
            deduction.setAmountPerDeduct(Double.parseDouble(this.etAmountPerDeduct.getText().toString().replace(",", "")));

            if (this.isEdit) {
                deduction.save(this.context, this.deduction.getId(), dba);
                AuditLog.saveAuditLog(this.context, "CASH ADVANCE", "EDIT", "SUCCESS", this.employee.getFullName() + "");
            } else {
                deduction.save(this.context, 0, dba);
                AuditLog.saveAuditLog(this.context, "CASH ADVANCE", "CREATE", "SUCCESS", this.employee.getFullName() + "");
            }
            // Only a completed save returns RESULT_OK and closes the form. An exception is logged,
            // the activity stays open, and the adapter is closed either way.
            setResult(RESULT_OK);
            finish();
        } catch (Exception e) {
            Debugger.logD("saveToDisk " + e.getMessage());
        } finally {
            if (dba != null) {
                dba.close();
            }
        }

    }
}
