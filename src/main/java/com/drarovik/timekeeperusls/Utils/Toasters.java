/*
 * Shows toasts, snackbars and one blocking progress dialog. Both spinner methods share the static
 * progress field. Showing a new dialog first dismisses any visible one, so at most one dialog is
 * tracked, and HideLoadingSpinner dismisses whichever was shown last.
 */
package com.drarovik.timekeeperusls.Utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import es.dmoral.toasty.Toasty;

public final class Toasters {
    /**
     * Null until a Show method runs, so HideLoadingSpinner needs one of them to have run first.
     */
    private static ProgressDialog progress;

    public static void ShowToast(Context ctx, String message) {
        Toasty.info(ctx, "" + message, Toast.LENGTH_LONG).show();
    }

    public static void ShowLoadingSpinner(Context ctx) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        progress = new ProgressDialog(ctx);
        progress.setMessage("Loading...");
        progress.setCancelable(false);
        progress.show();
    }

    /**
     * Unlike ShowLoadingSpinner, this method catches and logs failures. The caller also sets the
     * title, the message, and whether the back key can cancel the dialog.
     */
    public static void ShowProgressSpinner(final Context ctx, String title, String message,boolean cancelable) {
        try {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            progress = new ProgressDialog(ctx);
            progress.setTitle(title);
            progress.setMessage(message);
            progress.setCancelable(cancelable);
            progress.show();

        }catch (Exception e){
            Debugger.logD("ShowProgressSpinner "+e.getMessage());
        }
    }

    public static void HideLoadingSpinner() {
        progress.dismiss();
    }


    public static void ShowSnackBar(View v, String message)
    {
        // With a null listener, Snackbar hides the action button, so only the message shows.
        Snackbar.make(v, message, Snackbar.LENGTH_LONG).setAction("Action", null).show();
    }
}
