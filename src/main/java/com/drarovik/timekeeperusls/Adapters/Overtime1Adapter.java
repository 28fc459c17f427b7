/*
 * Builds one ListView row per Overtime record, reusing convertView when one is given and otherwise
 * inflating the overtime row layout. Each call sets the date, reason, hours, a colored sync
 * status, one extra line for either the upload date or a sync error, and the employee name when
 * the constructor flag asks for it.
 */
package com.drarovik.timekeeperusls.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drarovik.timekeeperusls.Models.Overtime;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;

import java.util.ArrayList;

public class Overtime1Adapter extends ArrayAdapter<Overtime> {

    /**
     * Set once at construction. When it is false, the name view's visibility and text are left as
     * the layout defines them.
     */
    private boolean showEmployeeName;

    public Overtime1Adapter(Context context, ArrayList<Overtime> overtimes, boolean showEmployeeName) {
        // Resource id 0 is passed because getView inflates its own layout and never uses
        // ArrayAdapter's default single-TextView row.
        super(context, 0, overtimes);

        this.showEmployeeName = showEmployeeName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getItem reads from the list handed to the constructor; a null entry would fail on the
        // first getter below.
        Overtime overtime = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.overtime_listrow, parent, false);
        }

        TextView tvEmployeeName = convertView.findViewById(R.id.tvEmployeeName);
        TextView tvDate = convertView.findViewById(R.id.tvDate);
        TextView tvHours = convertView.findViewById(R.id.tvHours);
        TextView tvReason = convertView.findViewById(R.id.tvReason);
        TextView tvLastSyncedDate = convertView.findViewById(R.id.tvLastSyncedDate);

        tvDate.setText(DateToString.displayFormat(overtime.getDate()));
        tvReason.setText("Reason: " + overtime.getReason());

        double hours = overtime.getHours();
        // Whole hours drop the decimal part: 8.0 prints "Hours: 8", while 7.5 keeps "Hours: 7.5".
        if (hours % 1 == 0) {
            // Hours are whole, remove decimal
            tvHours.setText("Hours: " + String.valueOf((int) hours));
        } else {
            // Hours have a decimal part
            tvHours.setText("Hours: " + String.valueOf(hours));
        }

        TextView tvSyncStatus = convertView.findViewById(R.id.tvSyncStatus);

        String syncStatus;

        if (overtime.isSync()) {
            tvSyncStatus.setTextColor(getContext().getResources().getColor(R.color.alreadySynced));
            syncStatus = "Synced";
        } else {
            tvSyncStatus.setTextColor(getContext().getResources().getColor(R.color.notYetSynced));
            syncStatus = "Not Synced";
        }

        // The upload date is shown only for synced records that have a date. Otherwise a non-null
        // error message is shown in the pending color, and with neither the line is hidden. Each
        // branch sets visibility because convertView may be a reused row.
        if (overtime.getLastSyncedDate() != null && overtime.isSync()) {
            tvLastSyncedDate.setVisibility(View.VISIBLE);
            tvLastSyncedDate.setText("Upload Date: " + overtime.getLastSyncedDate());
            tvLastSyncedDate.setTextColor(getContext().getResources().getColor(R.color.alreadySynced));
        } else if (overtime.getSyncErrorMessage() != null){
            tvLastSyncedDate.setVisibility(View.VISIBLE);
            tvLastSyncedDate.setText(overtime.getSyncErrorMessage());
            tvLastSyncedDate.setTextColor(getContext().getResources().getColor(R.color.pending));
        }
        else {
            tvLastSyncedDate.setVisibility(View.GONE);
        }

        tvSyncStatus.setText(syncStatus);

        if (showEmployeeName) {
            // Show employee name and set its value
            tvEmployeeName.setVisibility(View.VISIBLE);
            tvEmployeeName.setText(overtime.getEmployeeName());
        }

        return convertView;
    }
}
