package com.drarovik.timekeeperusls.Adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.timekeeperusls.Activities.OvertimeApprovalRequestActivity;
import com.drarovik.timekeeperusls.Models.Overtime;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;

import java.util.ArrayList;

/**
 * Lists overtime requests as cards. Tapping a card opens OvertimeApprovalRequestActivity for that
 * request.
 */
public class OvertimeRequestsAdapter extends RecyclerView.Adapter<OvertimeRequestsAdapter.ViewHolder> {

    private Context context;
    /**
     * The adapter reads this list directly. After the caller changes it, the adapter must be
     * notified so getItemCount and binding stay in step.
     */
    private ArrayList<Overtime> overtimeArrayList;

    public OvertimeRequestsAdapter(Context context, ArrayList<Overtime> overtimeArrayList) {
        // This context is used later for startActivity. Starting from a non-Activity context would
        // need FLAG_ACTIVITY_NEW_TASK, and that flag is never set here.
        this.context = context;
        this.overtimeArrayList = overtimeArrayList;
    }

    /**
     * The main method that allows you to link your xml file and get all the views from it.
     *
     * @param parent   ViewGroup: this is used for determining the constraints of your view
     * @param viewType int: this is used to decide how your recyclerview will behave.
     * @return ViewHolder: create a variable for our ViewHolder class
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // convert int R.layout.overtime_request_item to view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.overtime_request_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * The method is needed when you want to implement the RecyclerView efficiently. In this method
     * you change the contents of the view according to the element's position.
     *
     * @param holder   ViewHolder: get access to every View in the layout file.
     * @param position int: get the position of the element in the ArrayList. This Position will be
     *                 used to access the element in the ArrayList. Use this position to retrieve data
     *                 from the ArrayList to a variable.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Overtime overtime = overtimeArrayList.get(position);
        holder.tvEmployeeName.setText(overtime.getEmployeeName());
        holder.tvDate.setText(DateToString.displayFormat(overtime.getDate()));
        // Hours are appended in their default string form, followed by " hrs.".
        holder.tvHours.setText(overtime.getHours() + " hrs.");
        holder.tvReason.setText(overtime.getReason());

        // A new listener is set on every bind, so a recycled card never keeps the listener of its
        // previous item.
        holder.cvOvertimeRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, OvertimeApprovalRequestActivity.class);
                Bundle bundle = new Bundle();
                // The receiving activity must read the request back under the key "OVERTIME". The
                // cast means Overtime has to implement Parcelable, or the tap throws
                // ClassCastException.
                bundle.putParcelable("OVERTIME", (Parcelable) overtimeArrayList.get(position));
                i.putExtras(bundle);
                context.startActivity(i);
            }
        });
    }

    /**
     * This method is needed because it determines the number of items to display.
     *
     * @return Int: the size of overtimeArrayList, the number of elements in the RecyclerView
     */
    @Override
    public int getItemCount() {
        return overtimeArrayList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvEmployeeName, tvDate, tvHours, tvReason;
        CardView cvOvertimeRequest;

        /**
         * The constructor definition of this class. Here you can define your custom implementations.
         * You can add behaviors to all fields.
         *
         * @param itemView View: All views from R.layout.overtime_request_item.
         */
        ViewHolder(View itemView) {
            super(itemView);
            tvEmployeeName = itemView.findViewById(R.id.tvEmployeeName);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvHours = itemView.findViewById(R.id.tvHours);
            tvReason = itemView.findViewById(R.id.tvReason);

            cvOvertimeRequest = itemView.findViewById(R.id.cvOvertimeRequest);
        }
    }
}
