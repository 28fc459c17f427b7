/*
 * Feeds a RecyclerView with Leave requests, one card per item, showing each request's review,
 * recommendation and approval trail. onCreateViewHolder inflates listrow_leave1, and the
 * ViewHolder looks up every view once. onBindViewHolder then copies the Leave's fields into those
 * views, chooses status text and colour for each stage, hides stages that have no reviewer data,
 * and loads a sync icon through Glide. Taps on a row's card go to an optional ItemClickListener
 * together with the adapter position. The adapter reads directly from the list it was given, so
 * item lookups and the row count follow that list.
 */
package com.drarovik.timekeeperusls.Adapters;

import android.content.Context;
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
import com.drarovik.timekeeperusls.Models.Leave;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Debugger;

import java.util.ArrayList;

public class LeaveAdapter extends RecyclerView.Adapter<LeaveAdapter.ViewHolder>  {

    /**
     * The caller's list, held by reference. After changing it, the caller must call one of
     * RecyclerView's notify methods so the affected rows are drawn again.
     */
    private ArrayList<Leave> mData;
    private LayoutInflater mInflater;
    /**
     * Null until setClickListener is called, and clicks are ignored while it stays null.
     */
    private LeaveAdapter.ItemClickListener mClickListener;
    /**
     * Used for resource lookups while binding and as the scope for Glide requests.
     */
    private Context context;


    // data is passed into the constructor
    public LeaveAdapter(Context context, ArrayList<Leave> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context = context;
    }

    // inflates the row layout from xml when needed
    @Override
    public LeaveAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.listrow_leave1, parent, false);
        return new LeaveAdapter.ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(final LeaveAdapter.ViewHolder holder, final int position) {
        // Any exception while binding, for example a null string reaching equals, is caught and
        // logged through Debugger. The steps after the failing one are then skipped for that row.
        try{
            final Leave leave = mData.get(position);
            holder.tvReviewedBy.setText(leave.getReviewedBy());
            holder.tvReviewedDate.setText(leave.getReviewedDate());
            holder.tvReviewedRemarks.setText(leave.getReviewedRemarks());
            holder.tvRecommendedBy.setText(leave.getRecommendedBy());
            holder.tvRecommendedDate.setText(leave.getRecommendedDate());
            holder.tvRecommendedRemarks.setText(leave.getRecommendedRemarks());
            holder.tvApprovedBy.setText(leave.getApprovedBy());
            holder.tvApprovedDate.setText(leave.getApprovedDate());
            holder.tvApprovedRemarks.setText(leave.getApprovedRemarks());
            holder.tvApprovedBy.setText(leave.getApprovedBy());
            // The requested-date field shows the leave's last synced date.
            holder.tvRequestedDate.setText(leave.getLastSyncedDate());

            // The lowercase code picks the state. "not_reviewed" gets the red unSynced color only
            // when the display status is also "Not Endorsed". Any other combination clears the
            // text.
            if(leave.getReviewedStatus().equals("reviewed")){
                holder.tvReviewedStatus.setText(context.getResources().getString(R.string.reviewed));
                holder.tvReviewedStatus.setTextColor(context.getResources().getColor(R.color.textColor));
            } else if(leave.getReviewedStatus().equals("not_reviewed") && leave.getReviewStatus().equals("Not Endorsed")){
                holder.tvReviewedStatus.setText(leave.getReviewStatus());
                holder.tvReviewedStatus.setTextColor(context.getResources().getColor(R.color.unSynced));
            } else {
                holder.tvReviewedStatus.setText("");
            }

            // This follows the same rule as the reviewed block. 'recommended' shows the string
            // resource in the normal text colour, and 'not_recommended' gets the unSynced colour
            // only when the display status reads 'Not Recommended'.
            if(leave.getRecommendedStatus().equals("recommended")){
                holder.tvRecommendedStatus.setText(context.getResources().getString(R.string.recommended));
                holder.tvRecommendedStatus.setTextColor(context.getResources().getColor(R.color.textColor));
            } else if(leave.getRecommendedStatus().equals("not_recommended") && leave.getRecommendStatus().equals("Not Recommended")){
                holder.tvRecommendedStatus.setText(leave.getRecommendStatus());
                holder.tvRecommendedStatus.setTextColor(context.getResources().getColor(R.color.unSynced));
            } else {
                holder.tvRecommendedStatus.setText("");
            }

            // Approval uses the same pattern, pairing the code 'disapproved' with the display text
            // 'Disapproved'.
            if(leave.getApprovedStatus().equals("approved")){
                holder.tvApprovedStatus.setText(context.getResources().getString(R.string.approved));
                holder.tvApprovedStatus.setTextColor(context.getResources().getColor(R.color.textColor));
            } else if(leave.getApprovedStatus().equals("disapproved") && leave.getApproveStatus().equals("Disapproved")){
                holder.tvApprovedStatus.setText(leave.getApproveStatus());
                holder.tvApprovedStatus.setTextColor(context.getResources().getColor(R.color.unSynced));
            } else {
                holder.tvApprovedStatus.setText("");
            }

            // A whole-day leave whose from and to dates are equal shows one date; otherwise it
            // shows 'from - to', each part formatted by DateToString.displayFormat. Any other day
            // value shows the half-day date instead.
            if (leave.getDay().equals("whole")) {
                if (leave.getDateFrom().equals(leave.getDateTo()))
                    holder.tvEffectivityDate.setText(DateToString.displayFormat(leave.getDateFrom()));
                else
                    holder.tvEffectivityDate.setText(DateToString.displayFormat(leave.getDateFrom()) + " - " + DateToString.displayFormat(leave.getDateTo()));
            } else {
                holder.tvEffectivityDate.setText(DateToString.displayFormat(leave.getHalfDayDate()));
            }

            // A stage's label and layout are hidden together only when both its name and its date
            // are empty strings. A stage that has only remarks therefore stays hidden.
            if (leave.getRecommendedBy().equals("") && leave.getRecommendedDate().equals("")){
                holder.tvRecommendedLabel.setVisibility(View.GONE);
                holder.llRecommended.setVisibility(View.GONE);
            } else {
                holder.llRecommended.setVisibility(View.VISIBLE);
                holder.tvRecommendedLabel.setVisibility(View.VISIBLE);
            }

            if (leave.getApprovedBy().equals("") && leave.getApprovedDate().equals("")){
                holder.llApproved.setVisibility(View.GONE);
                holder.tvApprovedLabel.setVisibility(View.GONE);
            } else {
                holder.llApproved.setVisibility(View.VISIBLE);
                holder.tvApprovedLabel.setVisibility(View.VISIBLE);
            }

            if (leave.getReviewedBy().equals("") && leave.getReviewedDate().equals("")){
                holder.llReviewed.setVisibility(View.GONE);
                holder.tvReviewedLabel.setVisibility(View.GONE);
            } else {
                holder.llReviewed.setVisibility(View.VISIBLE);
                holder.tvReviewedLabel.setVisibility(View.VISIBLE);
            }
            // The status icon is a drawable resource chosen from the sync flag and loaded by
            // Glide.
            if (leave.isSync()){
                displayImageSync(R.drawable.ic_status_synced, holder);
            } else {
                displayImageSync(R.drawable.ic_status_unsynced, holder);
            }
            // The error line depends only on the message being non-null, so a synced leave that
            // carries a message still shows it.
            if (leave.getSyncErrorMessage() != null){
                holder.tvErrorMessage.setVisibility(View.VISIBLE);
                holder.tvErrorMessage.setText(leave.getSyncErrorMessage());
            } else {
                holder.tvErrorMessage.setVisibility(View.GONE);
            }

        }catch (Exception e){
            Debugger.logD("onBindViewHolder " + e.getMessage());
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Counts the backing list, so the count changes as soon as the caller edits that list.
        return mData.size();
    }


    /**
     * Returns the same list the adapter renders.
     */
    public ArrayList<Leave> getData() {
        return mData;
    }

    /**
     * Takes an adapter position and reads the backing list directly; a position out of range makes
     * ArrayList throw IndexOutOfBoundsException.
     */
    public Leave getItem(int id) {
        return mData.get(id);
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Each view is looked up once per inflated row, so binding does not repeat findViewById;
         * each field reads the view id of the same name.
         */
        TextView tvRecommendedLabel, tvReviewedLabel,tvApprovedLabel,
                tvEffectivityDate, tvRequestedDate, tvReviewedBy, tvRecommendedBy, tvApprovedBy,
                tvReviewedDate, tvReviewedRemarks, tvRecommendedDate,tvRecommendedRemarks,
                tvApprovedDate, tvApprovedRemarks, tvReviewedStatus, tvRecommendedStatus,tvApprovedStatus, tvErrorMessage;

        CardView cvEmployee;
        LinearLayout llApproved, llRecommended, llReviewed;

        ImageView imgStatus;

        ViewHolder(View itemView) {
            super(itemView);
            tvRecommendedLabel= itemView.findViewById(R.id.tvRecommendedLabel);
            tvReviewedLabel= itemView.findViewById(R.id.tvReviewedLabel);
            tvApprovedLabel= itemView.findViewById(R.id.tvApprovedLabel);
            cvEmployee = itemView.findViewById(R.id.cvEmployee);
            tvEffectivityDate = itemView.findViewById(R.id.tvEffectivityDate);
            tvRequestedDate= itemView.findViewById(R.id.tvRequestedDate);
            tvReviewedBy= itemView.findViewById(R.id.tvReviewedBy);
            tvRecommendedBy= itemView.findViewById(R.id.tvRecommendedBy);
            tvApprovedBy= itemView.findViewById(R.id.tvApprovedBy);
            tvReviewedDate= itemView.findViewById(R.id.tvReviewedDate);
            tvReviewedRemarks= itemView.findViewById(R.id.tvReviewedRemarks);
            tvRecommendedDate= itemView.findViewById(R.id.tvRecommendedDate);
            tvRecommendedRemarks= itemView.findViewById(R.id.tvRecommendedRemarks);
            tvApprovedDate= itemView.findViewById(R.id.tvApprovedDate);
            tvApprovedRemarks=itemView.findViewById(R.id.tvApprovedRemarks);
            llApproved=itemView.findViewById(R.id.llApproved);
            llRecommended= itemView.findViewById(R.id.llRecommended);
            llReviewed=itemView.findViewById(R.id.llReviewed);
            imgStatus= itemView.findViewById(R.id.imgStatus);
            tvReviewedStatus= itemView.findViewById(R.id.tvReviewedStatus);
            tvRecommendedStatus= itemView.findViewById(R.id.tvRecommendedStatus);
            tvApprovedStatus= itemView.findViewById(R.id.tvApprovedStatus);
            tvErrorMessage= itemView.findViewById(R.id.tvErrorMessage);



            // Only the card view is wired to this holder, so taps on other parts of the row do not
            // reach the listener.
            cvEmployee.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the row is being
            // removed or a layout is pending, and that value is passed on unchanged.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setClickListener(LeaveAdapter.ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // callback for item click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }


    /**
     * dontTransform stops Glide from applying a crop or fit transformation based on the
     * ImageView's scale type. Glide.with(context) ties the request to the lifecycle of that
     * context.
     */
    private void displayImageSync(int imgPath, LeaveAdapter.ViewHolder holder){
        RequestOptions requestOptions = new RequestOptions()
                .dontTransform();

        Glide.with(context)
                .load(imgPath)
                .apply(requestOptions)
                .into(holder.imgStatus);
    }
}
