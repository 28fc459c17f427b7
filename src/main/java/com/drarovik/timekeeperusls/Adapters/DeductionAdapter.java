/*
 * Shows employee deductions as cards with the type name, formatted amount, request date, payment
 * term, status and a sync icon, and optionally the employee's name. The showEmployeeName flag is
 * fixed at construction, so every row in one adapter either shows the name or leaves it alone.
 * Card taps report only the adapter position to ItemClickListener, and callers turn it into an
 * item through getItem, which reads the same backing list.
 */
package com.drarovik.timekeeperusls.Adapters;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.drarovik.timekeeperusls.Models.EmployeeDeduction;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Converter;
import com.drarovik.timekeeperusls.Utils.Debugger;

import java.util.ArrayList;

public class DeductionAdapter extends RecyclerView.Adapter<DeductionAdapter.ViewHolder> {
    private LayoutInflater mInflater;
    private ArrayList<EmployeeDeduction> mData;
    private ItemClickListener mClickListener;
    private Context context;
    /**
     * When false, the employee name view is never touched, so it keeps whatever visibility the row
     * layout gives it.
     */
    private boolean showEmployeeName;

    public DeductionAdapter(Context context, ArrayList<EmployeeDeduction> data, boolean showEmployeeName) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context = context;
        this.showEmployeeName = showEmployeeName;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = mInflater.inflate(R.layout.listrow_deduction, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Any exception while binding, such as from a null deduction type, employee or status, is
        // logged and stops the bind at that step, leaving later fields as they were.
        try {
            EmployeeDeduction obj            = mData.get(position);
            holder.tvName.setText(obj.getDeductType().getName());
            // The amount goes through ConvertCurrencyDisplay first, and that result goes through
            // addZeroes.
            holder.tvAmount.setText(Converter.addZeroes(Converter.ConvertCurrencyDisplay(obj.getAmount())));
            // The sync icon depends only on isSynced and is independent of the status text set
            // below.
            if(obj.isSynced())
                displayImageSync(R.drawable.ic_status_synced, holder);
            else
                displayImageSync(R.drawable.ic_status_unsynced, holder);

            if(showEmployeeName){
                holder.tvEmployeeName.setVisibility(View.VISIBLE);
                holder.tvEmployeeName.setText(obj.getEmployee().getFullName());
            }

            holder.tvDate.setText(obj.getDateRequested());
            holder.tvPaymentTerm.setText(obj.getPaymentTerm());
            holder.tvStatus.setText(obj.getStatus());
            // Approved maps to the alreadySynced color, Disapproved to unSynced, and anything else
            // to gray. Each branch sets a color, so a recycled row is always recolored.
            if(obj.getStatus().equals("Approved"))
                holder.tvStatus.setTextColor(context.getResources().getColor(R.color.alreadySynced));
            else if(obj.getStatus().equals("Disapproved"))
                holder.tvStatus.setTextColor(context.getResources().getColor(R.color.unSynced));
            else
                holder.tvStatus.setTextColor(context.getResources().getColor(R.color.gray));

            // The error line is shown only for a non-null message and is otherwise hidden with
            // GONE, so it takes no space and a recycled row loses an old message.
            if(obj.getSyncErrorMessage() != null){
                holder.tvErrorMessage.setVisibility(View.VISIBLE);
                holder.tvErrorMessage.setText(obj.getSyncErrorMessage());
            }else{
                holder.tvErrorMessage.setVisibility(View.GONE);
            }
        }catch (Exception x){
            Debugger.logD("onBindViewHolder "+x.getMessage());
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    public ArrayList<EmployeeDeduction> getData() {
        return mData;
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        CardView cardView;
        TextView tvAmount, tvName, tvEmployeeName, tvDate, tvPaymentTerm, tvStatus, tvErrorMessage;
        ImageView imgStatus;

        ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cv_customer);
            imgStatus = itemView.findViewById(R.id.imgStatus);
            tvAmount = itemView.findViewById(R.id.tvAmount);
            tvName = itemView.findViewById(R.id.tvName);
            tvEmployeeName = itemView.findViewById(R.id.tvEmployeeName);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvPaymentTerm = itemView.findViewById(R.id.tvPaymentTerm);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvErrorMessage = itemView.findViewById(R.id.tvErrorMessage);
            cardView.setOnClickListener(this);
            cardView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is read at tap time, so the position reflects the row's current
            // place in the adapter.
            if (mClickListener != null) {
                mClickListener.onItemClick(view, getAdapterPosition());
            }
        }

    }


    public EmployeeDeduction getItem(int id) {
        return mData.get(id);
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }


    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * dontTransform makes Glide show the status drawable without cropping or scaling transforms.
     * Both sync branches call this, so the icon is replaced on every successful bind.
     */
    private void displayImageSync(int img, ViewHolder holder){
        RequestOptions options = new RequestOptions()
                .dontTransform();
        Glide.with(context)
                .load(img)
                .apply(options)
                .into(holder.imgStatus);
    }
}
