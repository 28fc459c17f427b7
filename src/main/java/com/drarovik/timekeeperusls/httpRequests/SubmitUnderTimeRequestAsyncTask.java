package com.drarovik.timekeeperusls.httpRequests;

import android.content.Context;

import com.drarovik.timekeeperusls.Interfaces.AsyncResponseListener;

import org.json.JSONObject;

/**
 * Posts an undertime request approval or disapproval to undertime_requests/update/.
 * onSuccess gets the reply text.
 */
public class SubmitUnderTimeRequestAsyncTask extends PostRequestAsyncTask {

    public SubmitUnderTimeRequestAsyncTask(Context context, AsyncResponseListener asyncResponseListener, JSONObject jsonObject){
        super(context, asyncResponseListener, jsonObject, "undertime_requests/update/");
    }
}
