/*
 * Shows a list of work-on-holiday filings. Each row lays out the requested and effective dates,
 * the three approval stages (reviewed, recommended, approved) with name, date, remarks and status,
 * and a sync icon with any sync error. The adapter holds the caller's list by reference, so rows
 * are drawn from whatever that list contains at bind time. onCreateViewHolder inflates a row whose
 * ViewHolder caches its views, and onBindViewHolder fills them from one entry and loads the sync
 * icon through Glide. Taps on a row's card go to the listener given to setClickListener, if one
 * has been set.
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
import com.drarovik.timekeeperusls.Models.WorkOnHoliday;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Debugger;

import java.util.ArrayList;

public class WorkOnHolidayAdapter extends RecyclerView.Adapter<WorkOnHolidayAdapter.ViewHolder> {

    /**
     * The list object the caller passed in, held by reference and not changed by the adapter.
     * After editing it, the caller has to notify the adapter for rows to refresh.
     */
    private ArrayList<WorkOnHoliday> mData;
    /**
     * Built once from the constructor's context and reused for every row inflation.
     */
    private LayoutInflater mInflater;
    /**
     * Null until setClickListener is called; ViewHolder.onClick checks for null before using it.
     */
    private ItemClickListener mClickListener;
    /**
     * Supplies string and color resources and serves as the owner of each Glide request.
     */
    private Context context;

    // data is passed into the constructor
    public WorkOnHolidayAdapter(Context context, ArrayList<WorkOnHoliday> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context = context;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row layout params from the RecyclerView
        // without adding it. RecyclerView attaches the row itself.
        View view = mInflater.inflate(R.layout.listrow_leave1, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Any exception during binding is only logged.
        // Views set after the failing line keep what the recycled row last showed.
        try {
            // RecyclerView supplies a position in 0..getItemCount()-1 for the list as it was last
            // notified.
            WorkOnHoliday workOnHoliday = mData.get(position);
            holder.tvReviewedBy.setText(workOnHoliday.getReviewedBy());
            holder.tvReviewedDate.setText(workOnHoliday.getReviewedDate());
            holder.tvReviewedRemarks.setText(workOnHoliday.getReviewedRemarks());
            holder.tvRecommendedBy.setText(workOnHoliday.getRecommendedBy());
            holder.tvRecommendedDate.setText(workOnHoliday.getRecommendedDate());
            holder.tvRecommendedRemarks.setText(workOnHoliday.getRecommendedRemarks());
            holder.tvApprovedBy.setText(workOnHoliday.getApprovedBy());
            holder.tvApprovedDate.setText(workOnHoliday.getApprovedDate());
            holder.tvApprovedRemarks.setText(workOnHoliday.getApprovedRemarks());
            holder.tvApprovedBy.setText(workOnHoliday.getApprovedBy());
            // The requested date is shown as the model's ready-made string. The effectivity date
            // below is formatted from the raw date by DateToString.customDisplay.
            holder.tvRequestedDate.setText(workOnHoliday.getDateRequestedString());
            holder.tvEffectivityDate.setText(DateToString.customDisplay(workOnHoliday.getDate()));

            // Status values must be exactly "true" or "false". Any other text, including a
            // different case or null, matches neither branch and clears the label.
            if ("true".equals(workOnHoliday.getReviewStatus())) {
                holder.tvReviewedStatus.setText(context.getResources().getString(R.string.reviewed));;
                holder.tvReviewedStatus.setTextColor(context.getResources().getColor(R.color.textColor));
            } else if ("false".equals(workOnHoliday.getReviewStatus())) {
                holder.tvReviewedStatus.setText(context.getString(R.string.not_endorsed));
                holder.tvReviewedStatus.setTextColor(context.getResources().getColor(R.color.unSynced));
            } else {
                // Only the text is cleared here. The color from an earlier binding stays on the
                // view but has no text to show on.
                holder.tvReviewedStatus.setText("");
            }

            if ("true".equals(workOnHoliday.getRecommendStatus())) {
                holder.tvRecommendedStatus.setText(context.getResources().getString(R.string.recommended));;
                holder.tvRecommendedStatus.setTextColor(context.getResources().getColor(R.color.textColor));
            } else if ("false".equals(workOnHoliday.getRecommendStatus())) {
                holder.tvRecommendedStatus.setText(context.getString(R.string.not_recommended));
                holder.tvRecommendedStatus.setTextColor(context.getResources().getColor(R.color.unSynced));
            } else {
                holder.tvRecommendedStatus.setText("");
            }

            if ("true".equals(workOnHoliday.getApproveStatus())) {
                holder.tvApprovedStatus.setText(context.getResources().getString(R.string.approved));;
                holder.tvApprovedStatus.setTextColor(context.getResources().getColor(R.color.textColor));
            } else if ("false".equals(workOnHoliday.getApproveStatus())) {
                holder.tvApprovedStatus.setText(context.getString(R.string.disapproved));
                holder.tvApprovedStatus.setTextColor(context.getResources().getColor(R.color.unSynced));
            } else {
                holder.tvApprovedStatus.setText("");
            }

            // A stage's section and label are hidden only when both name and date are empty
            // strings or null. A value in either one keeps them visible. Both branches set visibility
            // because rows are recycled.
            if (TextUtils.isEmpty(workOnHoliday.getRecommendedBy()) && TextUtils.isEmpty(workOnHoliday.getRecommendedDate())) {
                // Example: recommendedBy "" and recommendedDate null both count as empty, so the
                // recommended block and its label are removed from layout. A name with no date
                // keeps both shown.
                holder.llRecommended.setVisibility(View.GONE);
                holder.tvRecommendedLabel.setVisibility(View.GONE);
            } else {
                holder.llRecommended.setVisibility(View.VISIBLE);
                holder.tvRecommendedLabel.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(workOnHoliday.getApprovedBy()) && TextUtils.isEmpty(workOnHoliday.getApprovedDate())) {
                holder.llApproved.setVisibility(View.GONE);
                holder.tvApprovedLabel.setVisibility(View.GONE);
            } else {
                holder.llApproved.setVisibility(View.VISIBLE);
                holder.tvApprovedLabel.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(workOnHoliday.getReviewedBy()) && TextUtils.isEmpty(workOnHoliday.getReviewedDate())) {
                holder.llReviewed.setVisibility(View.GONE);
                holder.tvReviewedLabel.setVisibility(View.GONE);
            } else {
                holder.llReviewed.setVisibility(View.VISIBLE);
                holder.tvReviewedLabel.setVisibility(View.VISIBLE);
            }

            // The icon is reloaded on every bind so a recycled row never keeps the icon of its
            // previous entry.
            if(workOnHoliday.isSync()){
                displayImageSync(R.drawable.ic_status_synced, holder);
            }else{
                displayImageSync(R.drawable.ic_status_unsynced, holder);
            }

            // Only null hides the message. An empty string still makes the view visible, with no
            // text in it.
            if(workOnHoliday.getSyncErrorMessage()!=null){
                holder.tvErrorMessage.setVisibility(View.VISIBLE);
                holder.tvErrorMessage.setText(workOnHoliday.getSyncErrorMessage());
            }else{
                holder.tvErrorMessage.setVisibility(View.GONE);
            }
        }catch (Exception e){
            // Only the message is logged, and the row stays on screen partly bound. If getMessage
            // returns null, the log line ends in the text "null".
            Debugger.logD("onBindViewHolder " + e.getMessage());
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Reads the shared list's size on each call.
        return mData.size();
    }

    public ArrayList<WorkOnHoliday> getData() {
        // Returns the live list, not a copy, so edits through it change what the adapter shows
        // once it is notified.
        return mData;
    }

    public WorkOnHoliday getItem(int id) {
        // id is a list index, such as the position passed to onItemClick. An index outside
        // 0..size-1 throws IndexOutOfBoundsException.
        return mData.get(id);
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * The card is the only view wired to onClick.
         */
        CardView cvEmployee;
        LinearLayout llReviewed, llApproved, llRecommended;
        TextView tvRequestedDate, tvReviewedBy, tvApprovedBy, tvEffectivityDate, tvReviewedDate, tvRecommendedDate, tvApprovedDate,
                tvReviewedRemarks, tvRecommendedRemarks, tvApprovedRemarks, tvRecommendedBy, tvErrorMessage, tvApprovedLabel,
                tvRecommendedLabel, tvReviewedLabel, tvReviewedStatus, tvRecommendedStatus, tvApprovedStatus;
        ImageView imgStatus;

        /**
         * Looks each view up once by id, so onBindViewHolder can reuse the same references every
         * time this row is recycled.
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

            // The holder is its own listener, so one listener object per row lasts across
            // recycling instead of a new one being made on each bind.
            cvEmployee.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current index. That index can be
            // RecyclerView.NO_POSITION (-1) while adapter data is being updated, and the listener
            // receives it unchanged.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        // The field is read at click time, so setting or replacing the listener after rows exist
        // takes effect on the next tap. Passing null turns click handling off.
        this.mClickListener = itemClickListener;
    }

    // implemented to respond to click events on a row
    public interface ItemClickListener {
        /**
         * position is the adapter index of the tapped row and can be passed to getItem.
         */
        void onItemClick(View view, int position);
    }

    private void displayImageSync(int image, ViewHolder viewHolder) {
        // dontTransform makes Glide apply no resize or crop transformation of its own, so the
        // drawable is laid out by the ImageView's scale type.
        RequestOptions options = new RequestOptions()
                .dontTransform();
        // Glide ties the load to the context's lifecycle and replaces any earlier request on the
        // same ImageView, so quick rebinds end on the latest icon.
        Glide.with(context)
                .load(image)
                .apply(options)
                .into(viewHolder.imgStatus);
    }
}
