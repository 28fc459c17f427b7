/*
 * Binds Leave records into list rows through ArrayAdapter, inflating leave_listrow only when no
 * recycled row is passed in. getView first makes the four date fields visible, then hides the pair
 * that the leave's day kind does not use. A whole-day leave shows a day count and a date range,
 * and a half-day leave shows one date and a time range. Each row then gets sync status text and
 * colour, an upload-date or error line, the employee name when enabled, and the leave type.
 */
package com.drarovik.timekeeperusls.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drarovik.timekeeperusls.Models.Leave;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateStringToDate;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.ArrayList;

public class Leave1Adapter extends ArrayAdapter<Leave> {
    /**
     * Set once in the constructor; when true, each row also shows the employee's name.
     */
    private boolean showEmployeeName = false;

    public Leave1Adapter(Context context, ArrayList<Leave> users, boolean showEmployeeName) {
        // A resource id of 0 is accepted because getView inflates its own layout and never uses
        // ArrayAdapter's default TextView row.
        super(context, 0, users);
        this.showEmployeeName = showEmployeeName;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        Leave leave = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.leave_listrow, parent, false);
        }
            TextView tvEmployeeName = (TextView) convertView.findViewById(R.id.tvEmployeeName);
            TextView tvHalfDayDate = (TextView) convertView.findViewById(R.id.tvHalfDayDate);
            TextView tvHalfDayTimeRange = (TextView) convertView.findViewById(R.id.tvHalfDayTimeRange);
            TextView tvDaysLeave= (TextView) convertView.findViewById(R.id.tvDaysLeave);
            TextView tvLeaveDates= (TextView) convertView.findViewById(R.id.tvLeaveDates);
            TextView tvLastSyncedDate= (TextView) convertView.findViewById(R.id.tvLastSyncedDate);

            // Rows are recycled, so a row can arrive with fields hidden by an earlier bind. Making
            // all four visible first lets each branch below hide only what its leave kind does not
            // use.
            tvHalfDayDate.setVisibility(View.VISIBLE);

            tvHalfDayTimeRange.setVisibility(View.VISIBLE);

            tvDaysLeave.setVisibility(View.VISIBLE);

            tvLeaveDates.setVisibility(View.VISIBLE);


        if (leave.getDay().equals("whole")){

            TextView tvDaysLeave1 = (TextView) convertView.findViewById(R.id.tvDaysLeave);

            // The count is shown only when it is a whole number: 3.0 gives '3 Days' and 1.0 gives
            // '1 Day'. A value with a fraction, such as 2.5, yields 0.
            int days = leave.getDaysLeave() % 1 == 0 ? (int)leave.getDaysLeave() : 0;
            String day = (days == 1) ? " Day" : " Days";

            tvDaysLeave1.setText(Integer.toString(days) + day);

            TextView tvLeaveDates1 = (TextView) convertView.findViewById(R.id.tvLeaveDates);
            tvLeaveDates1.setText(Utility.dateFromDateToDisplay(leave.getDateFrom(), leave.getDateTo()));

            tvHalfDayDate.setVisibility(View.GONE);

            tvHalfDayTimeRange.setVisibility(View.GONE);

        }else if (leave.getDay().equals("half")) {

            TextView tvHalfDayDate1 = (TextView) convertView.findViewById(R.id.tvHalfDayDate);
            tvHalfDayDate1.setText(Utility.dateDisplay(leave.getHalfDayDate()));

            TextView tvHalfDayTimeRange1 = (TextView) convertView.findViewById(R.id.tvHalfDayTimeRange);
            // Each time string is parsed into a date and then formatted again for display, which
            // gives text of the form 'From <start> to <end>'.
            tvHalfDayTimeRange1.setText("From " + DateToString.timeDisplayFormat(DateStringToDate.timeDisplayFormat(leave.getTimeFrom()))
                    + " to " + DateToString.timeDisplayFormat(DateStringToDate.timeDisplayFormat(leave.getTimeTo())));

            tvDaysLeave.setVisibility(View.GONE);

            tvLeaveDates.setVisibility(View.GONE);

        }

        TextView tvSyncStatus = (TextView)convertView.findViewById(R.id.tvSyncStatus);
        String status = "";

        if (leave.isSync()){
            tvSyncStatus.setTextColor(getContext().getResources().getColor(R.color.alreadySynced));
            status = "Synced";
        } else {
            tvSyncStatus.setTextColor(getContext().getResources().getColor(R.color.notYetSynced));
            status = "Not Synced";
        }

        // The upload date is shown when the leave is synced and has a date. Otherwise a non-null
        // error message takes the line in the pending colour, and with neither the line is hidden.
        if (leave.getLastSyncedDate() != null && leave.isSync()){
            tvLastSyncedDate.setVisibility(View.VISIBLE);
            tvLastSyncedDate.setText("Upload Date: " + leave.getLastSyncedDate());
            tvLastSyncedDate.setTextColor(getContext().getResources().getColor(R.color.alreadySynced));
        } else if (leave.getSyncErrorMessage() != null){
            tvLastSyncedDate.setVisibility(View.VISIBLE);
            tvLastSyncedDate.setText(leave.getSyncErrorMessage());
            tvLastSyncedDate.setTextColor(getContext().getResources().getColor(R.color.pending));
        } else {
            tvLastSyncedDate.setVisibility(View.GONE);
        }

        tvSyncStatus.setText(status);

        if (showEmployeeName) {
            tvEmployeeName.setVisibility(View.VISIBLE);
            tvEmployeeName.setText(leave.getEmployeeName());
        }



        // This is set on every row whatever the day kind, with the prefix 'Leave Type: '.
        TextView tvLeaveType = (TextView) convertView.findViewById(R.id.tvLeaveType);
        tvLeaveType.setText("Leave Type: " + leave.getLeaveTypeName());


        return convertView;
    }
}
