/*
 * Shows simple two-button AlertDialogs, reporting the user's choice to either a plain click
 * listener or a DialogAlertInterfaces callback.
 */
package com.drarovik.timekeeperusls.Utils;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.drarovik.timekeeperusls.Interfaces.DialogAlertInterfaces;

public class PopUpProvider {

    /**
     * Both buttons report to the one listener, with BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    public static void buildConfirmationDialog(Context context, DialogInterface.OnClickListener listener, String message, String positive, String negative) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positive, listener)
                .setNegativeButton(negative, listener)
                .show();
    }

    public static void getConfirmDialog(Context context, String title, String message, String positive, String negative,
                                        boolean cancelable, final DialogAlertInterfaces dialogAlertInterfaces) {
        // With cancelable false, back and outside taps do not close the dialog, so one of the two
        // buttons must be chosen. The method references pass the dialog and the button to the
        // interface's methods.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positive, dialogAlertInterfaces::PositiveMethod)
                .setNegativeButton(negative, dialogAlertInterfaces::NegativeMethod)
                .show();
    }
}
