/*
 * Shows overtime requests as cards in a RecyclerView, using the same row layout as the official
 * business list, one card per Overtime in the caller's list. ViewHolder caches the row's views
 * when it is created, and onBindViewHolder refills them on every bind. That covers the approver
 * names, dates and remarks, a status label per stage, the effectivity date, the sync icon loaded
 * via Glide, and any sync error. A tap on a card goes to the listener from setClickListener with
 * the row's adapter position. getData and getItem expose the same list the adapter renders.
 */
package com.drarovik.timekeeperusls.Adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.drarovik.timekeeperusls.Models.Overtime;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Debugger;

import java.util.ArrayList;

public class OvertimeAdapter extends RecyclerView.Adapter<OvertimeAdapter.ViewHolder> {

    /**
     * This is the list the caller passed, not a copy; edits to it appear only after a matching
     * notify call on the adapter.
     */
    private ArrayList<Overtime> mData;
    private LayoutInflater mInflater;
    /**
     * Stays null until setClickListener is called; onClick skips the callback while it is null.
     */
    private ItemClickListener mClickListener;
    /**
     * Used for string and color resources and as the Glide request owner.
     */
    private Context context;

    // data is passed into the constructor
    public OvertimeAdapter(Context context, ArrayList<Overtime> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context = context;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates listrow_leave1, the same layout OfficialBusinessAdapter uses, without attaching
        // it, because RecyclerView attaches the row itself.
        View view = mInflater.inflate(R.layout.listrow_leave1, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the textview in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // An exception anywhere in binding is logged and skips the remaining steps for this row.
        try {
            Overtime overtime = mData.get(position);
            holder.tvReviewedBy.setText(overtime.getReviewedBy());
            holder.tvReviewedDate.setText(overtime.getReviewedDate());
            holder.tvReviewedRemarks.setText(overtime.getReviewedRemarks());

            holder.tvRecommendedBy.setText(overtime.getRecommendedBy());
            holder.tvRecommendedDate.setText(overtime.getRecommendedDate());
            holder.tvRecommendedRemarks.setText(overtime.getRecommendedRemarks());

            holder.tvApprovedBy.setText(overtime.getApprovedBy());
            holder.tvApprovedDate.setText(overtime.getApprovedDate());
            holder.tvApprovedRemarks.setText(overtime.getApprovedRemarks());

            holder.tvApprovedBy.setText(overtime.getApprovedBy());
            // The requested date comes preformatted from getDateRequestedString, while the
            // effectivity date below is formatted here with DateToString.customDisplay.
            holder.tvRequestedDate.setText(overtime.getDateRequestedString());

            holder.tvEffectivityDate.setText(DateToString.customDisplay(overtime.getDate()));

            // The literal string comes first in each comparison, so a null status matches neither
            // branch and the label is blanked. Only "true" and "false" produce text: "true" shows
            // the reviewed string in textColor, "false" shows not_endorsed in unSynced, and
            // "pending" or null shows nothing.
            if ("true".equals(overtime.getReviewStatus())) {
                holder.tvReviewedStatus.setText(context.getResources().getString(R.string.reviewed));
                holder.tvReviewedStatus.setTextColor(context.getResources().getColor(R.color.textColor));
            } else if ("false".equals(overtime.getReviewStatus())) {
                holder.tvReviewedStatus.setText(context.getString(R.string.not_endorsed));
                holder.tvReviewedStatus.setTextColor(context.getResources().getColor(R.color.unSynced));
            } else holder.tvReviewedStatus.setText("");

            if ("true".equals(overtime.getRecommendStatus())) {
                holder.tvRecommendedStatus.setText(context.getResources().getString(R.string.recommended));
                holder.tvRecommendedStatus.setTextColor(context.getResources().getColor(R.color.textColor));
            } else if ("false".equals(overtime.getRecommendStatus())) {
                holder.tvRecommendedStatus.setText(context.getString(R.string.not_recommended));
                holder.tvRecommendedStatus.setTextColor(context.getResources().getColor(R.color.unSynced));
            } else holder.tvRecommendedStatus.setText("");

            if ("true".equals(overtime.getApproveStatus())) {
                holder.tvApprovedStatus.setText(context.getResources().getString(R.string.approved));
                holder.tvApprovedStatus.setTextColor(context.getResources().getColor(R.color.textColor));
            } else if ("false".equals(overtime.getApproveStatus())) {
                holder.tvApprovedStatus.setText(context.getString(R.string.disapproved));
                holder.tvApprovedStatus.setTextColor(context.getResources().getColor(R.color.unSynced));
            } else holder.tvApprovedStatus.setText("");


            // A section is hidden only when both its name and its date are empty or null.
            if (TextUtils.isEmpty(overtime.getRecommendedBy()) && TextUtils.isEmpty(overtime.getRecommendedDate())) {
                holder.llRecommended.setVisibility(View.GONE);
                holder.tvRecommendedLabel.setVisibility(View.GONE);
            } else {
                // Visibility is set in both branches because a recycled holder may still have this
                // section hidden from the row it showed before.
                holder.llRecommended.setVisibility(View.VISIBLE);
                holder.tvRecommendedLabel.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(overtime.getApprovedBy()) && TextUtils.isEmpty(overtime.getApprovedDate())) {
                holder.llApproved.setVisibility(View.GONE);
                holder.tvApprovedLabel.setVisibility(View.GONE);
            } else {
                holder.llApproved.setVisibility(View.VISIBLE);
                holder.tvApprovedLabel.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(overtime.getReviewedBy()) && TextUtils.isEmpty(overtime.getReviewedDate())) {
                holder.llReviewed.setVisibility(View.GONE);
                holder.tvReviewedLabel.setVisibility(View.GONE);
            } else {
                holder.llReviewed.setVisibility(View.VISIBLE);
                holder.tvReviewedLabel.setVisibility(View.VISIBLE);
            }

            // Only isSync decides which icon resource displayImageSync loads into imgStatus.
            if (overtime.isSync())
                displayImageSync(R.drawable.ic_status_synced, holder);
            else displayImageSync(R.drawable.ic_status_unsynced, holder);

            // Any non-null message, even an empty one, shows the error line; null hides it.
            if (overtime.getSyncErrorMessage() != null) {
                holder.tvErrorMessage.setVisibility(View.VISIBLE);
                holder.tvErrorMessage.setText(overtime.getSyncErrorMessage());
            } else holder.tvErrorMessage.setVisibility(View.GONE);

        } catch (Exception e) {
            Debugger.logD("onBindViewHolder " + e.getMessage());
        }


    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Reads the shared list on every call, so the count always matches its current size.
        return mData.size();
    }

    public ArrayList<Overtime> getData() {
        return mData;
    }

    public Overtime getItem(int id) {
        // Indexes the shared list directly and throws IndexOutOfBoundsException when id is outside
        // 0 to size minus 1.
        return mData.get(id);
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CardView cvEmployee;
        TextView tvEffectivityDate;
        TextView tvRequestedDate;
        TextView tvReviewedBy;
        TextView tvRecommendedBy;
        TextView tvApprovedBy;
        TextView tvReviewedDate;
        TextView tvReviewedRemarks;
        TextView tvRecommendedDate;
        TextView tvRecommendedRemarks;
        TextView tvApprovedDate;
        TextView tvApprovedRemarks;
        LinearLayout llApproved;
        LinearLayout llRecommended;
        LinearLayout llReviewed;
        ImageView imgStatus;
        TextView tvErrorMessage;
        TextView tvRecommendedLabel;
        TextView tvReviewedLabel;
        TextView tvApprovedLabel;
        TextView tvReviewedStatus;
        TextView tvRecommendedStatus;
        TextView tvApprovedStatus;

        /**
         * Every child view is found once here and reused across binds; only the card view gets
         * this holder as its click listener.
         */
        ViewHolder(View itemView) {
            super(itemView);
            cvEmployee = itemView.findViewById(R.id.cvEmployee);
            tvEffectivityDate = itemView.findViewById(R.id.tvEffectivityDate);
            tvRequestedDate = itemView.findViewById(R.id.tvRequestedDate);
            tvReviewedBy = itemView.findViewById(R.id.tvReviewedBy);
            tvRecommendedBy = itemView.findViewById(R.id.tvRecommendedBy);
            tvApprovedBy = itemView.findViewById(R.id.tvApprovedBy);
            tvReviewedDate = itemView.findViewById(R.id.tvReviewedDate);
            tvReviewedRemarks = itemView.findViewById(R.id.tvReviewedRemarks);
            tvRecommendedDate = itemView.findViewById(R.id.tvRecommendedDate);
            tvRecommendedRemarks = itemView.findViewById(R.id.tvRecommendedRemarks);
            tvApprovedDate = itemView.findViewById(R.id.tvApprovedDate);
            tvApprovedRemarks = itemView.findViewById(R.id.tvApprovedRemarks);
            llApproved = itemView.findViewById(R.id.llApproved);
            llRecommended = itemView.findViewById(R.id.llRecommended);
            llReviewed = itemView.findViewById(R.id.llReviewed);
            imgStatus = itemView.findViewById(R.id.imgStatus);
            tvErrorMessage = itemView.findViewById(R.id.tvErrorMessage);
            tvRecommendedLabel = itemView.findViewById(R.id.tvRecommendedLabel);
            tvReviewedLabel = itemView.findViewById(R.id.tvReviewedLabel);
            tvApprovedLabel = itemView.findViewById(R.id.tvApprovedLabel);
            tvReviewedStatus = itemView.findViewById(R.id.tvReviewedStatus);
            tvRecommendedStatus = itemView.findViewById(R.id.tvRecommendedStatus);
            tvApprovedStatus = itemView.findViewById(R.id.tvApprovedStatus);

            cvEmployee.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition may be RecyclerView.NO_POSITION while the row is being removed or
            // before layout, and it is forwarded as is.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // implemented to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private void displayImageSync(int status, ViewHolder cardViewHolder) {
        // dontTransform keeps Glide from applying any transformation, including one it would
        // derive from the ImageView's scale type.
        RequestOptions requestOptions = new RequestOptions().dontTransform();
        Glide.with(context).load(status).apply(requestOptions).into(cardViewHolder.imgStatus);
    }
}
