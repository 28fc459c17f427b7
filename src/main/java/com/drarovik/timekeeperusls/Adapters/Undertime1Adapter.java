/*
 * Builds ListView rows from Undertime records through ArrayAdapter, showing the date, reason,
 * hours, sync status, and either an upload date or a sync error. getView reuses a row view when
 * one is passed back in, otherwise inflates undertime_listrow, then fills it for the item at that
 * position. The employee name is written only when the adapter was built with showEmployeeName
 * set.
 */
package com.drarovik.timekeeperusls.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drarovik.timekeeperusls.Models.Undertime;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;

import java.util.ArrayList;

public class Undertime1Adapter extends ArrayAdapter<Undertime> {

    /**
     * Fixed at construction. When false, getView leaves tvEmployeeName as the layout defines it.
     */
    private boolean showEmployeeName;

    public Undertime1Adapter(Context context, ArrayList<Undertime> undertimeArrayList,
                             boolean showEmployeeName) {
        // Resource id 0 is passed because getView inflates undertime_listrow itself and never uses
        // ArrayAdapter's default view.
        super(context, 0, undertimeArrayList);
        this.showEmployeeName = showEmployeeName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Undertime undertime = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.undertime_listrow,
                    parent, false);
        }

        // Lookup view for data population
        TextView tvEmployeeName = convertView.findViewById(R.id.tvEmployeeName);
        // These views are looked up again on every call, including for reused rows.
        TextView tvDate = convertView.findViewById(R.id.tvDate);
        TextView tvHours = convertView.findViewById(R.id.tvHours);
        TextView tvReason = convertView.findViewById(R.id.tvReason);
        TextView tvLastSyncedDate = convertView.findViewById(R.id.tvLastSyncedDate);

        tvDate.setText(DateToString.displayFormat(undertime.getDate()));
        tvReason.setText("Reason: " + undertime.getReason());

        double hours = undertime.getHours();
        // Whole numbers drop the decimal part. For example, 8.0 gives "Hours: 8" and 2.5 gives
        // "Hours: 2.5".
        if (hours % 1 == 0) {
            tvHours.setText("Hours: " + String.valueOf((int) hours));
        } else {
            tvHours.setText("Hours: " + String.valueOf(hours));
        }

        String syncStatus;
        TextView tvSyncStatus = convertView.findViewById(R.id.tvSyncStatus);
        // The text and the color come from the same flag: the alreadySynced color with "Synced",
        // or the notYetSynced color with "Not Synced".
        if (undertime.isSync()) {
            tvSyncStatus.setTextColor(this.getContext().getResources().getColor(R.color.alreadySynced));
            syncStatus = "Synced";
        } else {
            tvSyncStatus.setTextColor(this.getContext().getResources().getColor(R.color.notYetSynced));
            syncStatus = "Not Synced";
        }

        // The upload date needs both a synced record and a non-null date. For example, a synced
        // record with no date but with an error message falls through and shows the error in the
        // pending color.
        if (undertime.getLastSyncedDate() != null && undertime.isSync()) {
            tvLastSyncedDate.setVisibility(View.VISIBLE);
            tvLastSyncedDate.setText("Upload Date: " + undertime.getLastSyncedDate());
            tvLastSyncedDate.setTextColor(this.getContext().getResources().getColor(R.color.alreadySynced));
        } else {
            if (undertime.getSyncErrorMessage() != null) {
                tvLastSyncedDate.setVisibility(View.VISIBLE);
                tvLastSyncedDate.setText(undertime.getSyncErrorMessage());
                tvLastSyncedDate.setTextColor(this.getContext().getResources().getColor(R.color.pending));
            } else {
                // With neither an upload date nor an error message to show, the line takes no
                // space.
                tvLastSyncedDate.setVisibility(View.GONE);
            }
        }

        tvSyncStatus.setText(syncStatus);

        // There is no else branch, so with the flag off nothing touches tvEmployeeName and it
        // keeps the layout's visibility and text.
        if (showEmployeeName) {
            tvEmployeeName.setVisibility(View.VISIBLE);
            tvEmployeeName.setText(undertime.getEmployeeName());
        }

        // Return the completed view to render on screen
        return convertView;
    }
}
