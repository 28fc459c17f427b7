/*
 * Collects an overtime request for one employee, either new or editing a passed-in record, and
 * saves it through the Overtime model and a DbAdapter. Arguments are read first in onCreateView,
 * then the views are bound, then the fields are filled. Edit mode is chosen whenever the overtime
 * id is positive. Save runs a fixed chain: validateForm checks each field, blocks synced records
 * and duplicate dates, then calls saveOvertime, which writes the record, logs an audit entry and
 * dismisses. The calendar field is shared by loadForm and the date picker, so the picker opens on
 * the loaded date.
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

import androidx.fragment.app.DialogFragment;

import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.Models.Overtime;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.Calendar;
import java.util.Date;

/**
 * Full-screen dialog fragment; callers can register a dismiss listener to react after a save or
 * close.
 */
public class OvertimeAddEditDialog extends DialogFragment {

    private Context context;

    /**
     * Copied from the arguments; these are written to the record on save.
     */
    private int employeeId;
    private String employeeName;
    /**
     * Set from the form by validateForm and read back by saveOvertime, so saveOvertime must only
     * run after validation passes.
     */
    private String hoursStr;
    private int minutes;
    private String reason;
    private String remarks;
    private Date date;
    private Overtime oldOvertime;

    private TextView tvEmployee;
    private EditText etHours;
    private EditText etMinutes;
    private EditText etDate;
    private EditText etReason;
    private EditText etRemarks;
    private ImageView imgClose;
    private Button btnSave;

    private View view;

    /**
     * Starts as an empty record, which has no positive id and so selects create mode; it is
     * replaced when a SELECTED_OVERTIME argument is supplied.
     */
    private Overtime overtime = new Overtime();

    private Calendar calendar = Calendar.getInstance();

    private DatePickerDialog.OnDateSetListener onDateSetListener;

    private DialogInterface.OnDismissListener onDismissListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must be read before the views are bound, because setTitle and loadForm depend
        // on the overtime record and employee name.
        initializeData();
        view = inflater.inflate(R.layout.overtime_add_edit_dialog, container, false);
        initializeUI();
        loadForm();
        return view;
    }

    private void initializeData() {
        try {
            Bundle bundle = getArguments();
            // An empty or missing bundle leaves the defaults: employee id 0, null name and the
            // blank record.
            if (bundle != null && bundle.size() > 0) {
                employeeId = bundle.getInt("EMPLOYEE_ID");
                employeeName = bundle.getString("EMPLOYEE_NAME");

                if (bundle.containsKey("SELECTED_OVERTIME")) {
                    overtime = bundle.getParcelable("SELECTED_OVERTIME");
                    oldOvertime = bundle.getParcelable("SELECTED_OVERTIME");
                }
            }
        } catch (Exception e) {
            Debugger.logD("initializeData " + e.getMessage());
        }
    }

    private void initializeUI() {
        try {
            tvEmployee = view.findViewById(R.id.tvEmployee);
            etHours = view.findViewById(R.id.etHours);
            etMinutes = view.findViewById(R.id.etMinutes);
            etReason = view.findViewById(R.id.etReason);
            etRemarks = view.findViewById(R.id.etRemarks);
            imgClose = view.findViewById(R.id.imgClose);
            btnSave = view.findViewById(R.id.btnSaveOvertime);

            setTitle();
            initializeDateEditText();

            btnSave.setOnClickListener(view -> {
                validateForm();
            });

            imgClose.setOnClickListener(view -> {
                dismiss();
            });

            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (Exception e) {
            Debugger.logD("initializeUI " + e.getMessage());
        }
    }

    private void setTitle() {
        // A positive id means an existing record is being edited.
        String title = overtime.getId() > 0 ? "Edit Overtime" : "Apply for Overtime";
        getDialog().setTitle(title);
    }

    private void initializeDateEditText() {
        etDate = view.findViewById(R.id.etDate);

        onDateSetListener = (view, year, month, dayOfMonth) -> {
            calendar.set(year, month, dayOfMonth);
            date = calendar.getTime();
            etDate.setText(DateToString.formFormat(date));
            // The field is disabled while the picker is open so a second tap cannot open another
            // picker; it is enabled again here or when the picker is cancelled.
            etDate.setEnabled(true);
        };

        etDate.setOnClickListener(v -> {
            etDate.setEnabled(false);

            DatePickerDialog datePickerDialog = new DatePickerDialog(
                    context, onDateSetListener,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            );

            datePickerDialog.show();

            datePickerDialog.setOnCancelListener(dialog -> {
                etDate.setEnabled(true);
            });

        });
    }

    /**
     * Checks run in order and stop at the first failure, showing a message dialog and leaving the
     * form open.
     */
    private void validateForm() {
        hoursStr = etHours.getText().toString();

        if (hoursStr.isEmpty()) {
            Utility.setMessageDialog("Failed", "Please enter hours", "", getChildFragmentManager());
            return;
        }

        String minuteStr = etMinutes.getText().toString();
        if (minuteStr.isEmpty()) {
            Utility.setMessageDialog("Failed", "Please enter minutes", "", getChildFragmentManager());
            return;
        } else {
            minutes = Integer.parseInt(minuteStr);
            // Only the upper bound is checked; minutes feed the fractional part of the hours value
            // in saveOvertime.
            if (minutes > 59) {
                Utility.setMessageDialog("Failed", context.getString(R.string.invalid_min), "", getChildFragmentManager());
                return;
            }
        }

        reason = etReason.getText().toString();
        if (reason.isEmpty()) {
            Utility.setMessageDialog("Failed", "Please enter reason", "", getChildFragmentManager());
            return;
        }

        remarks = etRemarks.getText().toString();
        if (remarks.isEmpty()) {
            Utility.setMessageDialog("Failed", "Please enter remarks", "", getChildFragmentManager());
            return;
        }

        // Records already synced cannot be changed, so a save is refused.
        if (overtime.isSync()) {
            Utility.setMessageDialog("Failed", getResources().getString(R.string.unable_to_edit), "", getChildFragmentManager());
            return;
        }

        // Counts other requests for the same employee, company and date; the record's own id is
        // excluded so that re-saving an edited record does not count as a duplicate of itself.
        String query = "SELECT COUNT(date) AS count FROM overtime WHERE date = '"+ DateToString.dbFormat(date)+"' AND employeeId = " + employeeId + " AND id != "+ overtime.getId() +" AND company_id = "+ UserSession.getCompanyId(context);

        if (Overtime.count(context, query) > 0) {
            Utility.setMessageDialog("Failed", getString(R.string.already_requested_message), "", getChildFragmentManager());
            return;
        }

        saveOvertime();
    }

    private void saveOvertime() {
        DbAdapter dbAdapter = new DbAdapter(context);
        dbAdapter.open();

        int hour = Integer.parseInt(hoursStr);
        // Converts minutes to a fraction of an hour: 30 gives 3000 / 60.0 = 50.0, then / 100.0 =
        // 0.5, so "2" hours and 30 minutes store 2.5.
        double decimalMin = (minutes * 100) / 60.0/ 100.0;
        double hours = hour + decimalMin;

        overtime.setEmployeeId(employeeId);
        overtime.setEmployeeName(employeeName);
        overtime.setDate(date);
        overtime.setHours(hours);
        overtime.setReason(reason);
        overtime.setRemarks(remarks);
        // The record is marked unsynced so that it counts as a pending local change.
        overtime.setSync(false);
        overtime.setDateRequestedString(DateToString.dateTimeFormat2(new Date()));

        /**
         * APPROVER'S
         */
        overtime.setReviewedBy("");
        // Each review stage is reset so that an edited request is reviewed again; the status
        // fields take the literal text "null" and the other fields an empty string.
        overtime.setReviewStatus("null");
        overtime.setReviewedStatus("");
        overtime.setReviewedRemarks("");
        overtime.setReviewedDate("");
        overtime.setRecommendedBy("");
        overtime.setRecommendStatus("null");
        overtime.setRecommendedStatus("");
        overtime.setRecommendedRemarks("");
        overtime.setRecommendedDate("");
        overtime.setApprovedBy("");
        overtime.setApproveStatus("null");
        overtime.setApprovedStatus("");
        overtime.setApprovedRemarks("");
        overtime.setApprovedDate("");

        if (overtime.save(context, dbAdapter)) {
            // The action is chosen from the id after save, so it reads EDIT whenever the record
            // then has a positive id.
            AuditLog.saveAuditLog(
                    context,
                    "OVERTIME",
                    overtime.getId() > 0 ? "EDIT" : "CREATE",
                    "SUCCESS",
                    ""+ employeeName
            );

            // The dialog closes only on a successful save; on failure it stays open, and in both
            // cases the adapter is closed below.
            dismiss();
        }

        dbAdapter.close();
    }

    private void loadForm() {
        try {
            tvEmployee.setText(employeeName);

            // Edit mode: copy the stored values into the form and move the calendar to the
            // record's date.
            if(overtime.getId() > 0) {
                date = overtime.getDate();
                calendar.setTime(date);
                etReason.setText(overtime.getReason());
                etRemarks.setText(overtime.getRemarks());

                double hours = overtime.getHours();
                int hour = (int) hours;

                // Reverses the save conversion: 2.5 gives hour 2, and 0.5 * 100 * 60.0 / 100.0 =
                // 30.0, rounded to 30 minutes.
                double minutes = (hours - hour) * 100 * 60.0/100.0;
                int roundOff = (int) Math.round(minutes);

                etMinutes.setText("" + roundOff);
                etHours.setText("" + hour);

                // Synced records are shown read-only by hiding Save.
                btnSave.setVisibility(overtime.isSync() ? View.INVISIBLE : View.VISIBLE);

            } else {
                // A new request defaults to today.
                date = calendar.getTime();
            }

            etDate.setText(DateToString.formFormat(date));
        } catch (Exception e) {
            Debugger.logD("initializeData " + e.getMessage());
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener mOnDismissListener) {
        this.onDismissListener = mOnDismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Forwards the dismissal so the caller is notified after both save and close.
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        // Window styling is applied before the base resume, with a transparent background and full
        // width.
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
