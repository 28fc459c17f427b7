/*
 * Binds a list of Undertime records to RecyclerView cards built from listrow_leave1. Each card
 * shows the requested and effectivity dates, three review stages (reviewed, recommended, approved)
 * with name, date, remarks and a status label, a sync icon and any sync error. onBindViewHolder
 * rewrites every field of a recycled holder on each call and hides a stage's block when it has
 * neither a name nor a date. displayImageSync loads the synced or unsynced icon through Glide. The
 * list is held by reference and exposed through getData and getItem, and card taps are forwarded
 * with the adapter position to the listener set by setClickListener.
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
import com.drarovik.timekeeperusls.Models.Undertime;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Debugger;

import java.util.ArrayList;

public class UnderTimeAdapter extends RecyclerView.Adapter<UnderTimeAdapter.ViewHolder> {

    /**
     * This is the caller's list, kept by reference. Edits made through getData show only after the
     * adapter is notified.
     */
    private ArrayList<Undertime> mData;
    private LayoutInflater mInflater;
    /**
     * Stays null until setClickListener is called, and taps are ignored until then.
     */
    private ItemClickListener mClickListener;
    /**
     * Used for the string and color resources during binding, and as the Glide context for the
     * sync icon.
     */
    private Context context;

    // data is passed into the constructor
    public UnderTimeAdapter(Context context, ArrayList<Undertime> data) {
        // Built once from the constructor's context and used for every row.
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context = context;
    }

    // inflates the listrow_leave1.xml layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = mInflater.inflate(R.layout.listrow_leave1, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Any exception is only logged. The rest of the row then
        // keeps the values from the item this recycled view showed last.
        try {
            // The position comes from RecyclerView and is below getItemCount.
            Undertime item = mData.get(position);

            holder.tvReviewedBy.setText(item.getReviewedBy());
            holder.tvReviewedDate.setText(item.getReviewedDate());
            holder.tvReviewedRemarks.setText(item.getReviewedRemarks());
            holder.tvRecommendedBy.setText(item.getRecommendedBy());
            holder.tvRecommendedDate.setText(item.getRecommendedDate());
            holder.tvRecommendedRemarks.setText(item.getRecommendedRemarks());
            holder.tvApprovedBy.setText(item.getApprovedBy());
            holder.tvApprovedDate.setText(item.getApprovedDate());
            holder.tvApprovedRemarks.setText(item.getApprovedRemarks());

            holder.tvApprovedBy.setText(item.getApprovedBy());
            // The requested date arrives already as a string, while the effectivity date is
            // formatted by DateToString.customDisplay.
            holder.tvRequestedDate.setText(item.getDateRequestedString());
            holder.tvEffectivityDate.setText(DateToString.customDisplay(item.getDate()));

            // Status values are strings. "true" and "false" set the label; any other value,
            // including null, clears it.
            if ("true".equals(item.getReviewStatus())) {
                // A "true" review status shows the reviewed label in the normal text color. A
                // "false" one shows the not-endorsed label in the unSynced color.
                holder.tvReviewedStatus.setText(context.getResources().getString(R.string.reviewed));
                holder.tvReviewedStatus.setTextColor(context.getResources().getColor(R.color.textColor));
            } else if ("false".equals(item.getReviewStatus())) {
                holder.tvReviewedStatus.setText(context.getString(R.string.not_endorsed));
                holder.tvReviewedStatus.setTextColor(context.getResources().getColor(R.color.unSynced));
            } else {
                // Only the text is cleared here. The color from an earlier bind stays, but with no
                // text nothing of it shows.
                holder.tvReviewedStatus.setText("");
            }

            // The recommendation stage uses the same three-way choice: recommended, not
            // recommended, or blank.
            if ("true".equals(item.getRecommendStatus())) {
                holder.tvRecommendedStatus.setText(context.getResources().getString(R.string.recommended));
                holder.tvRecommendedStatus.setTextColor(context.getResources().getColor(R.color.textColor));
            } else if ("false".equals(item.getRecommendStatus())) {
                holder.tvRecommendedStatus.setText(context.getString(R.string.not_recommended));
                holder.tvRecommendedStatus.setTextColor(context.getResources().getColor(R.color.unSynced));
            } else {
                holder.tvRecommendedStatus.setText("");
            }

            // The approval stage uses the same three-way choice: approved, disapproved, or blank.
            if ("true".equals(item.getApproveStatus())) {
                holder.tvApprovedStatus.setText(context.getResources().getString(R.string.approved));
                holder.tvApprovedStatus.setTextColor(context.getResources().getColor(R.color.textColor));
            } else if ("false".equals(item.getApproveStatus())) {
                holder.tvApprovedStatus.setText(context.getString(R.string.disapproved));
                holder.tvApprovedStatus.setTextColor(context.getResources().getColor(R.color.unSynced));
            } else {
                holder.tvApprovedStatus.setText("");
            }

            // Each section is hidden only when both its name and its date are empty or null. One
            // non-empty value shows the whole section, including its label.
            if (TextUtils.isEmpty(item.getRecommendedBy()) && TextUtils.isEmpty(item.getRecommendedDate())) {
                // GONE rather than INVISIBLE, so a hidden stage takes no space in the card. For
                // example, recommendedBy "" with a null recommendedDate hides the block, while
                // recommendedBy "A" with a null date shows it.
                holder.llRecommended.setVisibility(View.GONE);
                holder.tvRecommendedLabel.setVisibility(View.GONE);
            } else {
                holder.llRecommended.setVisibility(View.VISIBLE);
                holder.tvRecommendedLabel.setVisibility(View.VISIBLE);
            }

            // The approved block follows the same rule, using approvedBy and approvedDate.
            if (TextUtils.isEmpty(item.getApprovedBy()) && TextUtils.isEmpty(item.getApprovedDate())) {
                holder.llApproved.setVisibility(View.GONE);
                holder.tvApprovedLabel.setVisibility(View.GONE);
            } else {
                holder.llApproved.setVisibility(View.VISIBLE);
                holder.tvApprovedLabel.setVisibility(View.VISIBLE);
            }

            // The reviewed block follows the same rule, using reviewedBy and reviewedDate.
            if (TextUtils.isEmpty(item.getReviewedBy()) && TextUtils.isEmpty(item.getReviewedDate())) {
                holder.llReviewed.setVisibility(View.GONE);
                holder.tvReviewedLabel.setVisibility(View.GONE);
            } else {
                holder.llReviewed.setVisibility(View.VISIBLE);
                holder.tvReviewedLabel.setVisibility(View.VISIBLE);
            }

            // Both branches load a drawable, so a recycled row never keeps the icon of its
            // previous record.
            if (item.isSync()) {
                displayImageSync(R.drawable.ic_status_synced, holder);
            } else {
                displayImageSync(R.drawable.ic_status_unsynced, holder);
            }

            // Only null hides the error line. An empty message still leaves the line visible, with
            // empty text.
            if (item.getSyncErrorMessage() != null) {
                holder.tvErrorMessage.setVisibility(View.VISIBLE);
                holder.tvErrorMessage.setText(item.getSyncErrorMessage());
            } else {
                holder.tvErrorMessage.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            // Only the message is logged. ex.getMessage() can be null, which logs as
            // "onBindViewHolder null".
            Debugger.logD("onBindViewHolder " + ex.getMessage());
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Throws if the constructor was given a null list.
        return mData.size();
    }

    // get all data
    public ArrayList<Undertime> getData() {
        return this.mData;
    }

    // get item
    public Undertime getItem(int id) {
        // Uses the same positions as the position argument of onItemClick. Out-of-range values
        // throw IndexOutOfBoundsException.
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
        LinearLayout llApproved, llRecommended, llReviewed;
        TextView tvReviewedBy, tvRecommendedBy, tvApprovedBy, tvReviewedDate, tvReviewedRemarks,
                tvRecommendedDate, tvRecommendedRemarks, tvApprovedDate, tvApprovedRemarks,
                tvRequestedDate, tvEffectivityDate, tvErrorMessage, tvRecommendedLabel,
                tvReviewedLabel, tvApprovedLabel;
        TextView tvReviewedStatus, tvRecommendedStatus, tvApprovedStatus;
        ImageView imgStatus;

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

            // Only the CardView reacts to taps, with this holder as the handler.
            cvEmployee.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it follows inserts and removals. It is
            // RecyclerView.NO_POSITION (-1) while the row is being removed or before the layout
            // catches up.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // display Image Sync Flag
    private void displayImageSync(int id, ViewHolder holder) {
        // display Image Sync Flag
        RequestOptions requestOptions = new RequestOptions().dontTransform();
        // dontTransform stops Glide from applying any crop or scale transformation, so the
        // ImageView's own settings decide how the icon is drawn. A new load into the same
        // ImageView replaces any earlier request for that view.
        Glide.with(context).load(id).apply(requestOptions).into(holder.imgStatus);
    }
}
