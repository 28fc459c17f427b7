/*
 * Shows work-on-rest-day requests as cards in a RecyclerView and opens the approval screen for the
 * card that is tapped. The adapter keeps the list and Context given to its constructor.
 * onCreateViewHolder inflates a card row and caches its views in a ViewHolder, and
 * onBindViewHolder fills those views from the item at that position and attaches the click
 * handler. The list is kept as passed, so changes to it appear only after the caller notifies the
 * adapter.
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

import com.drarovik.timekeeperusls.Activities.WorkOnRestDayApprovalRequestActivity;
import com.drarovik.timekeeperusls.Models.WorkOnRestday;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;

import java.util.ArrayList;

public class WorkOnRestDaysRequestsAdapter extends RecyclerView.Adapter<WorkOnRestDaysRequestsAdapter.ViewHolder> {


    /**
     * Stored as passed, not copied. getItemCount and binding read it directly, so it must not be
     * null.
     */
    private ArrayList<WorkOnRestday> workOnRestDayArrayList;
    /**
     * Used as the source of the approval Intent and to start that activity from a card tap.
     */
    private Context context;

    public WorkOnRestDaysRequestsAdapter(Context context, ArrayList<WorkOnRestday> workOnRestdayArrayList) {
        this.context = context;
        this.workOnRestDayArrayList = workOnRestdayArrayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        //going inflate list row layout first
        View contactView = inflater.inflate(R.layout.work_on_rest_day_request_item, parent, false);

        ViewHolder viewHolder = new ViewHolder(contactView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int position) {
        // The item is read once per bind for the text fields. The click handler reads the list
        // again at tap time.
        final WorkOnRestday c = workOnRestDayArrayList.get(position);

        viewHolder.tvEmployeeName.setText(c.getEmployeeName());
        viewHolder.tvDate.setText(DateToString.displayFormat(c.getDate()));
        // The value is concatenated in its default string form followed by " hrs.", with no
        // rounding or formatting.
        viewHolder.tvHours.setText(c.getHours() + " hrs.");
        viewHolder.tvReason.setText(c.getReason());

        // A new listener is set on every bind, so a recycled card always opens the item it
        // currently shows.
        viewHolder.cvWorkOnRestDayRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, WorkOnRestDayApprovalRequestActivity.class);
                Bundle bundle = new Bundle();
                // The item travels under the key "WORK_ON_REST_DAY", which the approval activity
                // has to read. The cast means WorkOnRestday must implement Parcelable; otherwise a
                // ClassCastException is thrown when the card is tapped.
                bundle.putParcelable("WORK_ON_REST_DAY", (Parcelable) workOnRestDayArrayList.get(position));
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return workOnRestDayArrayList.size();
    }

    /**
     * Looks up the card's views once per inflated row, so binding does not repeat findViewById.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvEmployeeName;
        TextView tvDate;
        TextView tvHours;
        TextView tvReason;
        CardView cvWorkOnRestDayRequest;

        ViewHolder(View itemView) {
            super(itemView);

            tvEmployeeName = (TextView) itemView.findViewById(R.id.tvEmployeeName);
            tvDate = (TextView) itemView.findViewById(R.id.tvDate);
            tvHours = (TextView) itemView.findViewById(R.id.tvHours);
            tvReason = (TextView) itemView.findViewById(R.id.tvReason);
            cvWorkOnRestDayRequest = (CardView) itemView.findViewById(R.id.cvWorkOnRestDayRequest);

        }
    }
}
