/*
 * Shows an existing employee log passed in the arguments (picture, name, date, time and type) and
 * lets the user either continue or switch the log to the opposite type and save. The boolean
 * "FROM_TIME_IN" picks which host activity receives the choice: TimeIn when true,
 * TimeInOutWithoutCameraActivity otherwise. The dialog must therefore be hosted by that activity,
 * or the cast in the click handler throws. Both buttons call the host first and then dismiss.
 */
package com.drarovik.timekeeperusls.DialogFragments;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.drarovik.timekeeperusls.Activities.TimeIn;
import com.drarovik.timekeeperusls.Activities.TimeInOutWithoutCameraActivity;
import com.drarovik.timekeeperusls.Models.EmployeeLogs;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.ImageHandler;

public class ExistingLogDialog extends DialogFragment {

    private View view;
    private Context context;
    private Bundle bundle;
    private EditText etSystemId;
    private int selectedApplication;
    private boolean isFromTimeIn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        bundle = getArguments();
        view = inflater.inflate(R.layout.dialog_existing_logs, container, false);
        context = getContext();
        initializeUI();

        return view;
    }

    private void initializeUI()
    {
        // "EMPLOYEE_LOGS" must hold an EmployeeLogs parcelable; a missing entry gives null, and
        // the text setters below would throw.
        EmployeeLogs employeeLogs = bundle.getParcelable("EMPLOYEE_LOGS");
        isFromTimeIn = bundle.getBoolean("FROM_TIME_IN");

        ImageView logImg = (ImageView) view.findViewById(R.id.logImg);
        TextView tvName = (TextView) view.findViewById(R.id.tvName);
        TextView tvDate = (TextView) view.findViewById(R.id.tvDate);
        TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
        TextView tvType = (TextView) view.findViewById(R.id.tvType);
        // Starts empty so that a failed image read leaves zero bytes; decodeByteArray then returns
        // null and the ImageView shows no picture instead of crashing.
        byte[] bytes = {};

        try {
            bytes = ImageHandler.getImageByPath(employeeLogs.getLogImg());
        }
        catch (Exception e){
            Debugger.logD(e.toString());
        }

        logImg.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        tvName.setText(employeeLogs.employeeObject.getFullName2());
        tvDate.setText(employeeLogs.getDate());
        tvTime.setText(employeeLogs.getLogTime());
        tvType.setText(employeeLogs.getLogType());

        Button btnContinue = (Button) view.findViewById(R.id.btnContinue);
        Button btnChangeLog = (Button) view.findViewById(R.id.btnChangeLog);

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Continue keeps the log as it is and reports onNegativeSelect to the host.
                if(isFromTimeIn){
                    ((TimeIn)getActivity()).onNegativeSelect();
                }else {
                    ((TimeInOutWithoutCameraActivity) getActivity()).onNegativeSelect();
                }
                dismiss();
            }
        });

        // The label names the opposite type, e.g. a log of type "IN" gives "Change Type to OUT and
        // Save Log".
        btnChangeLog.setText("Change Type to " + reverseType(employeeLogs.getLogType()) + " and Save Log");

        btnChangeLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onPositiveSelect passes the choice to take the reversed type on to the host.
                if(isFromTimeIn){
                    ((TimeIn)getActivity()).onPositiveSelect();
                }else {
                    ((TimeInOutWithoutCameraActivity) getActivity()).onPositiveSelect();
                }
                dismiss();
            }
        });
    }

    /**
     * Any value other than exactly "IN" maps to "IN", so "IN" gives "OUT" and "OUT" gives "IN".
     * logType must not be null, since equals is called on it.
     */
    private String reverseType(String logType){
        return logType.equals("IN") ? "OUT" : "IN";
    }
}
