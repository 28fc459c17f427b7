/*
 * Lists work-on-holiday requests as cards showing employee name, formatted date, hours and reason.
 * Tapping a card opens WorkOnHolidayApprovalRequestActivity, with that entry packed into the
 * Intent extras as a Parcelable under "WORK_ON_HOLIDAY". The adapter holds the caller's list by
 * reference and inflates each row with the parent's context.
 */
package com.drarovik.timekeeperusls.Adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.timekeeperusls.Activities.WorkOnHolidayApprovalRequestActivity;
import com.drarovik.timekeeperusls.Models.WorkOnHoliday;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;

import java.util.ArrayList;

public class WorkOnHolidayRequestsAdapter extends RecyclerView.Adapter<WorkOnHolidayRequestsAdapter.ViewHolder> {
    /**
     * Used only to build and start the Intent when a card is tapped.
     */
    private Context context;
    /**
     * The caller's list, held by reference. Both binding and the click handler index into it.
     */
    private ArrayList<WorkOnHoliday> workOnHolidayArrayList;

    public WorkOnHolidayRequestsAdapter(Context context, ArrayList<WorkOnHoliday> workOnHolidayArrayList) {
        this.context = context;
        this.workOnHolidayArrayList = workOnHolidayArrayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflating with the parent's context picks up the hosting view's theme. The stored
        // context is kept for starting the activity.
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View itemView = layoutInflater.inflate(R.layout.work_on_holiday_request_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

        WorkOnHoliday workOnHoliday = workOnHolidayArrayList.get(position);
        holder.tvEmployeeName.setText(workOnHoliday.getEmployeeName());
        // The date goes through DateToString.displayFormat before display.
        holder.tvDate.setText(DateToString.displayFormat(workOnHoliday.getDate()));
        // The hours value is turned into text by Java string concatenation and followed by "
        // hrs.", so a value of 8 shows as "8 hrs.".
        holder.tvHours.setText(workOnHoliday.getHours() + " hrs.");
        holder.tvReason.setText(workOnHoliday.getReason());

        // A new listener is set on every bind, replacing the one a recycled card held for its
        // previous entry.
        holder.cvWorkOnHolidayRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent workOnHolidayApprovalRequestActivity = new Intent(context, WorkOnHolidayApprovalRequestActivity.class);
                Bundle bundle = new Bundle();
                // At tap time the entry is fetched again from the list, using the position
                // captured when the row was bound.
                WorkOnHoliday workOnHoliday = workOnHolidayArrayList.get(position);
                // The entry travels in the Intent extras under this key, as a Parcelable.
                bundle.putParcelable("WORK_ON_HOLIDAY", (Parcelable) workOnHoliday);
                workOnHolidayApprovalRequestActivity.putExtras(bundle);
                context.startActivity(workOnHolidayApprovalRequestActivity);
            }
        });
    }

    @Override
    public int getItemCount() {
        return workOnHolidayArrayList.size();
    }

    /**
     * Caches the four text views and the card once per inflated row, so binding reuses them.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvEmployeeName, tvDate, tvHours, tvReason;
        CardView cvWorkOnHolidayRequest;
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvEmployeeName = itemView.findViewById(R.id.tvEmployeeName);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvHours = itemView.findViewById(R.id.tvHours);
            tvReason = itemView.findViewById(R.id.tvReason);
            cvWorkOnHolidayRequest = itemView.findViewById(R.id.cvWorkOnHolidayRequest);
        }
    }
}
