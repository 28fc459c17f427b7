/*
 * Feeds a RecyclerView from a list of Substitute records, one listrow_substitute card per record
 * showing its reason, schedule, target employee, approval status and two dates. The list passed to
 * the constructor is kept by reference, so getData and getItem read the same records that the rows
 * show. Taps on a card go, with the row's adapter position, to whatever ItemClickListener was set.
 * With no listener set, taps do nothing.
 */
package com.drarovik.timekeeperusls.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.timekeeperusls.Models.Substitute;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Debugger;

import java.util.ArrayList;

public class SubstituteAdapter extends RecyclerView.Adapter<SubstituteAdapter.ViewHolder> {

    /**
     * This is the caller's list itself, not a copy. Changing it needs a matching notify call on
     * the adapter before the rows update.
     */
    private ArrayList<Substitute> mData;
    private LayoutInflater mInflater;
    /**
     * Null until setClickListener is called, and onClick checks it before use.
     */
    private ItemClickListener mClickListener;
    private Context context;

    // data is passed into the constructor
    public SubstituteAdapter(Context context, ArrayList<Substitute> data) {
        // The inflater is built once from the constructor's context and reused for every row.
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context = context;
    }

    // inflates the listrow_substitute.xml layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = mInflater.inflate(R.layout.listrow_substitute, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Any exception while binding is only logged, so a recycled row can keep text from the
        // record it showed before.
        try {
            Substitute item = mData.get(position);

            holder.tvReason.setText(item.getReason());
            holder.tvSchedule.setText(item.getSchedule());
            holder.tvEmployeeTo.setText(item.getEmployeeTo());
            holder.tvStatus.setText(item.getApprovedStatus());

            holder.tvRequestedDate.setText(item.getRequestedDate());
            holder.tvEffectivityDate.setText(item.getEffectivityDate());
        } catch (Exception ex) {
            Debugger.logD("onBindViewHolder " + ex.getMessage());
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Throws if the list passed to the constructor was null.
        return mData.size();
    }

    // get all data
    public ArrayList<Substitute> getData() {
        return this.mData;
    }

    // get item
    public Substitute getItem(int id) {
        // The index is a list position, the same kind of position handed to onItemClick. An
        // out-of-range index throws IndexOutOfBoundsException.
        return mData.get(id);
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CardView cvEmployee;
        ImageView logImage;
        TextView tvEffectivityDate, tvRequestedDate, tvEmployeeTo, tvSchedule, tvReason, tvStatus;

        ViewHolder(View itemView) {
            super(itemView);

            cvEmployee = itemView.findViewById(R.id.cvEmployee);

            tvRequestedDate = itemView.findViewById(R.id.tvRequestedDate);
            tvEmployeeTo = itemView.findViewById(R.id.tvEmployeeTo);
            tvEffectivityDate = itemView.findViewById(R.id.tvEffectivityDate);
            tvSchedule = itemView.findViewById(R.id.tvSchedule);
            tvReason = itemView.findViewById(R.id.tvReason);
            tvStatus = itemView.findViewById(R.id.tvStatus);

            // Only the card is wired for taps, and this holder is the handler.
            cvEmployee.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current position. It is RecyclerView.NO_POSITION
            // (-1) while the item is being removed or the layout is pending, so a listener should
            // check it before calling getItem.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }
}
