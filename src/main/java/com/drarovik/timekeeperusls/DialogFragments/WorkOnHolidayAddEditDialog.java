/*
 * A dialog for creating or editing a work-on-holiday request for one employee, with hours,
 * minutes, a reason and a date. onCreateView reads the arguments, inflates the layout, wires the
 * views and then fills the form, so loadForm sees both the record and the views. The save button
 * runs validateForm, which parses and stores the entered values in fields and returns true only
 * when every check passes, including that the chosen date falls on a holiday of the user's
 * company; only then does saveWorkOnHoliday write the record and an audit entry. The picked date
 * lives in the shared calendar and date fields used by validation and saving.
 */
package com.drarovik.timekeeperusls.DialogFragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.Models.Holiday;
import com.drarovik.timekeeperusls.Models.WorkOnHoliday;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WorkOnHolidayAddEditDialog extends DialogFragment {

    private View view;

    private Context context;
    private TextView tvEmployee;
    private EditText etHours;
    private EditText etMinutes;
    private EditText etReason;
    private EditText etDate;
    private ImageView imgClose;
    private Button btnSave;

    /**
     * Empty for a new request; replaced by the argument record when editing, and a positive id is
     * what marks edit mode throughout.
     */
    private WorkOnHoliday workOnHoliday = new WorkOnHoliday();

    private DialogInterface.OnDismissListener onDismissListener;
    /**
     * Starts at the current moment; loadForm moves it to the record's date when editing, and the
     * picker writes the chosen day into it.
     */
    private Calendar calendar = Calendar.getInstance();

    private int employeeId;
    private String employeeName;
    private Date date;

    /**
     * Set by validateForm and read by saveWorkOnHoliday; the click handler calls the save only
     * after validation returns true.
     */
    private String hoursStr;
    private int minutes;
    private String reason;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        initializeData();
        view = inflater.inflate(R.layout.workonholiday_add_edit_dialog, container, false);

        initializeUI();
        loadForm();

        return view;
    }

    private void initializeData() {
        Bundle bundle = getArguments();

        // With no arguments, employeeId stays 0 and employeeName stays null.
        if (bundle != null && bundle.size() > 0) {
            employeeId = bundle.getInt("EMPLOYEE_ID");
            employeeName = bundle.getString("EMPLOYEE_NAME");

            // Without this key the empty record stays, so the dialog opens in create mode.
            if (bundle.containsKey("SELECTED_WORKONHOLIDAY"))
                workOnHoliday = bundle.getParcelable("SELECTED_WORKONHOLIDAY");
        }
    }

    private void initializeUI() {
        tvEmployee = view.findViewById(R.id.tvEmployee);
        etHours = view.findViewById(R.id.etHours);
        etMinutes = view.findViewById(R.id.etMinutes);
        etReason = view.findViewById(R.id.etReason);
        imgClose = view.findViewById(R.id.imgClose);
        btnSave = view.findViewById(R.id.btnSaveWorkOnHoliday);

        setTitle();
        initializeDateEditText();

        btnSave.setOnClickListener(v -> {
            if (validateForm())
                saveWorkOnHoliday();
        });
        imgClose.setOnClickListener(v -> dismiss());

        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void setTitle() {
        String title = workOnHoliday.getId() > 0 ? "Edit Work on Holiday" : "Apply for Work on Holiday";
        getDialog().setTitle(title);
    }

    private void initializeDateEditText() {
        etDate = view.findViewById(R.id.etDate);

        // Calendar.set keeps the time of day already held, and the picker's zero-based month
        // matches Calendar's.
        onDateSetListener = (view, year, month, dayOfMonth) -> {
            calendar.set(year, month, dayOfMonth);
            date = calendar.getTime();

            etDate.setText(DateToString.formFormat(date));
            etDate.setEnabled(true);
        };

        etDate.setOnClickListener(v -> {
            // Disabled while the picker is open so repeated taps cannot stack pickers; it is
            // re-enabled when a date is set or the picker is cancelled.
            etDate.setEnabled(false);
            DatePickerDialog datePickerDialog = new DatePickerDialog(context, onDateSetListener,
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            datePickerDialog.show();

            datePickerDialog.setOnCancelListener(dialog -> etDate.setEnabled(true));
        });
    }

    private boolean validateForm() {
        if ((hoursStr = etHours.getText().toString()).isEmpty()) {
            Utility.setMessageDialog("Failed", "Please enter hours", "", getChildFragmentManager());
            return false;
        }

        String minutesStr;

        if ((minutesStr = etMinutes.getText().toString()).isEmpty()) {
            Utility.setMessageDialog("Failed", "Please enter minutes", "", getChildFragmentManager());
            return false;
        }

        // parseInt throws NumberFormatException for non-integer text; only values above 59 are
        // rejected here.
        if ((minutes = Integer.parseInt(minutesStr)) > 59) {
            Utility.setMessageDialog("Failed", "Invalid minutes", "", getChildFragmentManager());
            return false;
        }

        if ((reason = etReason.getText().toString()).isEmpty()) {
            Utility.setMessageDialog("Failed", "Please enter reason", "", getChildFragmentManager());
            return false;
        }

        // Synced records are refused here as well as having their save button hidden in loadForm.
        if (workOnHoliday.isSync()) {
            Utility.setMessageDialog("Failed", getResources().getString(R.string.unable_to_edit), "", getChildFragmentManager());
            return false;
        }

        // The record's own id is excluded so an unchanged edit does not match itself; unlike the
        // later holiday lookup, this count is not limited to a company.
        String statement = "SELECT COUNT(date) AS count FROM workOnHoliday " +
                "WHERE date = '" + DateToString.dbFormat(date) + "' " +
                "AND employeeId = " + employeeId + " " +
                "AND id != " + workOnHoliday.getId();

        if (WorkOnHoliday.count(context, statement) > 0) {
            Utility.setMessageDialog("Failed", getString(R.string.already_requested_message), "", getChildFragmentManager());
            return false;
        }

        // Holidays are read for the current company only; an empty list leaves isHoliday false and
        // the save is refused.
        statement = "WHERE " +
                " company_id = " + UserSession.getCompanyId(context);
        List<Holiday> holidayList = Holiday.read(context, statement);
        boolean isHoliday = false;

        // yearly holidays match on month and day only, others on the full date
        for (Holiday holiday : holidayList) {
            // The yearly comparison uses characters 5 to 9 of dbQuery's output and of the stored
            // holiday date, so both must share the same layout; the loop stops at the first match.
            String dateDB = (DateToString.dbQuery(date)).substring(5, 10);
            String dateHoliday = (holiday.getDate()).substring(5, 10);

            if ((dateDB.equals(dateHoliday) && holiday.isYearly())
                    || (!holiday.isYearly() && (DateToString.dbQuery(date)).equals(holiday.getDate()))) {
                isHoliday = true;
                break;
            }
        }

        if (!isHoliday) {
            Utility.setMessageDialog("Failed", context.getString(R.string.this_date_is_not_holiday), "", getChildFragmentManager());
            return false;
        }

        return true;
    }

    private void saveWorkOnHoliday() {
        DbAdapter db = new DbAdapter(context);
        db.open();

        // Example: 8 hours and 30 minutes becomes 8 + (3000 / 60) / 100 = 8.5.
        double hours = Integer.parseInt(hoursStr);
        double min = minutes;

        // minutes are stored as a fraction of an hour
        hours += (((min * 100) / 60) / 100);

        // Each save resets the review, recommendation and approval fields to empty and their
        // statuses to the string "null", clears the sync flag and records the current time as the
        // request time.
        workOnHoliday.setEmployeeId(employeeId);
        workOnHoliday.setEmployeeName(employeeName);
        workOnHoliday.setDate(date);
        workOnHoliday.setHours(hours);
        workOnHoliday.setReason(reason);
        workOnHoliday.setSync(false);
        workOnHoliday.setDateRequestedString(DateToString.dateTimeFormat2(new Date()));
        workOnHoliday.setReviewedBy("");
        workOnHoliday.setReviewStatus("null");
        workOnHoliday.setReviewedStatus("");
        workOnHoliday.setReviewedRemarks("");
        workOnHoliday.setReviewedDate("");
        workOnHoliday.setRecommendedBy("");
        workOnHoliday.setRecommendStatus("null");
        workOnHoliday.setRecommendedStatus("");
        workOnHoliday.setRecommendedRemarks("");
        workOnHoliday.setRecommendedDate("");
        workOnHoliday.setApprovedBy("");
        workOnHoliday.setApproveStatus("null");
        workOnHoliday.setApprovedStatus("");
        workOnHoliday.setApprovedRemarks("");
        workOnHoliday.setApprovedDate("");

        // If save returns false nothing is logged, the dialog stays open and no message is shown;
        // the adapter is closed in both cases.
        if (workOnHoliday.save(context, db)) {
            String type = "CREATE";

            if (workOnHoliday.getId() > 0)
                type = "EDIT";

            AuditLog.saveAuditLog(context, "WORK ON HOLIDAY", type, "SUCCESS", employeeName);
            dismiss();
        }

        db.close();
    }

    private DatePickerDialog.OnDateSetListener onDateSetListener;

    private void loadForm() {
        tvEmployee.setText(employeeName);

        if (workOnHoliday.getId() > 0) {
            date = workOnHoliday.getDate();
            calendar.setTime(date);

            etReason.setText(workOnHoliday.getReason());

            // Reverses the save: 8.5 gives hours 8 and (0.5 * 100 * 60) / 100 = 30 minutes, with
            // rounding absorbing floating-point error such as 29.999.
            int hours = (int) workOnHoliday.getHours();
            int min = (int) Math.round(((workOnHoliday.getHours() - hours) * 100 * 60) / 100);

            etMinutes.setText(min + "");
            etHours.setText(hours + "");

            btnSave.setVisibility(workOnHoliday.isSync() ? View.INVISIBLE : View.VISIBLE);
        } else {
            // A new request defaults to the current date from the calendar.
            date = calendar.getTime();
        }

        etDate.setText(DateToString.formFormat(date));
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    /**
     * Passes each dismissal, whether from the close icon, a successful save or otherwise, on to
     * the host's listener if one is set.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onResume() {
        // Reapplied on every resume: transparent background, full width, height fitting the
        // content, centered.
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
