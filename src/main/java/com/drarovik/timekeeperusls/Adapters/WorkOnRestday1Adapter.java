/*
 * Renders work-on-rest-day records as rows of a list-backed ArrayAdapter, showing date, reason,
 * hours, sync state and an optional employee name. The list goes to the ArrayAdapter superclass,
 * and getView reads items through getItem. getView reuses convertView when one is given and
 * rebinds every field so that a reused row shows no stale values. showEmployeeName is fixed at
 * construction and decides whether the name line is filled in.
 */
package com.drarovik.timekeeperusls.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drarovik.timekeeperusls.Models.WorkOnRestday;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;

import java.util.ArrayList;

public class WorkOnRestday1Adapter extends ArrayAdapter<WorkOnRestday> {


    /**
     * Fixed for the adapter's life, so every row, reused or new, gets the same name handling.
     */
    private boolean showEmployeeName;

    public WorkOnRestday1Adapter(Context context,  ArrayList<WorkOnRestday> workOnRestdayArrayList, boolean showEmployeeName) {
        // The resource id is 0 because getView inflates its own layout and never relies on the
        // superclass's default row.
        super(context, 0, workOnRestdayArrayList);


        this.showEmployeeName = showEmployeeName;
    }


    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {

        WorkOnRestday thisObject = getItem(pos);//get single object

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.workonrestday_listrow, parent, false);//row layout design
        }
        //get text views of custom layout
        TextView tvEmployeeName = (TextView) convertView.findViewById(R.id.tvEmployeeName);
        TextView tvDate = (TextView) convertView.findViewById(R.id.tvDate);
        TextView tvHours = (TextView) convertView.findViewById(R.id.tvHours);
        TextView tvReason = (TextView) convertView.findViewById(R.id.tvReason);
        TextView tvLastSyncedDate = (TextView) convertView.findViewById(R.id.tvLastSyncedDate);
        tvDate.setText(DateToString.displayFormat(thisObject.getDate()));

        tvReason.setText("Reason: " + thisObject.getReason());
        double hours = thisObject.getHours();

        // hours % 1 == 0 tests for no fractional part. For example, 8.0 is shown as "Hours: 8" and
        // 7.5 as "Hours: 7.5".
        if (hours %1==0) {
            //val is int
            tvHours.setText("Hours: " + String.valueOf((int)hours));

        }else{
            //val is not int
            tvHours.setText("Hours: " + String.valueOf(hours));

        }

        TextView tvSyncStatus = convertView.findViewById(R.id.tvSyncStatus);

        String tvStatus = "";
        // The status colour is set here, but the text is only applied at the end, after the
        // upload-date branch.
        if(thisObject.isSync()){
            tvSyncStatus.setTextColor(getContext().getResources().getColor(R.color.alreadySynced));
            tvStatus = "Synced";
        }else{
            tvSyncStatus.setTextColor(getContext().getResources().getColor(R.color.notYetSynced));
            tvStatus = "Not Synced";
        }

        //Upload Date-------------------
        if(thisObject.getLastSyncedDate()!=null && thisObject.isSync()){
            tvLastSyncedDate.setVisibility(View.VISIBLE);
            tvLastSyncedDate.setText("Upload Date: "+thisObject.getLastSyncedDate());
            tvLastSyncedDate.setTextColor(getContext().getResources().getColor(R.color.alreadySynced));
        }else if(thisObject.getSyncErrorMessage()!=null){
            tvLastSyncedDate.setVisibility(View.VISIBLE);
            tvLastSyncedDate.setText(thisObject.getSyncErrorMessage());
            tvLastSyncedDate.setTextColor(getContext().getResources().getColor(R.color.pending));
        }else {
            // The line must be hidden explicitly because a reused row may still be visible from an
            // earlier record.
            tvLastSyncedDate.setVisibility(View.GONE);
        }
        tvSyncStatus.setText(tvStatus);

        // When the flag is false, the name view is left untouched and keeps its visibility and
        // text from the layout.
        if(showEmployeeName){
            tvEmployeeName.setVisibility(View.VISIBLE);
            tvEmployeeName.setText(thisObject.getEmployeeName());
        }


        return convertView;
    }



}
