/*
 * Shows undertime requests in a RecyclerView, using the overtime request card layout and its view
 * ids. Each bound card gets a click handler that starts the approval screen with the tapped
 * request parcelled into a Bundle. The list is held by reference, so binding and counting always
 * read the caller's current list.
 */
package com.drarovik.timekeeperusls.Adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.timekeeperusls.Activities.UnderTimeApprovalRequestActivity;
import com.drarovik.timekeeperusls.Models.Undertime;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;

import java.util.ArrayList;

/**
 * Lists undertime requests as cards (overtime_request_item). Tapping a card opens
 * UnderTimeApprovalRequestActivity with that request as the "UNDER_TIME" extra.
 */
public class UnderTimeRequestsAdapter extends RecyclerView.Adapter<UnderTimeRequestsAdapter.ViewHolder> {

    private Context context;
    /**
     * The caller's list object itself, not a copy; changes the caller makes show up once the
     * adapter is notified.
     */
    private ArrayList<Undertime> underTimeArrayList;

    public UnderTimeRequestsAdapter(ArrayList<Undertime> underTimeArrayList, Context context) {
        this.underTimeArrayList = underTimeArrayList;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.overtime_request_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        Undertime undertime = underTimeArrayList.get(position);
        holder.tvEmployeeName.setText(undertime.getEmployeeName());
        holder.tvDate.setText(DateToString.displayFormat(undertime.getDate()));
        // Hours are appended with plain double-to-string conversion, so 2.5 shows as "2.5 hrs."
        // and 2 as "2.0 hrs.".
        holder.tvHours.setText(undertime.getHours() + " hrs.");
        holder.tvReason.setText(undertime.getReason());

        holder.cvUnderTimeRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, UnderTimeApprovalRequestActivity.class);
                Bundle bundle = new Bundle();
                // Looks the request up again by the position captured when the card was bound, not
                // by the holder's current position; Undertime must be Parcelable for
                // putParcelable.
                bundle.putParcelable("UNDER_TIME", underTimeArrayList.get(position));
                i.putExtras(bundle);
                context.startActivity(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return underTimeArrayList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvEmployeeName, tvDate, tvHours, tvReason;
        CardView cvUnderTimeRequest;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvEmployeeName = itemView.findViewById(R.id.tvEmployeeName);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvHours = itemView.findViewById(R.id.tvHours);
            tvReason = itemView.findViewById(R.id.tvReason);
            // The undertime card lives under the overtime layout's id cvOvertimeRequest, because
            // the two share one layout.
            cvUnderTimeRequest = itemView.findViewById(R.id.cvOvertimeRequest);
        }
    }
}
