/*
 * Shows attachments as RecyclerView cards, each with a file name and a thumbnail chosen from the
 * attachment's file type and path. The adapter reads the list it is given in place, so getData and
 * getItem expose the same objects, and changes to that list need the usual notify calls before
 * they show. Two optional callbacks are wired. A tap on the card goes through ViewHolder.onClick
 * to ItemSelectListener with the attachment. A tap on the option area goes to OptionClickListener
 * with the attachment and its bind-time position.
 */
package com.drarovik.timekeeperusls.Adapters;

import android.content.Context;
import android.view.ContextMenu;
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
import com.drarovik.timekeeperusls.Models.Attachment;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Debugger;

import java.util.ArrayList;

public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    private ArrayList<Attachment> mData;
    private AttachmentAdapter.ItemSelectListener itemSelectListener;
    /**
     * Set through setOptionListener, and read only when an option area is tapped, not while
     * binding.
     */
    private OptionClickListener mOptionListener;
    private Context context;

    public AttachmentAdapter(Context context, ArrayList<Attachment> data) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.mData = data;
    }

    @Override
    public AttachmentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.listrow_attachment, parent, false);
        return new AttachmentAdapter.ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(AttachmentAdapter.ViewHolder holder, final int position) {
        // The whole bind runs inside one try block, so any exception in it is logged and the
        // remaining steps of this bind are skipped.
        try {
            final Attachment attachment = mData.get(position);
            holder.tvName.setText(attachment.getFileName());
            displayImage(attachment, holder);

            // The listener closes over the position captured at bind time. If items move without a
            // rebind, the reported position can differ from the row's current place, unlike the
            // card click, which asks getAdapterPosition at tap time.
            holder.llOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOptionListener.onOptionClick(v, attachment, position);
                }
            });
        } catch (Exception e) {
            Debugger.logD("onBindViewHolder " + e.getMessage());
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Returns the adapter's own list, not a copy, so edits made through it change what the adapter
     * shows once it is notified.
     */
    public ArrayList<Attachment> getData() {
        return mData;
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        CardView cardView;
        TextView tvName, tvUploadedOn;
        LinearLayout llOption;
        ImageView imgAttachment;

        ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cvAttachment);
            tvName = itemView.findViewById(R.id.tvName);
            tvUploadedOn = itemView.findViewById(R.id.tvUploadedOn);
            llOption = itemView.findViewById(R.id.llOption);
            imgAttachment = itemView.findViewById(R.id.imgAttachment);
            cardView.setOnClickListener(this);
            cardView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        }

        @Override
        public void onClick(View view) {
            // The card tap resolves the item at tap time with getAdapterPosition, and the tap is
            // ignored when no select listener is set.
            if (itemSelectListener != null) {
                itemSelectListener.onSelectClick(view, mData.get(getAdapterPosition()));
            }
        }
    }

    public Attachment getItem(int id) {
        return mData.get(id);
    }

    // allows clicks events to be caught
    public void setClickListener(AttachmentAdapter.ItemSelectListener itemClickListener) {
        this.itemSelectListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemSelectListener {
        void onSelectClick(View view, Attachment attachment);
    }

    /**
     * Picks a thumbnail by substring checks on the file type, in this order: a type containing pdf
     * gets the PDF icon, then the three spreadsheet markers get the XLS icon, and only after that
     * is the file itself loaded. For example, type image/jpeg with path /storage/emulated/0/a.jpg
     * loads the file, image/png with any path loads the file, and image/jpeg with a path lacking
     * storage/ clears the view.
     */
    private void displayImage(Attachment obj, ViewHolder holder){
        RequestOptions options = new RequestOptions()
                .centerCrop();
        if(obj.getFileType().contains("pdf")){
            Glide.with(context)
                    .load(R.drawable.ic_pdf)
                    .apply(options)
                    .into(holder.imgAttachment);

        }else if(obj.getFileType().contains("openxmlformats") || obj.getFileType().contains("comma-separated-values") || obj.getFileType().contains("vnd.ms-excel")){
            Glide.with(context)
                    .load(R.drawable.ic_xls)
                    .apply(options)
                    .into(holder.imgAttachment);
        }else{
            if(!obj.getFileType().contains("jpeg") || obj.getFilePath().contains("storage/")){ // For Local
                Glide.with(context)
                        .load(obj.getFilePath())
                        .apply(options)
                        .into(holder.imgAttachment);
            }else{
                // Clearing cancels any pending Glide request for this view and empties it, so a
                // recycled row does not keep the previous attachment's image.
                Glide.with(context).clear(holder.imgAttachment);
            }
        }
    }

    public void setOptionListener(OptionClickListener listener) {
        this.mOptionListener = listener;
    }

    /*LISTENER FOR MENU OPTION CLICKS*/
    public interface OptionClickListener {
        void onOptionClick(View view, Attachment selectedObj, int pos);
    }
}
