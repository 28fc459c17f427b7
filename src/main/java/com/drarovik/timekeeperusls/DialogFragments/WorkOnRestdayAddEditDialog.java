/*
 * Shows a dialog for adding or editing one employee's work-on-rest-day request and saves it to the
 * local database. The arguments supply the employee and, when editing, the existing record; the
 * employee's workdays are loaded at the same time. Opening the dialog runs, in order: read
 * arguments, inflate, wire the views, then fill the form. Saving goes through validateForm, which
 * stops at the first failed check, and then saveWorkOnRestday. The shared calendar field has to
 * match the chosen date, because the rest-day check reads the weekday from the calendar and not
 * from date.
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
import com.drarovik.timekeeperusls.Models.WorkOnRestday;
import com.drarovik.timekeeperusls.Models.Workdays;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateTimeHandler;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.Calendar;
import java.util.Date;

public class WorkOnRestdayAddEditDialog extends DialogFragment {

    private EditText etDate, etHours, etMinutes, etReason;
    private ImageView imgClose;
    private Button btnSave;
    private TextView tvEmployee;
    private View view;
    private Context context;
    private Calendar calendar;
    private int employeeId, minutes;
    private String employeeName, reason, hoursStr;
    private WorkOnRestday workOnRestday, oldWorkOnRestday;
    private Workdays workdays;
    private Date date;
    private DatePickerDialog.OnDateSetListener onDateSetListener;
    private DialogInterface.OnDismissListener onDismissListener;

    /**
     * Defaults keep getId() and the workday flags readable when no record is passed in, so the
     * dialog then works in "new request" mode.
     */
    public WorkOnRestdayAddEditDialog() {
       workOnRestday= new WorkOnRestday();
       oldWorkOnRestday = new WorkOnRestday();
       calendar = Calendar.getInstance();
       workdays = new Workdays();
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Kept for initializeData, which runs from onCreateView and needs a context for the
        // database and session lookups.
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Arguments are read before inflating, and the views are wired before loadForm, because
        // loadForm writes into etDate and the other fields that initializeUI looks up.
        initializeData();
        view = inflater.inflate(R.layout.workonrestday_add_edit_dialog, container, false);
        initializeUI();
        loadForm();
        return view;
    }

    private void initializeData() {

        Bundle bundle = getArguments();
        // With no arguments, employeeId stays 0 and the workdays query below runs for employee 0.
        if (bundle != null && bundle.size() > 0) {
            employeeId = bundle.getInt("EMPLOYEE_ID");
            employeeName = bundle.getString("EMPLOYEE_NAME");
            if (bundle.containsKey("SELECTED_WORKONRESTDAY")) {
                workOnRestday = bundle.getParcelable("SELECTED_WORKONRESTDAY");
                // Both fields are filled from the same argument key. workOnRestday is the one the
                // form edits and saves.
                oldWorkOnRestday = bundle.getParcelable("SELECTED_WORKONRESTDAY");
            }
        }
        String whereCondition = "WHERE employeeId = " + employeeId + " AND company_id = " + UserSession.getCompanyId(context);
        // The weekday flags loaded here decide later, in isDayOff, whether a chosen date counts as
        // a rest day.
        workdays = Workdays.get(context, whereCondition);
    }

    private void initializeUI() {

        tvEmployee = view.findViewById(R.id.tvEmployee);
        etHours = view.findViewById(R.id.etHours);
        etMinutes = view.findViewById(R.id.etMinutes);
        etReason = view.findViewById(R.id.etReason);
        imgClose = view.findViewById(R.id.imgClose);
        btnSave = view.findViewById(R.id.btnSaveWorkOnRestday);


        setTitle();
        initializeDateEditText();


        btnSave.setOnClickListener(view -> {
            validateForm();
        });

        imgClose.setOnClickListener(view -> {
            dismiss();
        });


        // Asks for the soft keyboard to be shown as soon as the dialog window appears.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);


    }

    private void setTitle() {
        String title;
        // A positive id means the record already exists, so the dialog is editing it.
        if (workOnRestday.getId() > 0) {
            title = "Edit Work on Restday";
        } else {
            title = "Apply for Work on Restday";
        }
        getDialog().setTitle(title);
    }

    private void initializeDateEditText() {
        etDate = view.findViewById(R.id.etDate);

        // Moves the shared calendar to the picked day and keeps date in step with it. validateForm
        // relies on this to get the day of the week.
        onDateSetListener = (datePicker, year, month, selectedDay) -> {

            //Setting selected Date
            calendar.set(year, month, selectedDay);
            date = calendar.getTime();

            etDate.setText(DateToString.formFormat(date));
            etDate.setEnabled(true);
        };


        etDate.setOnClickListener(view -> {
            // The field is disabled while the picker is open, so a second tap cannot open another
            // picker. It is enabled again either by the date listener or by the cancel listener
            // below.
            etDate.setEnabled(false);
            // The picker opens on the calendar's current day. That is today for a new request and
            // the stored date when editing.
            DatePickerDialog dialog = new DatePickerDialog(context, onDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            dialog.show();
            dialog.setOnCancelListener(dialogInterface -> {
                etDate.setEnabled(true);
            });
        });
    }

    private void validateForm() {

        hoursStr = etHours.getText().toString();
        if (hoursStr.isEmpty()) {
            Utility.setMessageDialog("Failed", "Please enter hours", "", getChildFragmentManager());
            return;
        }

        String minStr = etMinutes.getText().toString();
        if (minStr.isEmpty()) {
            Utility.setMessageDialog("Failed", "Please enter minutes", "", getChildFragmentManager());
            return;
        }
        minutes = Integer.parseInt(minStr);
        // Only the upper bound is checked, so values from 0 to 59 pass.
        if (minutes > 59) {
            Utility.setMessageDialog("Failed", context.getString(R.string.invalid_min), "", getChildFragmentManager());
            return;
        }

        reason = etReason.getText().toString();
        if (reason.isEmpty()) {
            Utility.setMessageDialog("Failed", "Please enter reason", "", getChildFragmentManager());
            return;
        }
        // A record that has already been synced cannot be changed. This check comes after the
        // field checks, so field errors are reported first.
        if (workOnRestday.isSync()) {
            Utility.setMessageDialog("Failed", getResources().getString(R.string.unable_to_edit), "", getChildFragmentManager());
            return;
        }

        // Counts this employee's other requests in the same company on the same date. The record's
        // own id is excluded so that re-saving an edited record does not count as a duplicate of
        // itself.
        String query = "SELECT COUNT(date) AS count FROM workOnRestday WHERE date = '"+ DateToString.dbFormat(date) +"' AND employeeId = "+ employeeId + " AND id != "+ workOnRestday.getId() +" AND company_id = " + UserSession.getCompanyId(context);
        if (WorkOnRestday.count(context, query) > 0) {
            Utility.setMessageDialog("Failed", getString(R.string.already_requested_message), "", getChildFragmentManager());
            return;
        }

        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, which is the numbering
        // isDayOff expects.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        if (!isDayOff(dayOfWeek)) {
            Utility.setMessageDialog("Failed", DateTimeHandler.convertDatetoStringDate(date) + " is not a Rest Day!", "", getChildFragmentManager());
            return;
        }

        saveWorkOnRestday();
    }

    /**
     * Returns true when the weekday's flag in workdays is false, meaning the employee does not
     * normally work that day. Any value outside 1 to 7 is treated as a working day.
     */
    private boolean isDayOff(int dayOfWeek) {
        switch (dayOfWeek) {
            case 1: //Sunday
                return !workdays.isSunday();

            case 2: //Monday
                return !workdays.isMonday();

            case 3: //Tuesday
                return !workdays.isTuesday();

            case 4: //Wednesday
                return !workdays.isWednesday();

            case 5: //Thursday
                return !workdays.isThursday();

            case 6: //Friday
                return !workdays.isFriday();

            case 7: //Saturday
                return !workdays.isSaturday();

            default:
                return false;
        }
    }

    private void saveWorkOnRestday() {
        DbAdapter dbAdapter = new DbAdapter(context);
        double hoursToDooble = Integer.parseInt(hoursStr);
        double minuteToDooble = Double.valueOf(minutes);
        // The formula works out to hours plus minutes/60. For example, 2 h 30 min gives 2 +
        // ((30*100/60)/100) = 2 + 0.5 = 2.5.
        double minToHours = (hoursToDooble + ((minuteToDooble*100/60)/100));

        workOnRestday.setEmployeeId(employeeId);
        workOnRestday.setEmployeeName(employeeName);
        workOnRestday.setDate(date);
        workOnRestday.setHours(minToHours);
        workOnRestday.setReason(reason);
        // Each save marks the record unsynced, stamps the request time as now, and resets every
        // review, recommend and approve field, whether the record is new or edited.
        workOnRestday.setSync(false);
        workOnRestday.setDateRequestedString(DateToString.dateTimeFormat2(new Date()));
        workOnRestday.setReviewedBy("");
        workOnRestday.setReviewStatus("null");
        workOnRestday.setReviewedStatus("");
        workOnRestday.setReviewedRemarks("");
        workOnRestday.setReviewedDate("");
        workOnRestday.setRecommendedBy("");
        workOnRestday.setRecommendStatus("null");
        workOnRestday.setRecommendedStatus("");
        workOnRestday.setRecommendedRemarks("");
        workOnRestday.setRecommendedDate("");
        workOnRestday.setApprovedBy("");
        workOnRestday.setApproveStatus("null");
        workOnRestday.setApprovedStatus("");
        workOnRestday.setApprovedRemarks("");
        workOnRestday.setApprovedDate("");

        // The dialog closes and an audit entry is written only when the save succeeds. On failure
        // the dialog stays open. The adapter is closed in both cases.
        if(workOnRestday.save(context, dbAdapter)) {
            AuditLog.saveAuditLog(context, "WORK ON REST DAY", (workOnRestday.getId() > 0 ? "EDIT" : "CREATE"), "SUCCESS",  employeeName);
            dismiss();
        }
        dbAdapter.close();

    }

    private void loadForm() {
        tvEmployee.setText(employeeName);
        if (workOnRestday.getId() > 0) {
            date = workOnRestday.getDate();
            if (date != null) {
                calendar.setTime(date);
            }

            etReason.setText(workOnRestday.getReason());
            double hours = workOnRestday.getHours();
            int hrs = (int) hours;
            // This undoes the conversion done on save. For example, 2.5 hours gives hrs = 2 and
            // min = round(0.5*100*60/100) = 30.
            int min = (int) Math.round(((hours - hrs) * 100) * 60 / 100);
            etMinutes.setText("" + min);
            etHours.setText("" + hrs);
            // A synced record opens read-only: the save button is hidden but still takes up its
            // space in the layout.
            btnSave.setVisibility(workOnRestday.isSync() ? View.INVISIBLE : View.VISIBLE);
        } else {
            // A new request defaults to today's date, which the calendar still holds from
            // construction.
            date = calendar.getTime();
        }
        etDate.setText(DateToString.formFormat(date));
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        if (onDismissListener != null) {
            // Passes the dismiss on to the caller's listener, if one was set with
            // setOnDismissListener, so the caller can react once the dialog closes.
            onDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onResume() {
        // Makes the window background transparent, full width, wrap-content height and centred
        // before the base onResume runs.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        super.onResume();
    }

    @Override
    public int getTheme() {
        return R.style.full_screen_dialog;
    }
}
