/*
 * Shows official business requests as cards in a RecyclerView, one card per OfficialBusiness in
 * the list passed to the constructor. onCreateViewHolder inflates a row, and ViewHolder looks up
 * its views once. onBindViewHolder then fills those cached views each time a row is bound: the
 * reviewed, recommended and approved sections with their status labels, the date range, a sync
 * icon loaded through Glide, and any sync error. A tap on a row's card goes to the listener set
 * with setClickListener, along with the row's adapter position. The adapter renders the caller's
 * list directly, and getData and getItem read that same list.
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
import com.drarovik.timekeeperusls.Models.OfficialBusiness;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Debugger;

import java.util.ArrayList;

public class OfficialBusinessAdapter extends RecyclerView.Adapter<OfficialBusinessAdapter.ViewHolder> {

    /**
     * This is the caller's list itself, not a copy. Its size drives getItemCount, so any change to
     * it needs a matching notify call on the adapter before the RecyclerView shows it.
     */
    private ArrayList<OfficialBusiness> mData;
    private LayoutInflater mInflater;
    /**
     * Stays null until setClickListener is called; ViewHolder.onClick checks for null, so taps
     * before then are ignored.
     */
    private ItemClickListener mClickListener;
    /**
     * Kept for string and color resource lookups and as the owner of the Glide request in
     * displayImageSync.
     */
    private Context context;

    // data is passed into the constructor
    public OfficialBusinessAdapter(Context context, ArrayList<OfficialBusiness> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context = context;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is passed only so the layout's own layout params are applied.
        View view = mInflater.inflate(R.layout.listrow_leave1, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the textview in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Any exception thrown while binding is logged and ends binding for this row, so views not
        // yet reached keep the values from the row this holder last showed.
        try {
            OfficialBusiness officialBusiness = mData.get(position);
            holder.tvReviewedBy.setText(officialBusiness.getReviewedBy());
            holder.tvReviewedDate.setText(officialBusiness.getReviewedDate());
            holder.tvReviewedRemarks.setText(officialBusiness.getReviewedRemarks());

            holder.tvRecommendedBy.setText(officialBusiness.getRecommendedBy());
            holder.tvRecommendedDate.setText(officialBusiness.getRecommendedDate());
            holder.tvRecommendedRemarks.setText(officialBusiness.getRecommendedRemarks());

            holder.tvApprovedBy.setText(officialBusiness.getApprovedBy());
            holder.tvApprovedDate.setText(officialBusiness.getApprovedDate());
            holder.tvApprovedRemarks.setText(officialBusiness.getApprovedRemarks());

            holder.tvApprovedBy.setText(officialBusiness.getApprovedBy());
            // The requested-date field is filled from the record's last synced date.
            holder.tvRequestedDate.setText(officialBusiness.getLastSyncedDate());

            // Each stage's label has three outcomes. It shows the positive string resource in
            // textColor, or the negative text in the unSynced color only when both status getters
            // hold the negative value, or otherwise blank text. For example, a reviewed status of
            // "not_reviewed" with a review status of anything else leaves the label empty.
            if (officialBusiness.getReviewedStatus().equals("reviewed")){
                holder.tvReviewedStatus.setText(context.getResources().getString(R.string.reviewed));
                holder.tvReviewedStatus.setTextColor(context.getResources().getColor(R.color.textColor));
            }else if (officialBusiness.getReviewedStatus().equals("not_reviewed") && officialBusiness.getReviewStatus().equals("not_reviewed")){
                holder.tvReviewedStatus.setText("Not Endorsed");
                holder.tvReviewedStatus.setTextColor(context.getResources().getColor(R.color.unSynced));
            }else holder.tvReviewedStatus.setText("");

            if (officialBusiness.getRecommendedStatus().equals("recommended")){
                holder.tvRecommendedStatus.setText(context.getResources().getString(R.string.recommended));
                holder.tvRecommendedStatus.setTextColor(context.getResources().getColor(R.color.textColor));
            }
            else if (officialBusiness.getRecommendedStatus().equals("not_recommended") && officialBusiness.getRecommendStatus().equals("not_recommended")){
                holder.tvRecommendedStatus.setText("Not Recommended");
                holder.tvRecommendedStatus.setTextColor(context.getResources().getColor(R.color.unSynced));
            }
            else holder.tvRecommendedStatus.setText("");

            if (officialBusiness.getApprovedStatus().equals("approved")){
                holder.tvApprovedStatus.setText(context.getResources().getString(R.string.approved));
                holder.tvApprovedStatus.setTextColor(context.getResources().getColor(R.color.textColor));
            }
            else if (officialBusiness.getApprovedStatus().equals("disapproved") && officialBusiness.getApproveStatus().equals("disapproved")){
                holder.tvApprovedStatus.setText("Disapproved");
                holder.tvApprovedStatus.setTextColor(context.getResources().getColor(R.color.unSynced));
            }
            else holder.tvApprovedStatus.setText("");
            // When start and end dates are equal a single formatted date is shown; otherwise the
            // text is "start - end", with both dates passed through DateToString.displayFormat.
            if (officialBusiness.getDay().equals("whole")) {
                if (officialBusiness.getDateFrom().equals(officialBusiness.getDateTo()))
                    holder.tvEffectivityDate.setText(DateToString.displayFormat(officialBusiness.getDateFrom()));
                else
                    holder.tvEffectivityDate.setText(DateToString.displayFormat(officialBusiness.getDateFrom()) + " - " + DateToString.displayFormat(officialBusiness.getDateTo()));
            }
            else{
                if (officialBusiness.getDateFrom().equals(officialBusiness.getDateTo()))
                    holder.tvEffectivityDate.setText(DateToString.displayFormat(officialBusiness.getDateFrom()));
                else
                    holder.tvEffectivityDate.setText(DateToString.displayFormat(officialBusiness.getDateFrom()) + " - " + DateToString.displayFormat(officialBusiness.getDateTo()));
            }

            // A section and its label are hidden only when both the name and the date are empty
            // strings; if either has text, the whole section is shown. Both branches set
            // visibility because holders are reused across rows.
            if (officialBusiness.getRecommendedBy().equals("") && officialBusiness.getRecommendedDate().equals(""))
            {
                holder.tvRecommendedLabel.setVisibility(View.GONE);
                holder.llRecommended.setVisibility(View.GONE);
            }
            else
            {
                holder.llRecommended.setVisibility(View.VISIBLE);
                holder.tvRecommendedLabel.setVisibility(View.VISIBLE);
            }
            if (officialBusiness.getApprovedBy().equals("") && officialBusiness.getApprovedDate().equals("")){
                holder.llApproved.setVisibility(View.GONE);
                holder.tvApprovedLabel.setVisibility(View.GONE);
            }
            else
            {
                holder.llApproved.setVisibility(View.VISIBLE);
                holder.tvApprovedLabel.setVisibility(View.VISIBLE);
            }
            if (officialBusiness.getReviewedBy().equals("") && officialBusiness.getReviewedDate().equals("")){
                holder.llReviewed.setVisibility(View.GONE);
                holder.tvReviewedLabel.setVisibility(View.GONE);
            }
            else
            {
                holder.llReviewed.setVisibility(View.VISIBLE);
                holder.tvReviewedLabel.setVisibility(View.VISIBLE);
            }

            // The icon depends only on isSync; displayImageSync loads the drawable into imgStatus
            // asynchronously.
            if (officialBusiness.isSync())
                displayImageSync(R.drawable.ic_status_synced, holder);
            else displayImageSync(R.drawable.ic_status_unsynced, holder);

            // Any non-null message, including an empty one, makes the error line visible; null
            // hides it.
            if (officialBusiness.getSyncErrorMessage() != null){
                holder.tvErrorMessage.setVisibility(View.VISIBLE);
                holder.tvErrorMessage.setText(officialBusiness.getSyncErrorMessage());
            }else holder.tvErrorMessage.setVisibility(View.GONE);

        } catch (Exception e) {
            Debugger.logD("onBindViewHolder " + e.getMessage());
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Reads the shared list on each call, so the row count follows the caller's list.
        return mData.size();
    }

    public ArrayList<OfficialBusiness> getData() {
        return mData;
    }

    /**
     * Indexes the shared list directly and throws IndexOutOfBoundsException when id is outside 0
     * to size minus 1.
     */
    public OfficialBusiness getItem(int id) {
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
        TextView tvReviewedStatus;
        TextView tvRecommendedStatus;
        TextView tvApprovedStatus;
        TextView tvRecommendedLabel;
        TextView tvReviewedLabel;
        TextView tvApprovedLabel;
        TextView tvErrorMessage;

        /**
         * Looks up every child view once per inflated row, so binding does not repeat findViewById
         * calls; only the card view gets the click listener.
         */
        ViewHolder(View itemView) {
            super(itemView);

            tvRecommendedLabel = itemView.findViewById(R.id.tvRecommendedLabel);
            tvReviewedLabel = itemView.findViewById(R.id.tvReviewedLabel);
            tvApprovedLabel = itemView.findViewById(R.id.tvApprovedLabel);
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
            tvReviewedStatus = itemView.findViewById(R.id.tvReviewedStatus);
            tvRecommendedStatus = itemView.findViewById(R.id.tvRecommendedStatus);
            tvApprovedStatus = itemView.findViewById(R.id.tvApprovedStatus);
            tvErrorMessage = itemView.findViewById(R.id.tvErrorMessage);

            cvEmployee.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION while the row is being
            // removed or before layout, and that value is passed on unchanged.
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
        // dontTransform stops Glide from adding any transformation, including the one it would
        // otherwise pick from the ImageView's scale type.
        RequestOptions requestOptions = new RequestOptions().dontTransform();
        Glide.with(context).load(status).apply(requestOptions).into(cardViewHolder.imgStatus);
    }
}
