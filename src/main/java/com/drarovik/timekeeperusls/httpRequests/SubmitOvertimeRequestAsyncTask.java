package com.drarovik.timekeeperusls.httpRequests;

import android.content.Context;

import com.drarovik.timekeeperusls.Interfaces.AsyncResponseListener;

import org.json.JSONObject;

/**
 * Posts an overtime request approval or disapproval to overtime_requests/update/.
 * onSuccess gets the reply text.
 */
public class SubmitOvertimeRequestAsyncTask extends PostRequestAsyncTask {

    public SubmitOvertimeRequestAsyncTask(Context context, AsyncResponseListener asyncResponseListener, JSONObject jsonObject){
        super(context, asyncResponseListener, jsonObject, "overtime_requests/update/");
    }
}
