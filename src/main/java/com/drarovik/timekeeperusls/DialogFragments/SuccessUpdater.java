/*
 * Marks one upload category's row in the sync dialog as uploaded. The row's message text gets the
 * given message and the alreadySynced color, and its status icon gets the success image. The
 * message text view is the one ErrorUpdater writes errors into, so this also replaces an earlier
 * error and its color. The row is reached through listener.uploadAll.dialog, and the work must run
 * on the main thread because it changes views.
 */
package com.drarovik.timekeeperusls.DialogFragments;

import android.view.View;

import androidx.core.content.ContextCompat;

import com.drarovik.timekeeperusls.R;

/**
 * Each instance applies one fixed message to one fixed row every time it runs.
 */
class SuccessUpdater implements Runnable {
    final UploadListener listener;
    final String fromWhere;
    /**
     * Must not be null, because each case calls equals on it. An empty message hides the row's
     * text so only the icon reports success, while any other text stays visible.
     */
    final String successMessage;

    SuccessUpdater(final UploadListener listener, final String fromWhere, final String successMessage) {
        this.listener = listener;
        this.fromWhere = fromWhere;
        this.successMessage = successMessage;
    }

    @Override
    public void run() {
        // Keys are matched exactly, with the same spellings as the other updaters. An unmatched
        // key leaves the row as it was, and a null key throws NullPointerException.
        switch (fromWhere){
            case "leave":
                listener.uploadAll.dialog.tvLeaveError.setText(successMessage);
                // Example: "" gives GONE, which also hides an error left by an earlier failed run,
                // while "Done" gives VISIBLE with that text.
                listener.uploadAll.dialog.tvLeaveError.setVisibility(successMessage.equals("") ? View.GONE: View.VISIBLE);
                // Only the image changes here. Whether the icon is visible is left to
                // LoadingShower and LoadingHider.
                listener.uploadAll.dialog.ivLeave.setImageResource(R.drawable.ic_success);
                listener.uploadAll.dialog.tvLeaveError.setTextColor(ContextCompat.getColor(listener.uploadAll.context, R.color.alreadySynced));
                break;
            case "Work on Holiday":
                listener.uploadAll.dialog.tvHolidayError.setText(successMessage);
                listener.uploadAll.dialog.tvHolidayError.setVisibility(successMessage.equals("") ? View.GONE: View.VISIBLE);
                listener.uploadAll.dialog.ivHoliday.setImageResource(R.drawable.ic_success);
                listener.uploadAll.dialog.tvHolidayError.setTextColor(ContextCompat.getColor(listener.uploadAll.context, R.color.alreadySynced));
                break;
            case "Work on Rest Day":
                listener.uploadAll.dialog.tvRestDayError.setText(successMessage);
                listener.uploadAll.dialog.tvRestDayError.setVisibility(successMessage.equals("") ? View.GONE: View.VISIBLE);
                listener.uploadAll.dialog.ivRestDay.setImageResource(R.drawable.ic_success);
                listener.uploadAll.dialog.tvRestDayError.setTextColor(ContextCompat.getColor(listener.uploadAll.context, R.color.alreadySynced));
                break;
            case "overtime":
                listener.uploadAll.dialog.tvOverTimeError.setText(successMessage);
                listener.uploadAll.dialog.tvOverTimeError.setVisibility(successMessage.equals("") ? View.GONE: View.VISIBLE);
                listener.uploadAll.dialog.ivOvertime.setImageResource(R.drawable.ic_success);
                listener.uploadAll.dialog.tvOverTimeError.setTextColor(ContextCompat.getColor(listener.uploadAll.context, R.color.alreadySynced));
                break;
            case "undertime":
                listener.uploadAll.dialog.tvUnderTimeError.setText(successMessage);
                listener.uploadAll.dialog.tvUnderTimeError.setVisibility(successMessage.equals("") ? View.GONE: View.VISIBLE);
                listener.uploadAll.dialog.ivUnderTime.setImageResource(R.drawable.ic_success);
                listener.uploadAll.dialog.tvUnderTimeError.setTextColor(ContextCompat.getColor(listener.uploadAll.context, R.color.alreadySynced));
                break;
            case "Employee Logs":
                listener.uploadAll.dialog.tvEmployeeLogsError.setText(successMessage);
                listener.uploadAll.dialog.tvEmployeeLogsError.setVisibility(successMessage.equals("")? View.GONE: View.VISIBLE);
                listener.uploadAll.dialog.ivEmployeeLogs.setImageResource(R.drawable.ic_success);
                listener.uploadAll.dialog.tvEmployeeLogsError.setTextColor(ContextCompat.getColor(listener.uploadAll.context, R.color.alreadySynced));
                break;
            case "cash advance":
                listener.uploadAll.dialog.tvCashAdvanceError.setText(successMessage);
                listener.uploadAll.dialog.tvCashAdvanceError.setVisibility(successMessage.equals("")? View.GONE: View.VISIBLE);
                listener.uploadAll.dialog.ivCAshAdvance.setImageResource(R.drawable.ic_success);
                listener.uploadAll.dialog.tvCashAdvanceError.setTextColor(ContextCompat.getColor(listener.uploadAll.context, R.color.alreadySynced));
                break;
        }
    }
}
