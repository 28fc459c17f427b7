/*
 * Holds base URL strings for a live server, several staging servers and a local one, plus two
 * password strings. Every field is public static and not final, so any code can reassign them
 * while the app runs.
 */
package com.drarovik.timekeeperusls.Utils;

public class DeveloperSettings {

    public static String BASE_URL_LIVE = "https://www.api-main.example/api/";
    public static String BASE_URL_STAGING_1 = "http://203.0.113.1/api/";
    public static String BASE_URL_STAGING_2 = "http://203.0.113.2/api/";
    public static String BASE_URL_STAGING_3 = "http://203.0.113.3/api/";
    public static String BASE_URL_STAGING_4 = "http://203.0.113.4/api/";
    public static String BASE_URL_STAGING_5 = "https://api-stage.example/api/";
    public static String BASE_URL_STAGING_6 = "http://203.0.113.6/api/";
    public static String BASE_URL_STAGING_8 = "http://203.0.113.8/api/";
    public static String BASE_URL_STAGING_9 = "http://203.0.113.9/api/";
    public static String BASE_URL_LOCAL =  "http://192.168.1.9:8000/api/";

    public static String DEVELOPER_MODE_PASSWORD = "YOUR_DEVELOPER_PASSWORD";

    // Change default url in API
    public static String CHANGE_API_PASSWORD = "YOUR_DEVELOPER_PASSWORD";

}
