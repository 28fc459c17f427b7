package com.drarovik.timekeeperusls.DialogFragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.drarovik.timekeeperusls.Models.DeviceSettings;

import java.util.ArrayList;

/**
 * Lists the request types enabled in the device settings and hands the chosen one to the employee
 * ID dialog.
 */
public class SelectApplicationDialog extends DialogFragment {

    private DeviceSettings deviceSettings;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ArrayList<String> arrayList = new ArrayList<>();

        // Must run before the checks below, which read the deserialized settings; it parses the
        // JSON stored under DEVICE_SETTINGS.
        loadDeviceSettings(getContext());

        // Each enabled flag adds one label, and the order of these checks fixes the order of the
        // list.
        if(deviceSettings.getVisibleMenuItems().isLeave()) arrayList.add("Leave");
        if(deviceSettings.getVisibleMenuItems().isOvertime()) arrayList.add("Overtime");
        if(deviceSettings.getVisibleMenuItems().isUnderTime()) arrayList.add("Undertime");
        if(deviceSettings.getVisibleMenuItems().isWorkOnRestDay()) arrayList.add("Work on Restday");
        if(deviceSettings.getVisibleMenuItems().isWorkOnHoliday()) arrayList.add("Work on Holiday");
        if(deviceSettings.getVisibleMenuItems().isOfficialBusiness()) arrayList.add("Official Business");
        if(deviceSettings.getVisibleMenuItems().isSubstitute()) arrayList.add("Substitute");
        if(deviceSettings.getVisibleMenuItems().isCashAdvance()) arrayList.add("Cash Advance");

        // setItems takes an array; the lambda below uses it to map the tapped index back to its
        // label.
        String[] itemArray = new String[arrayList.size()];
        for(int i = 0; i < arrayList.size(); i++) {
            itemArray[i] = arrayList.get(i);
        }

        // Set the dialog title and items
        builder.setTitle("Select Application")
                .setItems(itemArray, (dialog, which) -> {

                    Bundle bundle = new Bundle();
                    // The label itself is passed on, so the next dialog receives names such as
                    // "Work on Restday".
                    bundle.putString("APPLICATION_NAME", itemArray[which]);

                    // Open the second dialog
                    InputEmployeeIdDialog dialog2 = new InputEmployeeIdDialog();
                    dialog2.setArguments(bundle);
                    // The employee ID dialog is shown from the same fragment manager, with a fixed
                    // tag.
                    dialog2.show(getFragmentManager(), "EMPLOYEE_SYSTEM_ID");
                });

        // Create and return the AlertDialog
        return builder.create();
    }

    public void loadDeviceSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String deviceSettingsStr = prefs.getString("DEVICE_SETTINGS", "");

        Gson gson = new Gson();
        deviceSettings = gson.fromJson(deviceSettingsStr, DeviceSettings.class);
    }
}
