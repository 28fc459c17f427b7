/*
 * Ends the busy state of one upload category's row and undoes what LoadingShower sets for the same
 * key. The status icon becomes visible again and the progress bar is removed. The icon then shows
 * whatever image it holds, such as the success or failure image set by SuccessUpdater or
 * ErrorUpdater. Keys are matched as exact strings, an unknown key does nothing, and it must run on
 * the main thread because it changes views.
 */
package com.drarovik.timekeeperusls.DialogFragments;

import android.view.View;

class LoadingHider implements Runnable {
    final UploadListener listener;
    final String fromWhere;

    LoadingHider(final UploadListener listener, final String fromWhere) {
        this.listener = listener;
        this.fromWhere = fromWhere;
    }

    @Override
    public void run() {
        // The cases are in a different order than in LoadingShower, but each key touches the same
        // icon and progress bar pair, so the two classes stay exact opposites.
        switch (fromWhere){
            case "Employee Logs":
                listener.uploadAll.dialog.ivEmployeeLogs.setVisibility(View.VISIBLE);
                listener.uploadAll.dialog.pbEmployeeLogs.setVisibility(View.GONE);
                break;
            case "undertime":
                listener.uploadAll.dialog.ivUnderTime.setVisibility(View.VISIBLE);
                listener.uploadAll.dialog.pbUnderTime.setVisibility(View.GONE);
                break;
            case "Work on Holiday":
                listener.uploadAll.dialog.ivHoliday.setVisibility(View.VISIBLE);
                listener.uploadAll.dialog.pbHoliday.setVisibility(View.GONE);
                break;
            case "Work on Rest Day":
                listener.uploadAll.dialog.ivRestDay.setVisibility(View.VISIBLE);
                listener.uploadAll.dialog.pbRestDay.setVisibility(View.GONE);
                break;
            case "leave":
                listener.uploadAll.dialog.ivLeave.setVisibility(View.VISIBLE);
                listener.uploadAll.dialog.pbLeave.setVisibility(View.GONE);
                break;
            case "cash advance":
                listener.uploadAll.dialog.ivCAshAdvance.setVisibility(View.VISIBLE);
                listener.uploadAll.dialog.pbCashAdvance.setVisibility(View.GONE);
                break;
            case "overtime":
                listener.uploadAll.dialog.ivOvertime.setVisibility(View.VISIBLE);
                listener.uploadAll.dialog.pbOvertime.setVisibility(View.GONE);
                break;
        }
    }
}
