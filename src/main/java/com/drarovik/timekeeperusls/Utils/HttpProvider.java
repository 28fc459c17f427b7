package com.drarovik.timekeeperusls.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.HttpEntity;

/**
 * Sends requests to the API chosen in SelectApiUrlDialog; paths are relative to its base URL.
 * The *Sync methods block and have run the handler's callbacks when they return, so they must be
 * called off the main thread. With auth, the saved token goes in "Authorization: Token ...".
 */
public class HttpProvider {
    private static final String JSON = "application/json";

    public static void postSync(Context context, String path, HttpEntity entity, boolean withAuth, AsyncHttpResponseHandler handler) {
        client(new SyncHttpClient(), context, withAuth).post(context, getBaseUrl(context) + path, entity, JSON, handler);
    }

    public static void postSyncLogin(Context context, String path, HttpEntity entity, AsyncHttpResponseHandler handler) {
        postSync(context, path, entity, false, handler);
    }

    /**
     * A GET that carries the entity as its body.
     */
    public static void getSync(Context context, String path, HttpEntity entity, AsyncHttpResponseHandler handler) {
        client(new SyncHttpClient(), context, true).get(context, getBaseUrl(context) + path, entity, JSON, handler);
    }

    public static void post(Context context, String path, HttpEntity entity, boolean withAuth, AsyncHttpResponseHandler handler) {
        client(new AsyncHttpClient(), context, withAuth).post(context, getBaseUrl(context) + path, entity, JSON, handler);
    }

    /**
     * Sends no token; used to check the company password.
     */
    public static void post(Context context, String path, HttpEntity entity, String contentType, AsyncHttpResponseHandler handler) {
        new AsyncHttpClient().post(context, getBaseUrl(context) + path, entity, contentType, handler);
    }

    private static AsyncHttpClient client(AsyncHttpClient client, Context context, boolean withAuth) {
        if (withAuth) {
            client.addHeader("Authorization", "Token " + UserSession.getToken(context));
        }
        return client;
    }

    /**
     * LIVE (the default) uses BASE_URL_LIVE. LOCAL uses the typed LOCAL_API_URL, or BASE_URL_LOCAL
     * when it is empty. STAGING uses the host saved in LOCAL_API_URL.
     */
    public static String getBaseUrl(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String selectedApi = settings.getString("SELECTED_API", "LIVE");
        String localApiUrl = settings.getString("LOCAL_API_URL", "").trim();
        if (selectedApi.equals("LOCAL")) {
            return localApiUrl.isEmpty() ? DeveloperSettings.BASE_URL_LOCAL : normalise(localApiUrl);
        } else if (selectedApi.equals("STAGING")) {
            return normalise(localApiUrl);
        }
        return DeveloperSettings.BASE_URL_LIVE;
    }

    /**
     * Adds "http://" when there is no scheme and makes the URL end in "/api/".
     */
    private static String normalise(String url) {
        if (!url.contains("://")) url = "http://" + url;
        if (!url.endsWith("/")) url += "/";
        if (!url.endsWith("/api/")) url += "api/";
        return url;
    }
}
