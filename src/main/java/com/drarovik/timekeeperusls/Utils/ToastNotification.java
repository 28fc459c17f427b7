/*
 * Shows long-duration Toasty toasts in four styles: success, error, warning and info. Prefixing
 * the message with "" turns a null message into the text "null" instead of failing.
 */
package com.drarovik.timekeeperusls.Utils;

import android.content.Context;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

public class ToastNotification {
    public static void success(Context ctx, String message){
        Toasty.success(ctx, "" + message, Toast.LENGTH_LONG).show();
    }
    public static void error(Context ctx, String message){
        Toasty.error(ctx, "" + message, Toast.LENGTH_LONG).show();
    }

    public static void warning(Context ctx, String message){
        Toasty.warning(ctx, "" + message, Toast.LENGTH_LONG).show();
    }

    public static void info(Context ctx, String message){
        Toasty.info(ctx, "" + message, Toast.LENGTH_LONG).show();
    }

}
