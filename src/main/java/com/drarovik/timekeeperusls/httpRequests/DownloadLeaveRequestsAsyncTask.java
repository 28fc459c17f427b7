package com.drarovik.timekeeperusls.httpRequests;

import android.content.Context;

import com.drarovik.timekeeperusls.Interfaces.AsyncResponseListener;
import com.drarovik.timekeeperusls.Models.Leave;
import com.drarovik.timekeeperusls.Utils.DateStringToDate;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the filter JSON to leave_requests/read/ and hands the parsed records to the listener as
 * an ArrayList of Leave. Error codes are those of PostRequestAsyncTask.
 */
public class DownloadLeaveRequestsAsyncTask extends PostRequestAsyncTask {

    public DownloadLeaveRequestsAsyncTask(Context context, AsyncResponseListener asyncResponseListener, JSONObject jsonObject){
        super(context, asyncResponseListener, jsonObject, "leave_requests/read/");
    }

    /**
     * A whole-day leave carries date_from and date_to, a half-day one half_day_date, time_from and
     * time_to; the others may be null. The records come from the server, so they count as synced.
     */
    @Override
    protected Object parse(String response) throws Exception {
        JSONArray records = new JSONObject(response).getJSONArray("records");
        ArrayList<Leave> leaveArrayList = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject leaveJSON = records.getJSONObject(i);

            Leave leave = new Leave();
            leave.setId(leaveJSON.getInt("id"));
            leave.setEmployeeId(leaveJSON.getJSONObject("employee").getInt("id"));
            leave.setEmployeeName(leaveJSON.getJSONObject("employee").getString("fullname"));
            leave.setDay(text(leaveJSON, "day"));
            if (!leaveJSON.isNull("date_from")) leave.setDateFrom(DateStringToDate.dbFormat(leaveJSON.getString("date_from")));
            if (!leaveJSON.isNull("date_to")) leave.setDateTo(DateStringToDate.dbFormat(leaveJSON.getString("date_to")));
            if (!leaveJSON.isNull("half_day_date")) leave.setHalfDayDate(DateStringToDate.dbFormat(leaveJSON.getString("half_day_date")));
            leave.setTimeFrom(text(leaveJSON, "time_from"));
            leave.setTimeTo(text(leaveJSON, "time_to"));
            leave.setDaysLeave(leaveJSON.optDouble("days_leave", 0));
            leave.setLeaveTypeId(leaveJSON.optInt("leave_type2"));
            leave.setLeaveTypeName(text(leaveJSON, "leave_type_name"));
            leave.setReason(leaveJSON.getString("reason"));
            leave.setRemarks(text(leaveJSON, "remarks"));
            leave.setRequestedDate(DateStringToDate.dateTimeDbFormat(leaveJSON.getString("requested_date")));
            leave.setStatus(leaveJSON.getString("status"));
            leave.setSync(true);

            leaveArrayList.add(leave);
        }
        return leaveArrayList;
    }

    private static String text(JSONObject jsonObject, String key) throws JSONException {
        return jsonObject.isNull(key) ? "" : jsonObject.getString(key);
    }
}
