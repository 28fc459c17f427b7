/*
 * Binds OfficialBusiness records into list rows, reusing the leave_listrow layout and the same
 * field ids as the leave list. getView resets four date fields to visible. A whole-day record then
 * shows its day count and date range, while an 'hours' record shows one date with a time range.
 * Every row then gets sync status text and colour, an upload-date or error line, and the employee
 * name when that is enabled.
 */
package com.drarovik.timekeeperusls.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drarovik.timekeeperusls.Models.OfficialBusiness;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateStringToDate;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.ArrayList;

public class OfficialBusiness1Adapter extends ArrayAdapter<OfficialBusiness> {
    /**
     * Fixed at construction; when true, the employee name is added to each row.
     */
    private boolean showEmployeeName = false;

    public OfficialBusiness1Adapter(Context context, ArrayList<OfficialBusiness> users, boolean showEmployeeName) {
        // The resource id 0 is never used, because getView inflates leave_listrow itself.
        super(context, 0, users);
        this.showEmployeeName = showEmployeeName;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        OfficialBusiness officialBusiness = getItem(position);

        if (convertView == null) {
            // This layout is shared with the leave list, so ids such as tvDaysLeave and
            // tvHalfDayDate also hold the official business fields.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.leave_listrow, parent, false);
        }
            TextView tvEmployeeName = (TextView) convertView.findViewById(R.id.tvEmployeeName);
            TextView tvHalfDayDate = (TextView) convertView.findViewById(R.id.tvHalfDayDate);
            TextView tvHalfDayTimeRange = (TextView) convertView.findViewById(R.id.tvHalfDayTimeRange);
            TextView tvDaysLeave= (TextView) convertView.findViewById(R.id.tvDaysLeave);
            TextView tvLeaveDates= (TextView) convertView.findViewById(R.id.tvLeaveDates);
            TextView tvLastSyncedDate= (TextView) convertView.findViewById(R.id.tvLastSyncedDate);


            // Recycled rows can come back with some of these fields hidden, so all four are shown
            // before the branch below hides the pair it does not use.
            tvHalfDayDate.setVisibility(View.VISIBLE);
            tvHalfDayTimeRange.setVisibility(View.VISIBLE);
            tvDaysLeave.setVisibility(View.VISIBLE);
            tvLeaveDates.setVisibility(View.VISIBLE);


        if (officialBusiness.getDay().equals("whole")){

            TextView tvDaysLeave1 = (TextView) convertView.findViewById(R.id.tvDaysLeave);

            // The day count is printed only when it is whole: 2.0 gives '2 Days' and 1.0 gives '1
            // Day'. A value with a fraction, such as 0.5, yields 0.
            int days = officialBusiness.getDaysLeave() % 1 == 0 ? (int)officialBusiness.getDaysLeave() : 0;
            String day = (days == 1) ? " Day" : " Days";

            tvDaysLeave1.setText(Integer.toString(days) + day);

            TextView tvLeaveDates1 = (TextView) convertView.findViewById(R.id.tvLeaveDates);
            tvLeaveDates1.setText(Utility.dateFromDateToDisplay(officialBusiness.getDateFrom(), officialBusiness.getDateTo()));

            tvHalfDayDate.setVisibility(View.GONE);

            tvHalfDayTimeRange.setVisibility(View.GONE);

        }else if (officialBusiness.getDay().equals("hours")) {

            TextView tvHalfDayDate1 = (TextView) convertView.findViewById(R.id.tvHalfDayDate);
            // An hours record takes its single date from getDateFrom, since it has no separate
            // half-day date field.
            tvHalfDayDate1.setText(Utility.dateDisplay(officialBusiness.getDateFrom()));

            TextView tvHalfDayTimeRange1 = (TextView) convertView.findViewById(R.id.tvHalfDayTimeRange);
            // The start and end times are parsed and formatted again before being joined as 'From
            // <start> to <end>'.
            tvHalfDayTimeRange1.setText("From " + DateToString.timeDisplayFormat(DateStringToDate.timeDisplayFormat(officialBusiness.getTimeFrom()))
                    + " to " + DateToString.timeDisplayFormat(DateStringToDate.timeDisplayFormat(officialBusiness.getTimeTo())));

            tvDaysLeave.setVisibility(View.GONE);
            tvLeaveDates.setVisibility(View.GONE);

        }

        TextView tvSyncStatus = (TextView)convertView.findViewById(R.id.tvSyncStatus);
        String status = "";

        if (officialBusiness.isSync()){
            tvSyncStatus.setTextColor(getContext().getResources().getColor(R.color.alreadySynced));
            status = "Synced";
        } else {
            tvSyncStatus.setTextColor(getContext().getResources().getColor(R.color.notYetSynced));
            status = "Not Synced";
        }

        // A synced record with an upload date shows that date. Otherwise a non-null error message
        // takes the line in the pending colour, and with neither the line is hidden.
        if (officialBusiness.getLastSyncedDate() != null && officialBusiness.isSync()){
            tvLastSyncedDate.setVisibility(View.VISIBLE);
            tvLastSyncedDate.setText("Upload Date: " + officialBusiness.getLastSyncedDate());
            tvLastSyncedDate.setTextColor(getContext().getResources().getColor(R.color.alreadySynced));
        } else if (officialBusiness.getSyncErrorMessage() != null){
            tvLastSyncedDate.setVisibility(View.VISIBLE);
            tvLastSyncedDate.setText(officialBusiness.getSyncErrorMessage());
            tvLastSyncedDate.setTextColor(getContext().getResources().getColor(R.color.pending));
        } else {
            tvLastSyncedDate.setVisibility(View.GONE);
        }

        tvSyncStatus.setText(status);

        if (showEmployeeName) {
            tvEmployeeName.setVisibility(View.VISIBLE);
            tvEmployeeName.setText(officialBusiness.getEmployeeName());
        }

        return convertView;
    }
}
