/*
 * A dialog that lets a user create or edit an undertime request for one employee, taking hours,
 * minutes, a reason and a date. onCreateView reads the arguments, inflates the layout, wires the
 * views and fills the form, in that order, because loadForm needs both the record and the views.
 * Pressing save runs validateForm, which stores the parsed hours text, minutes and reason in
 * fields and, only if every check passes, calls saveUndertime to write the record and an audit
 * entry. The shared calendar and date fields carry the chosen day from the date picker to the
 * duplicate check and the save.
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
import com.drarovik.timekeeperusls.Models.Undertime;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.Calendar;
import java.util.Date;

public class UndertimeAddEditDialog extends DialogFragment {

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
     * Starts as an empty record for the create case and is replaced by the argument record when
     * editing; a positive id is what the other methods treat as edit mode.
     */
    private Undertime undertime = new Undertime();
    private Undertime oldUndertime = new Undertime();

    private DialogInterface.OnDismissListener onDismissListener;
    /**
     * Holds the day shown in the date picker; it starts at the current moment and is moved to the
     * record's date when editing.
     */
    private Calendar calendar = Calendar.getInstance();

    private int employeeId;
    private String employeeName;
    private Date date;

    /**
     * hoursStr, minutes and reason are filled by validateForm and read by saveUndertime, so saving
     * relies on validation having just run.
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
        view = inflater.inflate(R.layout.undertime_add_edit_dialog, container, false);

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

            if (bundle.containsKey("SELECTED_UNDERTIME")) {
                undertime = bundle.getParcelable("SELECTED_UNDERTIME");
                oldUndertime = bundle.getParcelable("SELECTED_UNDERTIME");
            }
        }
    }

    private void initializeUI() {
        tvEmployee = view.findViewById(R.id.tvEmployee);
        etHours = view.findViewById(R.id.etHours);
        etMinutes = view.findViewById(R.id.etMinutes);
        etReason = view.findViewById(R.id.etReason);
        imgClose = view.findViewById(R.id.imgClose);
        btnSave = view.findViewById(R.id.btnSaveUndertime);

        setTitle();
        initializeDateEditText();

        btnSave.setOnClickListener(v -> validateForm());
        imgClose.setOnClickListener(v -> dismiss());

        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void setTitle() {
        String title = undertime.getId() > 0 ? "Edit Undertime" : "Apply for Undertime";
        getDialog().setTitle(title);
    }

    private void initializeDateEditText() {
        etDate = view.findViewById(R.id.etDate);

        // The picker's month is zero-based like Calendar's, so it passes straight through; the
        // time of day already in the calendar is kept.
        onDateSetListener = (view, year, month, dayOfMonth) -> {
            calendar.set(year, month, dayOfMonth);
            date = calendar.getTime();

            etDate.setText(DateToString.formFormat(date));
            etDate.setEnabled(true);
        };

        etDate.setOnClickListener(v -> {
            // The field is disabled while the picker is open so a second tap cannot open another
            // picker; it is enabled again when a date is set or the picker is cancelled.
            etDate.setEnabled(false);
            DatePickerDialog datePickerDialog = new DatePickerDialog(context, onDateSetListener,
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

            datePickerDialog.show();
            datePickerDialog.setOnCancelListener(dialog -> etDate.setEnabled(true));
        });

    }

    private void validateForm() {
        if ((hoursStr = etHours.getText().toString()).isEmpty()) {
            Utility.setMessageDialog("Failed", "Please enter hours", "", getChildFragmentManager());
            return;
        }

        String minutesStr;

        if ((minutesStr = etMinutes.getText().toString()).isEmpty()) {
            Utility.setMessageDialog("Failed", "Please enter minutes", "", getChildFragmentManager());
            return;
        }

        // Integer.parseInt throws NumberFormatException on text that is not an integer; only the
        // upper bound of 59 is checked here.
        if ((minutes = Integer.parseInt(minutesStr)) > 59) {
            Utility.setMessageDialog("Failed", context.getString(R.string.invalid_min), "", getChildFragmentManager());
            return;
        }

        if ((reason = etReason.getText().toString()).isEmpty()) {
            Utility.setMessageDialog("Failed", "Please enter reason", "", getChildFragmentManager());
            return;
        }

        // A record already marked as synced is refused here, in addition to loadForm hiding its
        // save button.
        if (undertime.isSync()) {
            Utility.setMessageDialog("Failed", getResources().getString(R.string.unable_to_edit), "", getChildFragmentManager());
            return;
        }

        // Excludes the record's own id so editing a request without changing its date does not
        // count itself as a duplicate; the count is limited to the current company.
        final String statement = "SELECT COUNT(date) AS count FROM undertime " +
                "WHERE date = '" + DateToString.dbFormat(date) + "' " +
                "AND employeeId = " + employeeId + " " +
                "AND id != " + undertime.getId() + " " +
                "AND company_id = " + UserSession.getCompanyId(context);

        if (Undertime.count(context, statement) > 0) {
            Utility.setMessageDialog("Failed", getString(R.string.already_requested_message), "", getChildFragmentManager());
            return;
        }

        saveUndertime();
    }

    private void saveUndertime() {
        DbAdapter db = new DbAdapter(context);
        db.open();

        // Example: 2 hours and 45 minutes gives 2 + (4500 / 60) / 100 = 2 + 0.75 = 2.75.
        double hours = Integer.parseInt(hoursStr);
        double min = minutes;

        // minutes are stored as a fraction of an hour
        hours += (((min * 100) / 60) / 100);

        // Every save, new or edited, resets the reviewer, recommender and approver fields to
        // empty, sets their three status fields to the string "null", marks the record unsynced
        // and stamps the request time with the current time.
        undertime.setEmployeeId(employeeId);
        undertime.setEmployeeName(employeeName);
        undertime.setDate(date);
        undertime.setHours(hours);
        undertime.setReason(reason);
        undertime.setSync(false);
        undertime.setDateRequestedString(DateToString.dateTimeFormat2(new Date()));
        undertime.setReviewedBy("");
        undertime.setReviewStatus("null");
        undertime.setReviewedStatus("");
        undertime.setReviewedRemarks("");
        undertime.setReviewedDate("");
        undertime.setRecommendedBy("");
        undertime.setRecommendStatus("null");
        undertime.setRecommendedStatus("");
        undertime.setRecommendedRemarks("");
        undertime.setRecommendedDate("");
        undertime.setApprovedBy("");
        undertime.setApproveStatus("null");
        undertime.setApprovedStatus("");
        undertime.setApprovedRemarks("");
        undertime.setApprovedDate("");

        // On failure the dialog stays open with no message; the adapter is closed either way.
        if (undertime.save(context, db)) {
            String type = "CREATE";

            if (undertime.getId() > 0)
                type = "EDIT";

            AuditLog.saveAuditLog(context, "UNDERTIME", type, "SUCCESS", employeeName);
            dismiss();
        }

        db.close();
    }

    private DatePickerDialog.OnDateSetListener onDateSetListener;

    private void loadForm() {
        tvEmployee.setText(employeeName);

        if (undertime.getId() > 0) {
            date = undertime.getDate();
            calendar.setTime(date);

            etReason.setText(undertime.getReason());

            // Splits the stored decimal back into hours and minutes, reversing saveUndertime; for
            // 2.75 the fraction 0.75 gives (0.75 * 100 * 60) / 100 = 45, and rounding absorbs
            // floating-point error.
            int hours = (int) undertime.getHours();
            int min = (int) Math.round(((undertime.getHours() - hours) * 100 * 60) / 100);

            etMinutes.setText(min + "");
            etHours.setText(hours + "");

            btnSave.setVisibility((undertime.isSync()) ? View.INVISIBLE : View.VISIBLE);
        } else {
            date = calendar.getTime();
        }

        etDate.setText(DateToString.formFormat(date));
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    /**
     * Forwards every dismissal, whether from the close icon, a successful save or otherwise, to
     * the listener set by the host.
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
        // Runs on each resume, making the window background transparent, full width, content
        // height and centered.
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
