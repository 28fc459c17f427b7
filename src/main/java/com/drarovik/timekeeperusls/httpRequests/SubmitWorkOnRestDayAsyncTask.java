package com.drarovik.timekeeperusls.httpRequests;

import android.content.Context;

import com.drarovik.timekeeperusls.Interfaces.AsyncResponseListener;

import org.json.JSONObject;

/**
 * Posts a work-on-rest-day request approval or disapproval to workon_restday/update/.
 * onSuccess gets the reply text.
 */
public class SubmitWorkOnRestDayAsyncTask extends PostRequestAsyncTask {

    public SubmitWorkOnRestDayAsyncTask(Context context, AsyncResponseListener asyncResponseListener, JSONObject jsonObject){
        super(context, asyncResponseListener, jsonObject, "workon_restday/update/");
    }
}
