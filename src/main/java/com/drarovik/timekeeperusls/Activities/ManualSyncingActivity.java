/*
 * Runs a screen that downloads six sets of reference data from the server (employees, holidays,
 * work days, leave types, device settings and deduction types) and shows the progress of each on
 * its own row of ring, icon, status texts and button. Each tap records which set to fetch in
 * selectedToDownload and starts an UpdateData task. That task calls TransactionSyncer on a worker
 * thread and gets callbacks keyed by a set name, which it posts to the main thread through the
 * shared handler to update the matching row. The flags isRequesting and isDone, set only by the
 * task, decide whether taps, Back and Proceed do anything. When opened from login, the screen
 * hides its buttons, starts a full download at once, and opens MainActivity if the task ends with
 * an empty result.
 */
package com.drarovik.timekeeperusls.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarovik.timekeeperusls.Interfaces.HttpRequestListener;
import com.drarovik.timekeeperusls.MainActivity;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;
import com.drarovik.timekeeperusls.Utils.Utility;

import es.dmoral.toasty.Toasty;

import io.netopen.hotbitmapgg.library.view.RingProgressBar;

/**
 * Each of the six sets has a matching row of widgets, named by the same prefix. A new set needs
 * fields, lookups in initializeUI, a click listener, and a case in every switch inside UpdateData.
 */
public class ManualSyncingActivity extends BaseActivity {

    /**
     * Per row: the Progress text shows the percentage, the Requesting text shows the requesting or
     * saving label, and the Error text shows either the failure message in red or the completion
     * message in the accent color.
     */
    private TextView tvEmployeeProgress, tvEmployeeRequesting, tvEmployeeError, tvDeviceSettingProgress, tvDeviceSettingRequesting,
            tvDeviceSettingError, tvHolidayProgress, tvHolidayRequesting, tvHolidayError, tvLeaveTypeProgress, tvLeaveTypeRequesting,
            tvLeaveTypeError, tvDeductionTypeProgress, tvDeductionTypeRequesting, tvDeductionTypeError, tvWorkDayProgress,
            tvWorkDayRequesting, tvWorkDayError;

    private Button btnDownloadAll, btnProceed, btnEmployee, btnHoliday, btnWorkDay, btnLeaveType, btnDeviceSetting, btnDeductionType;
    private ImageView imgEmployee, imgHoliday, imgWorkDay, imgLeaveType,  imgDeviceSetting, imgDeductionType;
    private RingProgressBar pbDeviceSetting, pbDeductionType, pbEmployee, pbHoliday, pbWorkDay, pbLeaveType;
    /**
     * Holds the activity itself, so the click lambdas and UpdateData can reach resources and pass
     * a Context to TransactionSyncer.
     */
    private Context context;
    /**
     * Created while the activity is being constructed on the main thread, so it is bound to the
     * main looper. Runnables posted from the worker thread's callbacks therefore touch views on
     * the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * True when the caller put FROM_LOGIN in the intent. It changes how initializeUI sets up the
     * screen, how Back behaves, and whether a successful run moves on to MainActivity.
     */
    private boolean fromLogin;
    /**
     * Set by a click listener just before a task starts, and read once by doInBackground. The
     * values must match the case labels there exactly. Any other string makes the task download
     * nothing and return an empty result.
     */
    private String selectedToDownload = "";
    /**
     * isDone turns true only in onPostExecute and false again in the next onPreExecute.
     * isRequesting is true for the same span in reverse, covering the whole life of a task.
     */
    private boolean isDone = false;
    private boolean isRequesting = false;
    private boolean isDownloadAll = false;
    private boolean isDownloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_syncing);

        context = this;
        // A missing extra defaults to false, which gives the normal screen where the user picks
        // each download.
        fromLogin = getIntent().getBooleanExtra("FROM_LOGIN", false);

        initializeUI();
        setTitle("Manual Syncing");
    }

    /**
     * Looks up every view, wires the Proceed button and the seven download buttons, then applies
     * the from-login setup. The lookups must come first, because the listeners and the callbacks
     * inside UpdateData use these fields without null checks.
     */
    private void initializeUI(){
        btnProceed = findViewById(R.id.btnProceed);
        pbDeviceSetting = findViewById(R.id.pbDeviceSetting);
        pbDeductionType = findViewById(R.id.pbDeductionType);
        pbEmployee = findViewById(R.id.pbEmployee);
        pbHoliday = findViewById(R.id.pbHoliday);
        pbWorkDay = findViewById(R.id.pbWorkDay);
        pbLeaveType = findViewById(R.id.pbLeaveType);
        imgEmployee = findViewById(R.id.imgEmployee);
        imgHoliday = findViewById(R.id.imgHoliday);
        imgWorkDay = findViewById(R.id.imgWorkDay);
        imgLeaveType = findViewById(R.id.imgLeaveType);
        imgDeviceSetting = findViewById(R.id.imgDeviceSetting);
        imgDeductionType = findViewById(R.id.imgDeductionType);
        btnEmployee = findViewById(R.id.btnEmployee);
        btnHoliday = findViewById(R.id.btnHoliday);
        btnWorkDay = findViewById(R.id.btnWorkDay);
        btnDeductionType = findViewById(R.id.btnDeductionType);
        btnLeaveType = findViewById(R.id.btnLeaveType);
        btnDownloadAll = findViewById(R.id.btDownloadAll);
        btnDeviceSetting = findViewById(R.id.btnDeviceSetting);

        tvEmployeeProgress = findViewById(R.id.tvEmployeeProgress);
        tvEmployeeRequesting = findViewById(R.id.tvEmployeeRequesting);
        tvEmployeeError = findViewById(R.id.tvEmployeeError);

        tvDeviceSettingProgress = findViewById(R.id.tvDeviceSettingProgress);
        tvDeviceSettingRequesting = findViewById(R.id.tvDeviceSettingRequesting);
        tvDeviceSettingError = findViewById(R.id.tvDeviceSettingError);

        tvHolidayProgress = findViewById(R.id.tvHolidayProgress);
        tvHolidayRequesting = findViewById(R.id.tvHolidayRequesting);
        tvHolidayError = findViewById(R.id.tvHolidayError);

        tvWorkDayProgress = findViewById(R.id.tvWorkDayProgress);
        tvWorkDayRequesting = findViewById(R.id.tvWorkDayRequesting);
        tvWorkDayError = findViewById(R.id.tvWorkDayError);

        tvDeductionTypeProgress = findViewById(R.id.tvDeductionTypeProgress);
        tvDeductionTypeRequesting = findViewById(R.id.tvDeductionTypeRequesting);

        tvLeaveTypeProgress = findViewById(R.id.tvLeaveTypeProgress);
        tvLeaveTypeRequesting = findViewById(R.id.tvLeaveTypeRequesting);
        tvLeaveTypeError = findViewById(R.id.tvLeaveTypeError);


        tvDeductionTypeError = findViewById(R.id.tvDeductionTypeError);

        // Closes the screen unless a task is still running. Both before the first task and after
        // any task, isRequesting is false, so the tap finishes. In between it is ignored.
        btnProceed.setOnClickListener(view -> {
            if(isDone || !isRequesting) {
                finish();
            }
        });

        // Each button repeats this pattern. Ignore the tap while a task runs, check connectivity,
        // set the label, then start a new task. Without a connection only a warning is shown and
        // nothing changes.
        btnDownloadAll.setOnClickListener(view -> {
            if (isRequesting) return;
            if (Utility.haveNetworkConnection(context)) {
                selectedToDownload = "All";
                // Uses the thread pool rather than execute(). Only one task runs at a time,
                // because taps are ignored while a task is running.
                new UpdateData(context, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Toasty.warning(context, getString(R.string.internet_required)).show();
            }
        });

        btnEmployee.setOnClickListener(view -> {
            if (isRequesting) return;
            if (Utility.haveNetworkConnection(context)) {
                // This label must equal the "Employee" case in doInBackground. The same holds for
                // every label set by the listeners below.
                selectedToDownload = "Employee";
                new UpdateData(context, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Toasty.warning(context, getString(R.string.internet_required)).show();
            }
        });

        btnHoliday.setOnClickListener(view -> {
            if (isRequesting) return;
            if (Utility.haveNetworkConnection(context)) {
                selectedToDownload = "Holiday";
                new UpdateData(context, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Toasty.warning(context, getString(R.string.internet_required)).show();
            }
        });

        btnWorkDay .setOnClickListener(view -> {
            if (isRequesting) return;
            if (Utility.haveNetworkConnection(context)) {
                // The string here is "WorkDays", plural, and it is the same key used in
                // doInBackground and in the listener callbacks.
                selectedToDownload = "WorkDays";
                new UpdateData(context, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Toasty.warning(context, getString(R.string.internet_required)).show();
            }
        });

        btnLeaveType.setOnClickListener(view -> {
            if (isRequesting) return;
            if (Utility.haveNetworkConnection(context)) {
                selectedToDownload = "LeaveTypes";
                new UpdateData(context, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Toasty.warning(context, getString(R.string.internet_required)).show();
            }
        });

        btnDeviceSetting.setOnClickListener(view -> {
            if (isRequesting) return;
            if (Utility.haveNetworkConnection(context)) {
                selectedToDownload = "DeviceSetting";
                new UpdateData(context, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Toasty.warning(context, getString(R.string.internet_required)).show();
            }
        });

        btnDeductionType.setOnClickListener(view -> {
            if (isRequesting) return;
            if (Utility.haveNetworkConnection(context)) {
                selectedToDownload = "DeductionType";
                new UpdateData(context, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Toasty.warning(context, getString(R.string.internet_required)).show();
            }
        });

        // Coming from login: hide the controls and download everything right away
        if(fromLogin) {
            // Proceed is hidden too. On this path the screen leaves only through onPostExecute or
            // through Back once a task has finished.
            btnDownloadAll.setVisibility(View.INVISIBLE);
            btnProceed.setVisibility(View.INVISIBLE);
            btnEmployee.setVisibility(View.INVISIBLE);
            btnHoliday.setVisibility(View.INVISIBLE);
            btnWorkDay.setVisibility(View.INVISIBLE);
            btnLeaveType.setVisibility(View.INVISIBLE);
            btnDeviceSetting.setVisibility(View.INVISIBLE);
            btnDeductionType.setVisibility(View.INVISIBLE);
            // Runs the Download All listener synchronously, including its connectivity check. With
            // no connection the user sees only the warning, no task starts, and every button stays
            // hidden.
            btnDownloadAll.performClick();
        }

    }

    /**
     * Blocks Back while a task runs. Example: fromLogin false and isRequesting true gives false on
     * both branches, so the press is ignored. Once onPostExecute has set isDone true and
     * isRequesting false, either branch lets Back through.
     */
    @Override
    public void onBackPressed() {
        if (fromLogin && isDone)
            super.onBackPressed();
        else if(!isRequesting)
            super.onBackPressed();
    }

    /**
     * One instance per tap. It marks the screen busy, runs the chosen downloads through a fresh
     * TransactionSyncer on a worker thread, and returns a status string. That string is empty when
     * nothing failed and contains FAILED otherwise.
     */
    private class UpdateData extends AsyncTask<String, Integer, String> {

        /**
         * Stays empty unless onFailure runs or the download calls throw. Its value is read when
         * doInBackground returns, so only failures reported before then affect onPostExecute.
         */
        private String success = "";
        private Context context;
        private Handler handler;

        /**
         * Stores the activity context and the main-thread handler for the listener and the syncer
         * to use.
         */
        public UpdateData(Context context, Handler handler) {
            this.context = context;
            this.handler  = handler;
        }

        /**
         * Runs on the main thread before doInBackground starts, so the busy state is visible to
         * the click listeners and to Back before any network work begins.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isDone = false;
            isRequesting = true;
            isDownloading = false;
        }

        @Override
        protected String doInBackground(String... paramas) {
            try {
                // Built on the worker thread for each task. The listener must be set before any
                // download call below, because the UI learns of progress, success and failure only
                // through these callbacks.
                TransactionSyncer transactionSyncer = new TransactionSyncer(context);
                transactionSyncer.setOnRequestListener(new HttpRequestListener() {
                    @Override
                    public void onUpdate(int max, int progress, String downloadSelected) {
                        switch (downloadSelected) {
                            case "Employee":
                                handler.post(() -> {
                                     pbEmployee.setMax(max);
                                    pbEmployee.setProgress(progress);
                                    imgEmployee.setVisibility(View.GONE);
                                    tvEmployeeRequesting.setText(getString(R.string.saving));
                                    tvEmployeeProgress.setVisibility(View.VISIBLE);
                                    // The percentage uses integer arithmetic. Example: progress 3
                                    // and max 8 give 300 / 8 = 37, shown as "37%". The
                                    // multiplication happens before the division, so small
                                    // fractions are not truncated to zero first.
                                    tvEmployeeProgress.setText((progress * 100 / max) + "%");
                                });
                                break;
                            case "Holiday":
                                handler.post(() -> {
                                     pbHoliday.setMax(max);
                                    pbHoliday.setProgress(progress);
                                    imgHoliday.setVisibility(View.GONE);
                                    tvHolidayRequesting.setText(getString(R.string.saving));
                                    tvHolidayProgress.setVisibility(View.VISIBLE);
                                    tvHolidayProgress.setText((progress * 100 / max) + "%");
                                });
                                break;
                            case "WorkDays":
                                handler.post(() -> {
                                     pbWorkDay.setMax(max);
                                    pbWorkDay.setProgress(progress);
                                    imgWorkDay .setVisibility(View.GONE);
                                    tvWorkDayRequesting.setText(getString(R.string.saving));
                                    tvWorkDayProgress.setVisibility(View.VISIBLE);
                                    tvWorkDayProgress.setText((progress * 100 / max) + "%");
                                });
                                break;
                            case "LeaveTypes":
                                handler.post(() -> {
                                     pbLeaveType.setMax(max);
                                    pbLeaveType.setProgress(progress);
                                    imgLeaveType.setVisibility(View.GONE);
                                    tvLeaveTypeRequesting.setText(getString(R.string.saving));
                                    tvLeaveTypeProgress.setVisibility(View.VISIBLE);
                                    tvLeaveTypeProgress.setText((progress * 100 / max) + "%");
                                });
                                break;
                            case "DeviceSetting":
                                handler.post(() -> {
                                     pbDeviceSetting.setMax(max);
                                    pbDeviceSetting.setProgress(progress);
                                    imgDeviceSetting.setVisibility(View.GONE);
                                    tvDeviceSettingRequesting.setText(getString(R.string.saving));
                                    tvDeviceSettingProgress.setVisibility(View.VISIBLE);
                                    tvDeviceSettingProgress.setText((progress * 100 / max) + "%");
                                });
                                break;
                            case "deductionType":
                                handler.post(() -> {
                                     pbDeductionType.setMax(max);
                                    pbDeductionType.setProgress(progress);
                                    imgDeductionType.setVisibility(View.GONE);
                                    tvDeductionTypeRequesting.setText(getString(R.string.saving));
                                    tvDeductionTypeProgress.setVisibility(View.VISIBLE);
                                    tvDeductionTypeProgress.setText((progress * 100 / max) + "%");
                                });
                                break;
                        }
                    }

                    @Override
                    public void onSuccess(String downloadSelected, String jsonArray) {
                        handler.post(() -> {
                            switch (downloadSelected) {
                                case "Employee":
                                    btnEmployee.setText(context.getString(R.string.download));
                                    tvEmployeeError.setVisibility(View.VISIBLE);
                                    tvEmployeeError.setText(getString(R.string.download_complete));
                                    tvEmployeeError.setTextColor(getResources().getColor(R.color.colorAccent));
                                    break;
                                case "Holiday":
                                    btnHoliday.setText(context.getString(R.string.download));
                                    tvHolidayError.setVisibility(View.VISIBLE);
                                    tvHolidayError.setText(getString(R.string.download_complete));
                                    tvHolidayError.setTextColor(getResources().getColor(R.color.colorAccent));
                                    break;
                                case "WorkDays":
                                    btnWorkDay .setText(context.getString(R.string.download));
                                    tvWorkDayError.setVisibility(View.VISIBLE);
                                    tvWorkDayError.setText(getString(R.string.download_complete));
                                    tvWorkDayError.setTextColor(getResources().getColor(R.color.colorAccent));
                                    break;
                                case "LeaveTypes":
                                    btnLeaveType.setText(context.getString(R.string.download));
                                    tvLeaveTypeError.setVisibility(View.VISIBLE);
                                    tvLeaveTypeError.setText(getString(R.string.download_complete));
                                    tvLeaveTypeError.setTextColor(getResources().getColor(R.color.colorAccent));
                                    break;
                                case "DeviceSetting":
                                    btnDeviceSetting.setText(context.getString(R.string.download));
                                    tvDeviceSettingError.setVisibility(View.VISIBLE);
                                    tvDeviceSettingError.setText(getString(R.string.download_complete));
                                    tvDeviceSettingError.setTextColor(getResources().getColor(R.color.colorAccent));
                                    break;
                                case "deductionType":
                                    btnDeductionType.setText(context.getString(R.string.download));
                                    tvDeductionTypeError.setVisibility(View.VISIBLE);
                                    tvDeductionTypeError.setText(getString(R.string.download_complete));
                                    tvDeductionTypeError.setTextColor(getResources().getColor(R.color.colorAccent));
                                    break;
                            }
                        });
                    }

                    // Empty bodies, so start and finish events from the syncer leave the screen as
                    // it is. Row state changes only through onUpdate, showSpinner, onSuccess and
                    // onFailure.
                    @Override
                    public void onStart(String downloadSelected) { }

                    @Override
                    public void onFinish(String downloadSelected) { }

                    @Override
                    public void onFailure(int errorCode, String errorResponse, String downloadSelected) {
                        // Assigned on the calling thread before anything is posted, so a failure
                        // reported during a download call is already recorded when doInBackground
                        // returns.
                        success = "FAILED";
                        handler.post(() -> {
                            switch (downloadSelected) {
                                case "Employee":
                                    btnEmployee.setText(context.getString(R.string.retry));
                                    tvEmployeeError.setText(errorResponse);
                                    tvEmployeeError.setVisibility(View.VISIBLE);
                                    tvEmployeeError.setTextColor(Color.RED);
                                    break;
                                case "Holiday":
                                    btnHoliday.setText(context.getString(R.string.retry));
                                    tvHolidayError.setText(errorResponse);
                                    tvHolidayError.setVisibility(View.VISIBLE);
                                    tvHolidayError.setTextColor(Color.RED);
                                    break;
                                case "WorkDays":
                                    btnWorkDay .setText(context.getString(R.string.retry));
                                    tvWorkDayError.setText(errorResponse);
                                    tvWorkDayError.setVisibility(View.VISIBLE);
                                    tvWorkDayError.setTextColor(Color.RED);
                                    break;
                                case "LeaveTypes":
                                    btnLeaveType.setText(context.getString(R.string.retry));
                                    tvLeaveTypeError.setText(errorResponse);
                                    tvLeaveTypeError.setVisibility(View.VISIBLE);
                                    tvLeaveTypeError.setTextColor(Color.RED);
                                    break;
                                case "DeviceSetting":
                                    btnDeviceSetting.setText(context.getString(R.string.retry));
                                    tvDeviceSettingError.setText(errorResponse);
                                    tvDeviceSettingError.setVisibility(View.VISIBLE);
                                    tvDeviceSettingError.setTextColor(Color.RED);
                                    break;
                                case "deductionType":
                                    btnDeductionType.setText(context.getString(R.string.retry));
                                    tvDeductionTypeError.setText(errorResponse);
                                    tvDeductionTypeError.setVisibility(View.VISIBLE);
                                    tvDeductionTypeError.setTextColor(Color.RED);
                                    break;
                            }
                        });
                    }

                    @Override
                    public void showSpinner(boolean isShow, String downloadSelected) {
                        switch (downloadSelected) {
                            case "Employee":
                                handler.post(() -> {
                                    tvEmployeeRequesting.setText(getString(R.string.requesting));
                                    tvEmployeeRequesting.setVisibility(isShow ? View.VISIBLE : View.GONE);
                                    // The Error text becomes visible again when the spinner hides.
                                    // This is why a completion or failure message set earlier
                                    // stays on screen after the request ends.
                                    tvEmployeeError.setVisibility(isShow ? View.INVISIBLE : View.VISIBLE);

                                    if(!isShow) {
                                        imgEmployee.setVisibility(View.VISIBLE);
                                        tvEmployeeProgress.setVisibility(View.GONE);
                                    }
                                });
                                break;
                            case "Holiday":
                                handler.post(() -> {
                                    tvHolidayRequesting.setText(getString(R.string.requesting));
                                    tvHolidayRequesting.setVisibility(isShow ? View.VISIBLE : View.GONE);
                                    tvHolidayError.setVisibility(isShow ? View.INVISIBLE : View.VISIBLE);

                                    if(!isShow) {
                                        imgHoliday.setVisibility(View.VISIBLE);
                                        tvHolidayProgress.setVisibility(View.GONE);
                                    }
                                });
                                break;
                            case "WorkDays":
                                handler.post(() -> {
                                    tvWorkDayRequesting.setText(getString(R.string.requesting));
                                    tvWorkDayRequesting.setVisibility(isShow ? View.VISIBLE : View.GONE);
                                    tvWorkDayError.setVisibility(isShow ? View.INVISIBLE : View.VISIBLE);

                                    if(!isShow) {
                                        imgWorkDay .setVisibility(View.VISIBLE);
                                        tvWorkDayProgress.setVisibility(View.GONE);
                                    }
                                });
                                break;
                            case "LeaveTypes":
                                handler.post(() -> {
                                    tvLeaveTypeRequesting.setText(getString(R.string.requesting));
                                    tvLeaveTypeRequesting.setVisibility(isShow ? View.VISIBLE : View.GONE);
                                    tvLeaveTypeError.setVisibility(isShow ? View.INVISIBLE : View.VISIBLE);

                                    if(!isShow) {
                                        imgLeaveType.setVisibility(View.VISIBLE);
                                        tvLeaveTypeProgress.setVisibility(View.GONE);
                                    }
                                });
                                break;
                            case "DeviceSetting":
                                handler.post(() -> {
                                    tvDeviceSettingRequesting.setText(getString(R.string.requesting));
                                    tvDeviceSettingRequesting.setVisibility(isShow ? View.VISIBLE : View.GONE);
                                    tvDeviceSettingError.setVisibility(isShow ? View.INVISIBLE : View.VISIBLE);

                                    if(!isShow) {
                                        imgDeviceSetting.setVisibility(View.VISIBLE);
                                        tvDeviceSettingProgress.setVisibility(View.GONE);
                                    }
                                });
                                break;
                            case "deductionType":
                                handler.post(() -> {
                                    tvDeductionTypeRequesting.setText(getString(R.string.requesting));
                                    tvDeductionTypeRequesting.setVisibility(isShow ? View.VISIBLE : View.GONE);
                                    tvDeductionTypeError.setVisibility(isShow ? View.INVISIBLE : View.VISIBLE);

                                    if(!isShow) {
                                        imgDeductionType.setVisibility(View.VISIBLE);
                                        tvDeductionTypeProgress.setVisibility(View.GONE);
                                    }
                                });
                                break;
                        }
                    }
                });

                // isDownloading is set before each call so it reads true while the syncer works.
                // onPreExecute and onPostExecute both set it back to false.
                switch(selectedToDownload) {
                    case "Employee":
                        isDownloading = true;
                        transactionSyncer.downloadEmployee(false);
                    break;
                    case "Holiday":
                        isDownloading = true;
                        transactionSyncer.downloadHoliday();
                    break;
                    case "WorkDays":
                        isDownloading = true;
                        transactionSyncer.downloadWorkDays();
                    break;
                    case "LeaveTypes":
                        isDownloading = true;
                        transactionSyncer.downloadLeaveTypes();
                    break;
                    case "DeviceSetting":
                        isDownloading = true;
                        transactionSyncer.downloadDeviceSetting();
                    break;
                    case "DeductionType":
                        isDownloading = true;
                        transactionSyncer.downloadDeductionType();
                    break;
                    // The six calls run one after another on this worker thread in a fixed order.
                    // If one throws, the remaining calls are skipped and control jumps to the
                    // catch below.
                    case "All":
                        isDownloading = true;
                        transactionSyncer.downloadEmployee(false);
                        transactionSyncer.downloadHoliday();
                        transactionSyncer.downloadWorkDays();
                        transactionSyncer.downloadLeaveTypes();
                        transactionSyncer.downloadDeviceSetting();
                        transactionSyncer.downloadDeductionType();
                    break;

                }

            } catch (Exception e) {
                success += "FAILED";
            }

            return success;
        }

        @Override
        protected void onPostExecute(String message) {
            isDone = true;
            isRequesting = false;
            isDownloading = false;

            Debugger.logD("Message " + message);
            // Moves on only when the task ended on the login path and recorded no failure. A
            // normal manual sync, or any failed run, stays on this screen. On the login path a
            // failed run leaves the buttons hidden, and Back is allowed since isDone is now true.
            if (message.equals("") && fromLogin) {
                Intent intent = new Intent();
                intent.setClass(context, MainActivity.class);
                startActivity(intent);
                // Closes this screen after starting MainActivity, so Back from MainActivity does
                // not return to the sync screen.
                finish();
            }
        }
    }
}
