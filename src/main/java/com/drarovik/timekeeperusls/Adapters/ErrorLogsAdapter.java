/*
 * Renders ErrorLogs entries in the platform's two-line list item, with the name on top and the
 * formatted logged date below, and reuses row views the list passes back.
 */
package com.drarovik.timekeeperusls.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drarovik.timekeeperusls.Models.ErrorLogs;
import com.drarovik.timekeeperusls.Utils.DateTimeHandler;

import java.util.ArrayList;

/**
 * Two-line rows: the error message, then the time it was logged.
 */
public class ErrorLogsAdapter extends ArrayAdapter<ErrorLogs> {

    public ErrorLogsAdapter(Context context, ArrayList<ErrorLogs> list) {
        // Resource id 0 is never used, because getView inflates its own layout instead of relying
        // on the base class.
        super(context, 0, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ErrorLogs obj = getItem(position);

        if (convertView == null) {
            // Inflates only when no recycled row is available; a reused row keeps its text views,
            // whose text is overwritten below.
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }

        TextView tvName = convertView.findViewById(android.R.id.text1);
        TextView tvDate = convertView.findViewById(android.R.id.text2);
        tvName.setText(obj.getName());
        tvDate.setText(DateTimeHandler.getTimeForError(obj.getDate()));
        return convertView;
    }
}
