/*
 * Marks one upload category's row in the sync dialog as failed. It swaps the row's status icon to
 * the failure image, shows the row's message text with the given error, and colors that text with
 * the unSynced color. The row is reached through listener.uploadAll.dialog, and colors are
 * resolved with listener.uploadAll.context. It changes views, so it has to run on the main thread,
 * as Android requires for view changes.
 */
package com.drarovik.timekeeperusls.DialogFragments;

import android.view.View;

import androidx.core.content.ContextCompat;

import com.drarovik.timekeeperusls.R;

/**
 * Every input is held in a final field, so each time an instance runs it applies the same error to
 * the same row.
 */
class ErrorUpdater implements Runnable {
    final UploadListener listener;
    /**
     * Row key. It must match a case label exactly, including case and spaces: "Work on Holiday"
     * has capitals but "overtime" does not. Any other value makes run do nothing, and null throws
     * NullPointerException at the switch.
     */
    final String fromWhere;
    /**
     * Shown as given in the row's message text. SuccessUpdater writes into the same TextView.
     */
    final String errorMessage;

    ErrorUpdater(final UploadListener listener, final String fromWhere, final String errorMessage) {
        this.listener = listener;
        this.fromWhere = fromWhere;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        switch (fromWhere){
            case "Employee Logs":
                // Only the image changes here. The icon's visibility is left alone, so if
                // LoadingShower hid it, the failure image is seen only after LoadingHider shows
                // the icon again.
                listener.uploadAll.dialog.ivEmployeeLogs.setImageResource(R.drawable.ic_failed);
                listener.uploadAll.dialog.tvEmployeeLogsError.setVisibility(View.VISIBLE);
                listener.uploadAll.dialog.tvEmployeeLogsError.setText(errorMessage);
                // SuccessUpdater recolors this same text view, so whichever of the two runs last
                // decides the row's color.
                listener.uploadAll.dialog.tvEmployeeLogsError.setTextColor(ContextCompat.getColor(listener.uploadAll.context, R.color.unSynced));
                break;
            case "overtime":
                listener.uploadAll.dialog.ivOvertime.setImageResource(R.drawable.ic_failed);
                listener.uploadAll.dialog.tvOverTimeError.setVisibility(View.VISIBLE);
                listener.uploadAll.dialog.tvOverTimeError.setText(errorMessage);
                listener.uploadAll.dialog.tvOverTimeError.setTextColor(ContextCompat.getColor(listener.uploadAll.context, R.color.unSynced));
                break;
            case "undertime":
                listener.uploadAll.dialog.ivUnderTime.setImageResource(R.drawable.ic_failed);
                listener.uploadAll.dialog.tvUnderTimeError.setVisibility(View.VISIBLE);
                listener.uploadAll.dialog.tvUnderTimeError.setText(errorMessage);
                listener.uploadAll.dialog.tvUnderTimeError.setTextColor(ContextCompat.getColor(listener.uploadAll.context, R.color.unSynced));
                break;
            case "Work on Holiday":
                listener.uploadAll.dialog.ivHoliday.setImageResource(R.drawable.ic_failed);
                listener.uploadAll.dialog.tvHolidayError.setVisibility(View.VISIBLE);
                listener.uploadAll.dialog.tvHolidayError.setText(errorMessage);
                listener.uploadAll.dialog.tvHolidayError.setTextColor(ContextCompat.getColor(listener.uploadAll.context, R.color.unSynced));
                break;
            case "Work on Rest Day":
                listener.uploadAll.dialog.ivRestDay.setImageResource(R.drawable.ic_failed);
                listener.uploadAll.dialog.tvRestDayError.setVisibility(View.VISIBLE);
                listener.uploadAll.dialog.tvRestDayError.setText(errorMessage);
                listener.uploadAll.dialog.tvRestDayError.setTextColor(ContextCompat.getColor(listener.uploadAll.context, R.color.unSynced));
                break;
            case "leave":
                listener.uploadAll.dialog.ivLeave.setImageResource(R.drawable.ic_failed);
                listener.uploadAll.dialog.tvLeaveError.setVisibility(View.VISIBLE);
                listener.uploadAll.dialog.tvLeaveError.setText(errorMessage);
                listener.uploadAll.dialog.tvLeaveError.setTextColor(ContextCompat.getColor(listener.uploadAll.context, R.color.unSynced));
                break;
            case "cash advance":
                listener.uploadAll.dialog.ivCAshAdvance.setImageResource(R.drawable.ic_failed);
                listener.uploadAll.dialog.tvCashAdvanceError.setVisibility(View.VISIBLE);
                listener.uploadAll.dialog.tvCashAdvanceError.setText(errorMessage);
                listener.uploadAll.dialog.tvCashAdvanceError.setTextColor(ContextCompat.getColor(listener.uploadAll.context, R.color.unSynced));
                break;
        }
    }
}
