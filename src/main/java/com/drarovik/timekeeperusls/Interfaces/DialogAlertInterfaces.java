/*
 * Callback pair receiving the dialog and clicked id for positive or negative choices.
 */
package com.drarovik.timekeeperusls.Interfaces;

import android.content.DialogInterface;

public interface DialogAlertInterfaces {
    void PositiveMethod(DialogInterface dialog, int id);
    void NegativeMethod(DialogInterface dialog, int id);
}
