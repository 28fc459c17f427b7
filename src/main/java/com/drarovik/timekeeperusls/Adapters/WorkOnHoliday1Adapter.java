/*
 * Turns WorkOnHoliday records into ListView rows through ArrayAdapter, showing the date, reason,
 * hours, sync status, and either the upload date or the last sync error. getView fills a reused
 * row view when given one, otherwise inflates workonholiday_listrow, then writes each field for
 * the item at that position. The employee name appears only when the adapter was created with
 * showEmployeeName true.
 */
package com.drarovik.timekeeperusls.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drarovik.timekeeperusls.Models.WorkOnHoliday;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;

import java.util.ArrayList;

public class WorkOnHoliday1Adapter extends ArrayAdapter<WorkOnHoliday> {

    /**
     * Set once in the constructor. When false, getView never touches tvEmployeeName.
     */
    private boolean showEmployeeName;

    public WorkOnHoliday1Adapter(Context context, ArrayList<WorkOnHoliday> workOnHolidayArrayList,
                                 boolean showEmployeeName) {
        // Passing 0 as the resource works because getView always inflates its own layout.
        super(context, 0, workOnHolidayArrayList);
        this.showEmployeeName = showEmployeeName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        WorkOnHoliday workOnHoliday = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.workonholiday_listrow,
                    parent, false);
        }

        // Lookup view for data population
        TextView tvEmployeeName = convertView.findViewById(R.id.tvEmployeeName);
        // These lookups run on every getView call, even for reused rows.
        TextView tvDate = convertView.findViewById(R.id.tvDate);
        TextView tvHours = convertView.findViewById(R.id.tvHours);
        TextView tvReason = convertView.findViewById(R.id.tvReason);
        TextView tvLastSyncedDate = convertView.findViewById(R.id.tvLastSyncedDate);

        tvDate.setText(DateToString.displayFormat(workOnHoliday.getDate()));
        tvReason.setText("Reason: " + workOnHoliday.getReason());
        double hours = workOnHoliday.getHours();
        // Checks for a zero fractional part. For example, 4.0 becomes "Hours: 4", while 1.5 stays
        // "Hours: 1.5".
        if (hours % 1 == 0) {
            tvHours.setText("Hours: " + String.valueOf((int) hours));
        } else {
            tvHours.setText("Hours: " + String.valueOf(hours));
        }

        String syncStatus;
        TextView tvSyncStatus = convertView.findViewById(R.id.tvSyncStatus);
        // The sync flag picks both the label and its color, alreadySynced or notYetSynced.
        if (workOnHoliday.isSync()) {
            tvSyncStatus.setTextColor(this.getContext().getResources().getColor(R.color.alreadySynced));
            syncStatus = "Synced";
        } else {
            tvSyncStatus.setTextColor(this.getContext().getResources().getColor(R.color.notYetSynced));
            syncStatus = "Not Synced";
        }

        // Both the synced flag and a non-null upload date are required. An unsynced record with a
        // stored date goes to the error branch instead.
        if (workOnHoliday.getLastSyncedDate() != null && workOnHoliday.isSync()) {
            tvLastSyncedDate.setVisibility(View.VISIBLE);
            tvLastSyncedDate.setText("Upload Date: " + workOnHoliday.getLastSyncedDate());
            tvLastSyncedDate.setTextColor(this.getContext().getResources().getColor(R.color.alreadySynced));
        } else {
            // A non-null error message takes the line in the pending color. With no message the
            // line is hidden.
            if (workOnHoliday.getSyncErrorMessage() != null) {
                tvLastSyncedDate.setVisibility(View.VISIBLE);
                tvLastSyncedDate.setText(workOnHoliday.getSyncErrorMessage());
                tvLastSyncedDate.setTextColor(this.getContext().getResources().getColor(R.color.pending));
            } else {
                tvLastSyncedDate.setVisibility(View.GONE);
            }
        }

        tvSyncStatus.setText(syncStatus);

        // Without the flag, the name view keeps its layout defaults.
        if (showEmployeeName) {
            tvEmployeeName.setVisibility(View.VISIBLE);
            tvEmployeeName.setText(workOnHoliday.getEmployeeName());
        }

        // Return the completed view to render on screen
        return convertView;
    }
}
