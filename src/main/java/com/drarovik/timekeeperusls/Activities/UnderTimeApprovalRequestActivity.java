/*
 * Lets a reviewer recommend and/or approve one undertime request passed in the intent as
 * "UNDER_TIME". The screen shows the request details and lets the reviewer change its date with a
 * date picker, choose from two yes/no radio groups, and add remarks and an hours adjustment.
 * Submitting from the menu builds a JSON body and posts it through
 * SubmitUnderTimeRequestAsyncTask. The activity closes on success and shows a dialog matched to
 * the error code on failure. A single loading dialog instance is shown at the start of submit and
 * dismissed on every exit path.
 */
package com.drarovik.timekeeperusls.Activities;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.textfield.TextInputEditText;
import com.drarovik.timekeeperusls.DialogFragments.LoadingDialogFragment;
import com.drarovik.timekeeperusls.Interfaces.AsyncResponseListener;
import com.drarovik.timekeeperusls.Models.Undertime;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Utility;
import com.drarovik.timekeeperusls.httpRequests.SubmitUnderTimeRequestAsyncTask;

import es.dmoral.toasty.Toasty;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class UnderTimeApprovalRequestActivity extends BaseActivity {

    private LoadingDialogFragment loadingDialogFragment = new LoadingDialogFragment();
    /**
     * Starts at the current date and time, then holds the last date picked; the picker always
     * opens on this value.
     */
    private Calendar calendar = Calendar.getInstance();
    private DatePickerDialog.OnDateSetListener onDateSetListener;
    private RadioGroup rgRecommend, rgApprove;
    private Undertime underTime;
    /**
     * Holds the date to submit. It starts as the request's own date, so if nothing is picked, the
     * original date is sent back.
     */
    private Date date;
    /**
     * These flags stay false until a group changes. submit therefore checks each group's checked
     * id, not the flag, to learn whether the reviewer answered.
     */
    private boolean isRecommended, isApproved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            underTime = getIntent().getParcelableExtra("UNDER_TIME");
            // Must be read before initializeViews, because the date listener and submit rely on
            // it.
            date = underTime.getDate();

            initializeViews();

        } catch (Exception e) {
            // Any failure during setup, including a missing extra, is shown in an error dialog
            // instead of crashing the activity.
            Utility.showError(getSupportFragmentManager(), "Error UnderTimeApprovalRequestActivity onCreate: \n " + e.toString());
        }
    }

    private void initializeViews() throws Exception {
        try {
            setContentView(R.layout.under_time_approval_request_activity);

            // Runs before the action bar check, so the date field is wired even if the check below
            // throws.
            initializeDateEditText();

            ActionBar supportActionBar = getSupportActionBar();

            // Turns a missing action bar into an exception, which onCreate reports as an error.
            if(supportActionBar == null) throw new Exception("ActionBar is null");


            supportActionBar.setTitle("Undertime Request");
            supportActionBar.setDisplayHomeAsUpEnabled(true);


            TextView tvEmployeeName = findViewById(R.id.tvEmployeeName);
            TextView tvHours = findViewById(R.id.tvHours);
            TextView tvReason = findViewById(R.id.tvReason);


            tvEmployeeName.setText(underTime.getEmployeeName());
            tvHours.setText(underTime.getHours() + "");
            tvReason.setText(underTime.getReason());

            rgRecommend = findViewById(R.id.rgRecommend);
            rgApprove = findViewById(R.id.rgApprove);

            rgRecommend.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Any other button in the group, for example a not-recommended choice, sets
                    // the flag to false.
                    isRecommended = checkedId == R.id.rbRecommended;
                }
            });

            rgApprove.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    isApproved = checkedId == R.id.rbApproved;
                }
            });

            TextView tvApplicationDate = findViewById(R.id.tvApplicationDate);
            tvApplicationDate.setText(DateToString.dateTimeFormat2(underTime.getRequestedDate()));
        }
        catch (Exception e) {
            throw new Exception("Error initializing views: \n" + e.toString());
        }
    }

    private void initializeDateEditText() throws Exception {
        try {
            EditText etDate = findViewById(R.id.etDate);
            etDate.setText(DateToString.displayFormat(underTime.getDate()));

            onDateSetListener =  new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // monthOfYear is zero-based, matching Calendar.MONTH. The time of day left in
                    // calendar is carried into date.
                    calendar.set(year, monthOfYear, dayOfMonth);
                    date = calendar.getTime();

                    etDate.setText(DateToString.displayFormat(date));
                }
            };

            etDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatePickerDialog DatePicker = new DatePickerDialog(UnderTimeApprovalRequestActivity.this, onDateSetListener,
                            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));

                    DatePicker.show();
                }
            });

        }
        catch (Exception e){
            throw new Exception("Error initializing date editText: " + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.request_approval_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_submit:
                submit();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void submit() {
        try {
            showLoadingDialog();

            // Rejects the submission only when both groups are unanswered; a recommendation alone
            // or an approval alone is enough. The loading dialog is already showing, so it is
            // dismissed before returning.
            if(rgApprove.getCheckedRadioButtonId() == -1 && rgRecommend.getCheckedRadioButtonId() == -1) {
                Toasty.info(this, "Please indicate recommendation or approval").show();
                loadingDialogFragment.dismiss();
                return;
            }

            JSONObject params = new JSONObject();

            TextInputEditText tieRecommendRemarks = findViewById(R.id.tieRecommendRemarks);
            TextInputEditText tieApproveRemarks = findViewById(R.id.tieApproveRemarks);
            EditText etAdjustHours = findViewById(R.id.etAdjustHours);

            // Copies the picked date into the model before it is serialised below.
            underTime.setDate(date);

            params.put("id", underTime.getId());
            params.put("employee_id", underTime.getEmployeeId());
            params.put("requested_date", DateToString.dbFormat(underTime.getRequestedDate()));
            params.put("date", DateToString.dbFormat(underTime.getDate()));
            params.put("hours", underTime.getHours());
            // A group left unanswered sends neither its flag nor, for the approve group, a status,
            // so the server keeps what it had: a recommendation alone leaves the request pending.
            if (rgRecommend.getCheckedRadioButtonId() != -1) params.put("is_recommended", isRecommended);
            if (rgApprove.getCheckedRadioButtonId() != -1) params.put("is_approved", isApproved);
            // Comes from the model, not from the screen; the reviewer's text goes into the
            // separate remarks keys below.
            params.put("remarks", underTime.getRemarks());
            if (rgApprove.getCheckedRadioButtonId() != -1) params.put("status", isApproved ? "approved" : "disapproved");
            params.put("reason", underTime.getReason());

            // Each optional field is sent only when it is non-empty, so blank remarks or hours
            // leave the server value untouched.
            if (!TextUtils.isEmpty(tieApproveRemarks.getText().toString())) {
                params.put("approved_remarks", tieApproveRemarks.getText().toString());
            }

            if (!TextUtils.isEmpty(tieRecommendRemarks.getText().toString())) {
                params.put("recommended_remarks", tieRecommendRemarks.getText().toString());
            }

            if(!TextUtils.isEmpty(etAdjustHours.getText().toString())) {
                // Text such as "1.5" is sent as 1.5. Text that is not a number throws, and the
                // outer catch shows an error and closes the loading dialog.
                params.put("adjust_hours", Double.parseDouble(etAdjustHours.getText().toString()));
            }


            AsyncResponseListener responseListener = new AsyncResponseListener() {

                @Override
                public void onSuccess(Object o) {
                    Toasty.success(UnderTimeApprovalRequestActivity.this, "Success").show();
                    loadingDialogFragment.dismiss();
                    finish();
                }

                @Override
                public void onFailure(int code, String message) {
                    // 2: no network, 3: failed to connect to server, 4: server error
                    switch (code) {
                        case 2:
                            Utility.showNoNetworkConnectionDialog(UnderTimeApprovalRequestActivity.this);
                            break;
                        case 3:
                            Utility.showFailedToConnectToServerDialog(UnderTimeApprovalRequestActivity.this);
                            break;
                        case 4:
                            Utility.showServerErrorDialog(UnderTimeApprovalRequestActivity.this, message);
                            break;
                        // Any code other than 2, 3 or 4 shows the raw message in a generic error
                        // dialog.
                        default:
                            Utility.showError(getSupportFragmentManager(), "Error SubmitUnderTimeRequestAsyncTask: \n" + message);
                    }

                    // Runs for every failure code, so the loading dialog never stays open after a
                    // failed submission.
                    loadingDialogFragment.dismiss();
                }
            };

            // Runs the request in the background; only the listener above closes the loading
            // dialog after this point.
            new SubmitUnderTimeRequestAsyncTask(this, responseListener, params).execute();
        }
        catch (Exception e) {
            Utility.showError(getSupportFragmentManager(), "Error submitting: \n" + e.toString());
            loadingDialogFragment.dismiss();
        }
    }

    private void showLoadingDialog() throws Exception {
        try {
            loadingDialogFragment.show(getSupportFragmentManager(), "LOADING_DIALOG");
            // Makes the dialog non-cancelable, so back presses cannot close it while a submission
            // is running.
            loadingDialogFragment.setCancelable(false);
        }
        catch (Exception e) {
            throw new Exception("Error showing loading dialog: " + e.toString());
        }
    }
}
