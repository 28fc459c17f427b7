/*
 * Lists audit log entries, filling each row with the module, formatted date and time, action,
 * employee name and status, and colors the status by its outcome. The list passed in is held by
 * reference, and its size drives getItemCount.
 */
package com.drarovik.timekeeperusls.Adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Debugger;

import java.util.ArrayList;

public class AuditLogsAdapter extends RecyclerView.Adapter<AuditLogsAdapter.ViewHolder>{

    private Context context;
    private ArrayList<AuditLog> auditLogArrayList;

    public AuditLogsAdapter(ArrayList<AuditLog> auditLogArrayList, Context context) {
        this.auditLogArrayList = auditLogArrayList;
        this.context = context;
        // Reading the size here means the constructor requires a non-null list.
        Debugger.printO(auditLogArrayList.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.audit_log_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AuditLog auditLog = auditLogArrayList.get(position);
        holder.tvModule.setText(auditLog.getModule());
        String dateTime = DateToString.dateTimeFormat2(auditLog.getDateTime());
        holder.tvDateTime.setText(dateTime);
        holder.tvAction.setText(auditLog.getAction());
        // TextUtils.isEmpty treats null and empty alike, and writing an empty string in that case
        // clears text that a recycled row may still show.
        if(!TextUtils.isEmpty(auditLog.getEmployeeName()))
            holder.tvEmployeeName.setText(auditLog.getEmployeeName());
        else
            holder.tvEmployeeName.setText("");
        if (!TextUtils.isEmpty(auditLog.getStatus())) {
            holder.tvStatus.setText(auditLog.getStatus());
        } else {
            holder.tvStatus.setText("");
        }
        // Comparing from the literal side keeps a null status from throwing. Only SUCCESS and
        // FAILED set a color, so any other status keeps whatever color the view already has.
        if ("SUCCESS".equals(auditLog.getStatus())) {
            holder.tvStatus.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.alreadySynced)));
        } else if ("FAILED".equals(auditLog.getStatus())) {
            holder.tvStatus.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.notYetSynced)));
        }

    }

    @Override
    public int getItemCount() {
        return auditLogArrayList.size();
    }


    /**
     * Looks up each row view once, when the holder is created, so binds only set text and colors.
     */
    class ViewHolder extends RecyclerView.ViewHolder{

        TextView tvModule, tvDateTime, tvAction, tvStatus, tvEmployeeName;
        CardView cvAuditLog;

        ViewHolder(View view){

            super(view);
            tvModule = view.findViewById(R.id.tvModule);
            tvDateTime = view.findViewById(R.id.tvDateTime);
            tvAction = view.findViewById(R.id.tvAction);
            tvStatus = view.findViewById(R.id.tvStatus);
            tvEmployeeName = view.findViewById(R.id.tvEmployeeName);
            cvAuditLog = view.findViewById(R.id.cvAuditLog);

        }
    }

}
