/*
 * Fills a list view with employee time log rows: member name, date, log type with time, sync
 * state, error message, a circular photo and a location marker. It extends ArrayAdapter, which
 * keeps the list passed in, and it also stores that same list in memberList so getPosition can
 * search it by id. Row views are reused through convertView, and the photo is loaded into the
 * imageView field, which getView sets just before it calls displayImage.
 */
package com.drarovik.timekeeperusls.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.drarovik.timekeeperusls.Models.EmployeeLogs;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Toasters;

import java.util.ArrayList;

public class EmployeeLogAdapter extends ArrayAdapter<EmployeeLogs> {

    private ImageView imageView;
    private ArrayList<EmployeeLogs> memberList; // get the total list of logged members, in order to get the position.
    private final int mResource;

    public EmployeeLogAdapter(Context context, ArrayList<EmployeeLogs> list) {
        super(context, 0, list);
        memberList = list;
        mResource = 0;
    }

    @Override
    public int getPosition(EmployeeLogs item) {
        int position = 0;
        for (EmployeeLogs obj : memberList) {
            if (obj.getId() == item.getId()) {
                return position;
            }
            ++position;
        }
        return super.getPosition(item);
    }

    /**
     * Maps a URL's extension through MimeTypeMap and returns null when the platform knows no type
     * for it.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            EmployeeLogs obj = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listrow_employee_logs, parent, false);
            }

            // ImageView
            imageView = (ImageView) convertView.findViewById(R.id.imageViewMember);
            TextView tvMemberName = (TextView) convertView.findViewById(R.id.tvMemberName);
            TextView tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            TextView txTime = (TextView) convertView.findViewById(R.id.txTime);
            TextView txTimeOut = (TextView) convertView.findViewById(R.id.txTimeOut);
            TextView tvErrorMsg = (TextView) convertView.findViewById(R.id.tvErrorMsg);
            ImageView imgLocation = (ImageView) convertView.findViewById(R.id.imgLocation);

            tvMemberName.setText(obj.employeeObject.getFullName());

            tvDate.setText(obj.getDisplayDate());
            txTime.setText("(" + obj.getLogType() + ") " + obj.getDisplayLogTime());
            tvErrorMsg.setText(obj.getErrorMessage());
            displayImage(obj);
            if (obj.isSync()) {
                txTimeOut.setText("SYNCED");
            } else {
                txTimeOut.setText("NOT SYNCED");
            }

            // The location icon appears only when both coordinates are non-empty strings.
            if (obj.getLatitude().length() > 0 && obj.getLongitude().length() > 0) {
                imgLocation.setVisibility(View.VISIBLE);
            } else {
                imgLocation.setVisibility(View.GONE);
            }
            return convertView;
        } catch (Exception x) {
            Toasters.ShowToast(getContext(), x.toString());
        }
        return convertView;
    }

    private void displayImage(EmployeeLogs employeeLogs) {
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .circleCrop();

        Glide.with(getContext())
                .load(employeeLogs.getLogImg())
                .apply(options)
                .into(imageView);
    }
}
