/*
 * Menu screen that lists the request types and opens the matching request-list activity when one
 * of them is tapped. onCreateView inflates the layout and then wires five click targets, each
 * starting its own activity with no extras. Errors during setup are shown in an error dialog
 * instead of being thrown.
 */
package com.drarovik.timekeeperusls.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.drarovik.timekeeperusls.Activities.LeaveRequestsActivity;
import com.drarovik.timekeeperusls.Activities.OvertimeRequestsActivity;
import com.drarovik.timekeeperusls.Activities.UnderTimeRequestsActivity;
import com.drarovik.timekeeperusls.Activities.WorkOnHolidayRequestsActivity;
import com.drarovik.timekeeperusls.Activities.WorkOnRestDayRequestsActivity;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Utility;

public class SelectRequestTypeFragment extends Fragment {

    /**
     * Set in onCreateView and read by initializeViews, so it must be inflated before any listener
     * is attached.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // If inflation fails, view stays null and null is returned after the error dialog is
        // shown.
        try {
            view = inflater.inflate(R.layout.select_request_type_fragment, container, false);
            initializeViews();
        } catch (Exception e) {
            Utility.showError(getFragmentManager(), "Error SelectRequestTypeFragment onCreateView: \n" + e.toString());
        }

        return view;
    }

    /**
     * Each row opens its activity through an explicit intent with no data. Official-business
     * requests have no row here. If any findViewById returns null, the rows after it stay unwired
     * and the error dialog is shown.
     */
    private void initializeViews() {
        try {
            view.findViewById(R.id.llLeave).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), LeaveRequestsActivity.class);
                    startActivity(intent);
                }
            });
            view.findViewById(R.id.llOvertime).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), OvertimeRequestsActivity.class);
                    startActivity(intent);
                }
            });
            view.findViewById(R.id.llUnderTime).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), UnderTimeRequestsActivity.class);
                    startActivity(intent);
                }
            });

            view.findViewById(R.id.llWorkOnRestDay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), WorkOnRestDayRequestsActivity.class);
                    startActivity(intent);
                }
            });
            view.findViewById(R.id.llWorkOnHoliday).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), WorkOnHolidayRequestsActivity.class);
                    startActivity(intent);
                }
            });
        } catch (Exception e) {
            Utility.showError(getFragmentManager(), "Error initializing views: \n" + e.toString());
        }
    }
}
