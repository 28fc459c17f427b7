/*
 * Shows one work-on-holiday request passed in through the launching Intent, lets the reviewer
 * change its date and answer the recommend and approve groups, then posts the decision as JSON
 * through SubmitWorkOnHolidayRequestAsyncTask. onCreate reads the WorkOnHoliday parcel before
 * building any view, because every view setup reads from it. The radio-group listeners keep two
 * boolean fields in step with the checked buttons, and the date picker replaces the date field;
 * submit reads both. submit shows a blocking loading dialog first and dismisses it on every exit:
 * failed validation, success, failure callback or exception.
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
import com.drarovik.timekeeperusls.Models.WorkOnHoliday;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Utility;
import com.drarovik.timekeeperusls.httpRequests.SubmitWorkOnHolidayRequestAsyncTask;

import es.dmoral.toasty.Toasty;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class WorkOnHolidayApprovalRequestActivity extends BaseActivity {
    private LoadingDialogFragment loadingDialogFragment = new LoadingDialogFragment();
    private RadioGroup rgRecommend, rgApprove;
    /**
     * Both start false and change only when a button in the matching group is checked, so submit
     * checks each group's checked id before trusting its flag.
     */
    private boolean isRecommended, isApproved;
    private WorkOnHoliday workOnHoliday;
    private DatePickerDialog.OnDateSetListener onDateSetListener;
    /**
     * Starts at the current time, not the request's date, so the picker first opens on today even
     * though the field shows the request's date.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Date to submit: starts as the request's own date and changes only when the user picks a new
     * day in the dialog.
     */
    private Date date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // If the extra is absent this is null, the next line throws NullPointerException, and
            // the catch below shows it as an error before initializeViews has set any layout.
            workOnHoliday = getIntent().getParcelableExtra("WORK_ON_HOLIDAY");
            date = workOnHoliday.getDate();
            initializeViews();
        } catch (Exception e) {
            Utility.showError(getSupportFragmentManager(), "Error WorkOnHolidayApprovalRequestActivity onCreate: \n " + e.toString());
        }
    }

    /**
     * Must run after workOnHoliday is set; any failure is rethrown with a prefix and reaches the
     * error dialog in onCreate.
     */
    private void initializeViews() throws Exception {
        try {
            setContentView(R.layout.work_on_holiday_approval_request_activity);

            // Runs after setContentView because it looks up etDate in that layout.
            initializeDateEditText();

            ActionBar actionBar = getSupportActionBar();
            if (actionBar == null) throw new Exception("ActionBar is null");
            actionBar.setTitle("Work on Holiday Request");
            actionBar.setDisplayHomeAsUpEnabled(true);

            ((TextView) findViewById(R.id.tvEmployeeName)).setText(workOnHoliday.getEmployeeName());
            ((TextView) findViewById(R.id.tvHours)).setText(workOnHoliday.getHours() + "");
            ((TextView) findViewById(R.id.tvReason)).setText(workOnHoliday.getReason());


            rgRecommend = findViewById(R.id.rgRecommend);
            rgRecommend.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    // i is the id of the checked button, so any other button in the group sets
                    // false; a cleared group reports -1, which also gives false.
                    isRecommended = i == R.id.rbRecommended;
                }
            });

            rgApprove = findViewById(R.id.rgApprove);
            rgApprove.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    isApproved = i == R.id.rbApproved;
                }
            });

            ((TextView) findViewById(R.id.tvApplicationDate)).setText(DateToString.dateTimeFormat2(workOnHoliday.getRequestedDate()));

        } catch (Exception e) {
            throw new Exception("Error initializing views: \n" + e.toString());
        }
    }

    private void initializeDateEditText() throws Exception {
        try {
            EditText etDate = findViewById(R.id.etDate);
            etDate.setText(DateToString.displayFormat(workOnHoliday.getDate()));

            onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                    // set changes only year, month and day, so the time of day stays the one
                    // captured when the activity was created; month is zero-based as the picker
                    // passes it, so March arrives as 2.
                    calendar.set(year, month, dayOfMonth);
                    date = calendar.getTime();
                    etDate.setText(DateToString.displayFormat(date));
                }
            };

            // The picker is seeded from calendar, so after one pick it reopens on the chosen day.
            etDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new DatePickerDialog(WorkOnHolidayApprovalRequestActivity.this, onDateSetListener,
                            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();

                }
            });

        } catch (Exception e) {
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
            // The up arrow closes the screen without sending anything.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_submit:
                submit();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void submit() {
        try {
            // Shown before validation, so the early return below has to dismiss it itself.
            showLoadingDialog();

            // Rejects only when both groups are empty; one choice is enough, and the untouched
            // group is left out of the request.
            if (rgApprove.getCheckedRadioButtonId() == -1 && rgRecommend.getCheckedRadioButtonId() == -1) {
                Toasty.info(this, "Please indicate recommendation or approval").show();
                loadingDialogFragment.dismiss();
                return;
            }

            JSONObject jsonObject = new JSONObject();
            TextInputEditText tieRecommendRemarks = findViewById(R.id.tieRecommendRemarks);
            TextInputEditText tieApproveRemarks = findViewById(R.id.tieApproveRemarks);
            EditText etAdjustHours = findViewById(R.id.etAdjustHours);

            // Writes the picked date back into the model so the "date" field below sends it;
            // requested_date keeps the original application date.
            workOnHoliday.setDate(date);

            jsonObject.put("id", workOnHoliday.getId());
            jsonObject.put("employee_id", workOnHoliday.getEmployeeId());
            jsonObject.put("requested_date", DateToString.dbFormat(workOnHoliday.getRequestedDate()));
            jsonObject.put("date", DateToString.dbFormat(workOnHoliday.getDate()));
            jsonObject.put("hours", workOnHoliday.getHours());
            // A group left unanswered sends neither its flag nor, for the approve group, a status,
            // so the server keeps what it had: a recommendation alone leaves the request pending.
            if (rgRecommend.getCheckedRadioButtonId() != -1) jsonObject.put("is_recommended", isRecommended);
            if (rgApprove.getCheckedRadioButtonId() != -1) jsonObject.put("is_approved", isApproved);
            jsonObject.put("remarks", workOnHoliday.getRemarks());
            // Status follows the approve flag alone: checking the disapprove button gives
            // is_approved false and status "disapproved".
            if (rgApprove.getCheckedRadioButtonId() != -1) jsonObject.put("status", isApproved ? "approved" : "disapproved");
            jsonObject.put("reason", workOnHoliday.getReason());


            // Remarks are added only when the field has text, so a blank field sends no key at
            // all.
            if (!TextUtils.isEmpty(tieApproveRemarks.getText().toString())) {
                jsonObject.put("approved_remarks", tieApproveRemarks.getText().toString());
            }
            if (!TextUtils.isEmpty(tieRecommendRemarks.getText().toString())) {
                jsonObject.put("recommended_remarks", tieRecommendRemarks.getText().toString());
            }
            if (!TextUtils.isEmpty(etAdjustHours.getText().toString())) {
                // Text such as "1.5" is sent as 1.5; text that is not a number makes parseDouble
                // throw, which the outer catch shows as an error before any request is sent.
                jsonObject.put("adjust_hours", Double.parseDouble(etAdjustHours.getText().toString()));
            }

            AsyncResponseListener listener = new AsyncResponseListener() {
                @Override
                public void onSuccess(Object result) {
                    Toasty.success(WorkOnHolidayApprovalRequestActivity.this, "Success").show();
                    loadingDialogFragment.dismiss();
                    finish();
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    // Codes 2, 3 and 4 get their own dialogs; any other code falls through to the
                    // generic error dialog with the message.
                    switch (statusCode) {
                        case 2:
                            Utility.showNoNetworkConnectionDialog(WorkOnHolidayApprovalRequestActivity.this);
                            break;
                        case 3:
                            Utility.showFailedToConnectToServerDialog(WorkOnHolidayApprovalRequestActivity.this);
                            break;
                        case 4:
                            Utility.showServerErrorDialog(WorkOnHolidayApprovalRequestActivity.this, message);
                            break;
                        default:
                            Utility.showError(getSupportFragmentManager(), "Error SubmitWorkOnHolidayRequestAsyncTask: \n" + message);
                    }
                    // The activity stays open after a failure, so the reviewer can submit again.
                    loadingDialogFragment.dismiss();
                }
            };

            SubmitWorkOnHolidayRequestAsyncTask task = new SubmitWorkOnHolidayRequestAsyncTask(this, listener, jsonObject);
            task.execute();


        } catch (Exception e) {
            Utility.showError(getSupportFragmentManager(), "Error submitting: \n" + e.toString());
            loadingDialogFragment.dismiss();
        }
    }

    private void showLoadingDialog() throws Exception {
        try {
            loadingDialogFragment.show(getSupportFragmentManager(), "LOADING_DIALOG");
            // Made non-cancelable so the back button cannot dismiss it while the request runs.
            loadingDialogFragment.setCancelable(false);
        } catch (Exception e) {
            throw new Exception("Error showing loading dialog: " + e.toString());
        }

    }


}
