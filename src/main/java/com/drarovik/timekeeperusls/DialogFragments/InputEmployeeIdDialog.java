/*
 * Asks for an employee code, looks it up in the local employee records, and on a match opens the
 * list activity for the application type named by the "APPLICATION_NAME" argument. The employee
 * goes to that activity as the "EMPLOYEE" extra. The OK button runs validate, which stores the
 * matched employee, and only then calls getEmployee, which reads that stored employee. The same
 * argument is shown as the title and chooses the target activity, so it must equal one of the
 * switch labels. The dialog dismisses itself whenever it pauses.
 */
package com.drarovik.timekeeperusls.DialogFragments;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.drarovik.timekeeperusls.Activities.CashAdvanceListActivity;
import com.drarovik.timekeeperusls.Activities.LeaveApplicationsActivity;
import com.drarovik.timekeeperusls.Activities.OfficialBusinessApplicationsActivity;
import com.drarovik.timekeeperusls.Activities.OvertimeApplicationsActivity;
import com.drarovik.timekeeperusls.Activities.SubstituteListActivity;
import com.drarovik.timekeeperusls.Activities.UndertimeApplicationsActivity;
import com.drarovik.timekeeperusls.Activities.WorkOnHolidayApplicationsActivity;
import com.drarovik.timekeeperusls.Activities.WorkOnRestdayApplicationsActivity;
import com.drarovik.timekeeperusls.Models.Employee;
import com.drarovik.timekeeperusls.Models.ErrorLogs;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.ToastNotification;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.ArrayList;

public class InputEmployeeIdDialog extends DialogFragment {
    private Context context;
    private View view;
    /**
     * Comes from the "APPLICATION_NAME" argument. It is used both as the title text and as the
     * switch key in getEmployee.
     */
    private String applicationName;
    private TextView tvTitle;

    private EditText etEmployeeId;
    private Button btnOk, btnCancel;

    /**
     * Only validate sets this, and only on a match. getEmployee reads it.
     */
    private Employee employee;

    public InputEmployeeIdDialog() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.input_employee_id_dialog, container, false);
        context = view.getContext();

        Bundle bundle = getArguments();
        if (bundle != null) {
            applicationName = bundle.getString("APPLICATION_NAME");
        }
        initializeUI();
        return view;
    }

    private void initializeUI() {
        // Any failure while finding views or attaching listeners is only logged, and the dialog
        // still shows.
        try {
            btnOk = view.findViewById(R.id.btnOk);

            tvTitle = view.findViewById(R.id.tvTitle);
            btnCancel = view.findViewById(R.id.btnCancel);

            etEmployeeId = view.findViewById(R.id.etEmployeeId);

            tvTitle.setText(applicationName);

            // getEmployee runs only when validate returns true, which guarantees employee was set
            // from the current input.
            btnOk.setOnClickListener(view -> {
                if (validate(etEmployeeId.getText().toString()))
                    getEmployee();
            });

            btnCancel.setOnClickListener(view -> {
                this.dismiss();
            });
        } catch (Exception e) {
            Debugger.logD("initializeUI " + e.getMessage());
        }
    }

    private void getEmployee() {
        Intent intent = new Intent();
        // Exact, case-sensitive string match. For example, "Cash Advance" opens
        // CashAdvanceListActivity, while "cash advance" matches no label.
        switch (applicationName) {
            case "Leave":
                intent = new Intent(getActivity(), LeaveApplicationsActivity.class);
                break;

            case "Overtime":
                intent = new Intent(getActivity(), OvertimeApplicationsActivity.class);
                break;

            case "Undertime":
                intent = new Intent(getActivity(), UndertimeApplicationsActivity.class);
                break;

            case "Official Business":
                intent = new Intent(getActivity(), OfficialBusinessApplicationsActivity.class);
                break;

            case "Substitute":
                intent = new Intent(getActivity(), SubstituteListActivity.class);
                break;

            case "Cash Advance":
                intent = new Intent(getActivity(), CashAdvanceListActivity.class);
                break;



            case "Work on Holiday":
                intent = new Intent(getActivity(), WorkOnHolidayApplicationsActivity.class);
                break;
            case "Work on Restday":
                intent = new Intent(getActivity(), WorkOnRestdayApplicationsActivity.class);
                break;
        }

        // This putExtra overload requires Employee to be Serializable or Parcelable.
        intent.putExtra("EMPLOYEE", employee);
        startActivity(intent);
    }

    private boolean validate(String system_id) {
        boolean result = true;
        try {
            // sqlEscapeString wraps the code in single quotes and doubles any quote inside it. For
            // example, A'1 becomes 'A''1', which keeps the input inside one SQL string literal.
            String where = "WHERE employee_id = " + DatabaseUtils.sqlEscapeString(system_id) + " ";
            ArrayList<Employee> list = Employee.read(getContext(), where);

            etEmployeeId.setError(null);
            // matches("") is true only for completely empty text, so whitespace counts as input.
            // The query above still runs for empty input, but the empty case is reported first.
            if(etEmployeeId.getText().toString().matches("")) {
                Utility.setMessageDialog("Failed", "Employee Code is required", "", getChildFragmentManager());
                result = false;
            }
            else if(list.size() == 0) {
                Utility.setMessageDialog("Failed", "Invalid employee code", "", getChildFragmentManager());
                result = false;
            }
            else {
                employee = list.get(0);
            }
        }catch (Exception e) {
            ToastNotification.warning(context, context.getString(R.string.pls_contact_support));
            ErrorLogs.save(context, "InputEmployeeIdDialog validate " + e.getMessage());
            result = false;
        } return result;
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    /**
     * Pausing, including when getEmployee's startActivity covers this screen, dismisses the dialog
     * so it is gone when the user comes back.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.dismiss();
    }

    @Override
    public int getTheme() {
        return R.style.full_screen_dialog;
    }

}
