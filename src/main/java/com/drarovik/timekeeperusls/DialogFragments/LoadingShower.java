/*
 * Puts one upload category's row in the sync dialog into its busy state by hiding the status icon
 * and showing the progress bar. The row is picked by the fromWhere key, matched exactly against
 * the same spellings the other row updaters use. An unknown key leaves the dialog untouched, and a
 * null key throws NullPointerException at the switch. It changes views, so it must run on the main
 * thread.
 */
package com.drarovik.timekeeperusls.DialogFragments;

import android.view.View;

class LoadingShower implements Runnable {
    final UploadListener listener;
    final String fromWhere;

    LoadingShower(final UploadListener listener, final String fromWhere) {
        this.listener = listener;
        this.fromWhere = fromWhere;
    }

    /**
     * GONE, not INVISIBLE, so the hidden icon takes no layout space while the bar is shown.
     * LoadingHider reverses both views for the same key.
     */
    public void run() {
        switch (fromWhere){
            case "Employee Logs":
                listener.uploadAll.dialog.ivEmployeeLogs.setVisibility(View.GONE);
                listener.uploadAll.dialog.pbEmployeeLogs.setVisibility(View.VISIBLE);
                break;
            case "overtime":
                listener.uploadAll.dialog.ivOvertime.setVisibility(View.GONE);
                listener.uploadAll.dialog.pbOvertime.setVisibility(View.VISIBLE);
                break;
            case "undertime":
                listener.uploadAll.dialog.ivUnderTime.setVisibility(View.GONE);
                listener.uploadAll.dialog.pbUnderTime.setVisibility(View.VISIBLE);
                break;
            case "Work on Holiday":
                listener.uploadAll.dialog.ivHoliday.setVisibility(View.GONE);
                listener.uploadAll.dialog.pbHoliday.setVisibility(View.VISIBLE);
                break;
            case "Work on Rest Day":
                listener.uploadAll.dialog.ivRestDay.setVisibility(View.GONE);
                listener.uploadAll.dialog.pbRestDay.setVisibility(View.VISIBLE);
                break;
            case "leave":
                listener.uploadAll.dialog.ivLeave.setVisibility(View.GONE);
                listener.uploadAll.dialog.pbLeave.setVisibility(View.VISIBLE);
                break;
            case "cash advance":
                listener.uploadAll.dialog.ivCAshAdvance.setVisibility(View.GONE);
                listener.uploadAll.dialog.pbCashAdvance.setVisibility(View.VISIBLE);
                break;
        }
    }
}
