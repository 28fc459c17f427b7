/*
 * Shows employees as cards with the id, full name and a round photo taken from that employee's
 * latest log entry. Each bind runs one database read through EmployeeLogs.read for its row. When
 * no log exists, the row falls back to a generic contact drawable. Card taps report the adapter
 * position to ItemClickListener.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.drarovik.timekeeperusls.Models.Employee;
import com.drarovik.timekeeperusls.Models.EmployeeLogs;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Debugger;

import java.util.ArrayList;

public class EmployeeAdapter extends RecyclerView.Adapter<EmployeeAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    private ArrayList<Employee> mData;
    private ItemClickListener mClickListener;
    private Context context;

    public EmployeeAdapter(Context context, ArrayList<Employee> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context = context;
    }


    @Override
    public EmployeeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.listrow_employee, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(EmployeeAdapter.ViewHolder holder, final int position) {
        try {
            Employee obj        = mData.get(position);
            holder.tvCode.setText(obj.getEmployeeId());
            holder.tvName.setText(obj.getFullName());
            // escape quotes so the id cannot break out of the SQL literal
            String employeeId = String.valueOf(obj.getEmployeeId()).replace("'", "''");
            // The condition sorts this employee's logs by employee_logs.id descending and limits
            // the result to one row, so the list holds at most the newest log.
            ArrayList<EmployeeLogs> logs = EmployeeLogs.read(context, " AND employee.employee_id = '" + employeeId + "' ORDER BY employee_logs.id desc limit 1 ");
            // An empty result still calls displayImage, passing null, which resets the photo on a
            // recycled row instead of leaving the previous employee's image.
            if (logs.size() > 0) {
                displayImage(logs.get(0), holder);
            } else {
                displayImage(null, holder);
            }
        } catch (Exception x) {
            Debugger.logD("onBindViewHolder " + x.getMessage());
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Returns the live backing list rather than a copy.
     */
    public ArrayList<Employee> getData() {
        return mData;
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView cvEmployee;
        TextView tvName, tvCode;
        ImageView logImage;

        ViewHolder(View itemView) {
            super(itemView);
            cvEmployee = itemView.findViewById(R.id.cvEmployee);
            tvName = itemView.findViewById(R.id.tvName);
            tvCode = itemView.findViewById(R.id.tvCode);
            logImage = itemView.findViewById(R.id.logImage);
            cvEmployee.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null) {
                mClickListener.onItemClick(view, getAdapterPosition());
            }
        }

    }


    public Employee getItem(int id) {
        return mData.get(id);
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }


    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }


    /**
     * centerCrop fills the view first and circleCrop then cuts the result to a circle. The same
     * options apply to both the log image and the fallback drawable.
     */
    private void displayImage(EmployeeLogs employeeLogs, ViewHolder holder) {
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .circleCrop();
        Glide.with(context)
                .load(employeeLogs == null ? context.getResources().getDrawable(R.drawable.ic__ionicons_svg_ios_contact) : employeeLogs.getLogImg())
                .apply(options)
                .into(holder.logImage);
    }

}
