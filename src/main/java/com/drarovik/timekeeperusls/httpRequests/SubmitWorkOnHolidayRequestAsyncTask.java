package com.drarovik.timekeeperusls.httpRequests;

import android.content.Context;

import com.drarovik.timekeeperusls.Interfaces.AsyncResponseListener;

import org.json.JSONObject;

/**
 * Posts a work-on-holiday request approval or disapproval to workon_holiday/update/.
 * onSuccess gets the reply text.
 */
public class SubmitWorkOnHolidayRequestAsyncTask extends PostRequestAsyncTask {

    public SubmitWorkOnHolidayRequestAsyncTask(Context context, AsyncResponseListener asyncResponseListener, JSONObject jsonObject){
        super(context, asyncResponseListener, jsonObject, "workon_holiday/update/");
    }
}
