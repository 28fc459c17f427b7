/*
 * Shows one work-on-rest-day request passed in through the launching intent and lets a reviewer
 * recommend it, approve it, or do both, then sends the decision to the server. The request model
 * is read in onCreate before any view is built, because both view setup methods read from it. The
 * date picker overwrites the date field, and the radio-group listeners set the two boolean flags.
 * submit() reads all of these together to build a JSON body for SubmitWorkOnRestDayAsyncTask. The
 * loading dialog opens at the start of submit and is dismissed on validation failure, on a thrown
 * exception, and in both async callbacks.
 */
package com.drarovik.timekeeperusls.Activities;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.drarovik.timekeeperusls.Models.WorkOnRestday;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Utility;
import com.drarovik.timekeeperusls.httpRequests.SubmitWorkOnRestDayAsyncTask;

import es.dmoral.toasty.Toasty;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class WorkOnRestDayApprovalRequestActivity extends BaseActivity {
  private RadioGroup rgRecommend, rgApprove;
  /**
   * Starts false and only holds a chosen value once rgRecommend has a checked button; submit
   * checks the group itself to decide whether to send it.
   */
  private boolean isRecommended;
  private boolean isApproved;
  private WorkOnRestday workOnRestday;
  /**
   * Starts as the request's own date and is replaced by each date picked; submit copies it back
   * into workOnRestday.
   */
  private Date date;
  private LoadingDialogFragment loadingDialogFragment = new LoadingDialogFragment();
  /**
   * Created at construction with the current date and time, so the date picker first opens on
   * today rather than on the request's date.
   */
  private Calendar calendar = Calendar.getInstance();
  private DatePickerDialog.OnDateSetListener onDateSetListener;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    try {
      super.onCreate(savedInstanceState);

      // If the extra is absent, getParcelableExtra returns null, the next line throws, and the
      // catch below shows an error dialog instead of building the screen.
      workOnRestday = getIntent().getParcelableExtra("WORK_ON_REST_DAY");
      date = workOnRestday.getDate();

      initializeViews();
    } catch (Exception e) {
      Utility.showError(
          getSupportFragmentManager(),
          "Error WorkOnRestDayApprovalRequestActivity onCreate: \n " + e.toString());
    }
  }

  private void initializeViews() throws Exception {
    try {
      setContentView(R.layout.work_on_rest_day_approval_request_activity);

      initializeDateEditText();

      ActionBar actionBar = getSupportActionBar();
      // Throwing here skips every view set up after this point; the message reaches the user
      // through the catch in onCreate.
      if (actionBar == null) throw new Exception("ActionBar is null");
      actionBar.setTitle("Work on Rest day Request");
      actionBar.setDisplayHomeAsUpEnabled(true);

      TextView tvEmployeeName = findViewById(R.id.tvEmployeeName);
      tvEmployeeName.setText(workOnRestday.getEmployeeName());

      TextView tvHours = findViewById(R.id.tvHours);
      // Appending an empty string turns the hours value into text for setText.
      tvHours.setText(workOnRestday.getHours() + "");

      TextView tvReason = findViewById(R.id.tvReason);
      tvReason.setText(workOnRestday.getReason());

      rgRecommend = findViewById(R.id.rgRecommend);
      rgRecommend.setOnCheckedChangeListener(
          new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
              // True only when the checked id is rbRecommended; any other button, or a cleared
              // group (id -1), gives false.
              isRecommended = i == R.id.rbRecommended;
            }
          });
      rgApprove = findViewById(R.id.rgApprove);
      rgApprove.setOnCheckedChangeListener(
          new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
              isApproved = i == R.id.rbApproved;
            }
          });

      TextView tvApplicationDate = findViewById(R.id.tvApplicationDate);
      tvApplicationDate.setText(DateToString.dateTimeFormat2(workOnRestday.getRequestedDate()));
    } catch (Exception e) {
      // Rewraps the failure so onCreate shows a single dialog that names this step and the
      // underlying cause.
      throw new Exception("Error initializing views: \n" + e.toString());
    }
  }

  private void initializeDateEditText() throws Exception {
    try {
      final EditText etDate = findViewById(R.id.etDate);
      etDate.setText(DateToString.displayFormat(workOnRestday.getDate()));

      onDateSetListener =
          new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
              // The month is zero-based, as DatePicker reports it (5 March arrives as 2), and the
              // time-of-day fields keep whatever the calendar already held.
              calendar.set(year, month, dayOfMonth);
              // Only this field changes here; the model is not updated until submit.
              date = calendar.getTime();
              etDate.setText(DateToString.displayFormat(date));
            }
          };

      etDate.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // The dialog opens on the calendar's current values: today the first time, then the
              // last date picked.
              DatePickerDialog datePickerDialog =
                  new DatePickerDialog(
                      WorkOnRestDayApprovalRequestActivity.this,
                      onDateSetListener,
                      calendar.get(Calendar.YEAR),
                      calendar.get(Calendar.MONTH),
                      calendar.get(Calendar.DAY_OF_MONTH));
              datePickerDialog.show();
            }
          });
    } catch (Exception e) {
      throw new Exception("Error initializing date editText: " + e.toString());
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.request_approval_menu, menu);

    // The menu is inflated before super is called, so the submit action appears in the action bar.
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();

    if (itemId == android.R.id.home) {

      finish();
      return true;
    } else if (itemId == R.id.action_submit) {
      submit();
      return true;

    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  private void submit() {
    try {
      showLoadingDialog();
      // getCheckedRadioButtonId returns -1 when nothing in the group is checked; if both groups
      // are unanswered, a toast is shown and nothing is sent.
      if (rgApprove.getCheckedRadioButtonId() == -1
          && rgRecommend.getCheckedRadioButtonId() == -1) {
        Toasty.info(this, "Please indicate recommendation or approval").show();
        loadingDialogFragment.dismiss();
        return;
      }

      final JSONObject jsonObject = new JSONObject();

      TextInputEditText tieRecommendRemarks = findViewById(R.id.tieRecommendRemarks);
      TextInputEditText tieApproveRemarks = findViewById(R.id.tieApproveRemarks);
      EditText etAdjustHours = findViewById(R.id.etAdjustHours);

      // Writes the picked date into the model so the "date" field below uses it; requested_date
      // stays as the original request time.
      workOnRestday.setDate(date);

      jsonObject.put("id", workOnRestday.getId());
      jsonObject.put("employee_id", workOnRestday.getEmployeeId());
      jsonObject.put(
          "requested_date", DateToString.dbFormat(workOnRestday.getRequestedDate()));
      jsonObject.put("date", DateToString.dbFormat(workOnRestday.getDate()));
      jsonObject.put("hours", workOnRestday.getHours());
      // A group left unanswered sends neither its flag nor, for the approve group, a status,
      // so the server keeps what it had: a recommendation alone leaves the request pending.
      if (rgRecommend.getCheckedRadioButtonId() != -1) jsonObject.put("is_recommended", isRecommended);
      if (rgApprove.getCheckedRadioButtonId() != -1) jsonObject.put("is_approved", isApproved);
      jsonObject.put("remarks", workOnRestday.getRemarks());
      // Example: with rbApproved checked the status is "approved"; with any other button in that
      // group it is "disapproved".
      if (rgApprove.getCheckedRadioButtonId() != -1) jsonObject.put("status", isApproved ? "approved" : "disapproved");
      jsonObject.put("reason", workOnRestday.getReason());

      // Each remark and the hour adjustment are sent only when their field is non-empty, so blank
      // inputs never overwrite server values.
      if (!TextUtils.isEmpty(tieApproveRemarks.getText().toString()))
        jsonObject.put("approved_remarks", tieApproveRemarks.getText().toString());
      if (!TextUtils.isEmpty(tieRecommendRemarks.getText().toString()))
        jsonObject.put("recommended_remarks", tieRecommendRemarks.getText().toString());
      if (!TextUtils.isEmpty(etAdjustHours.getText().toString()))
        jsonObject.put("adjust_hours", Double.parseDouble(etAdjustHours.getText().toString()));

      final AsyncResponseListener responseListener =
          new AsyncResponseListener() {
            @Override
            public void onSuccess(Object object) {
              Toasty.success(WorkOnRestDayApprovalRequestActivity.this, "Success").show();
              loadingDialogFragment.dismiss();
              // Closing the screen after a successful submit returns the user to the previous
              // activity.
              finish();
            }

            @Override
            public void onFailure(int errorActionCode, String response) {
              // Each handled code opens its own Utility dialog; any other code shows the raw
              // response as an error.
              switch (errorActionCode) {
                case 2:
                  Utility.showNoNetworkConnectionDialog(
                      WorkOnRestDayApprovalRequestActivity.this);
                  break;
                case 3:
                  Utility.showFailedToConnectToServerDialog(
                      WorkOnRestDayApprovalRequestActivity.this);
                  break;
                case 4:
                  Utility.showServerErrorDialog(
                      WorkOnRestDayApprovalRequestActivity.this, response);
                  break;
                default:
                  Utility.showError(
                      getSupportFragmentManager(),
                      "Error SubmitWorkOnRestDayAsyncTask: \n" + response);
                  break;
              }
              loadingDialogFragment.dismiss();
            }
          };

      // The request runs asynchronously, and the loading dialog stays up until one of the listener
      // callbacks dismisses it.
      new SubmitWorkOnRestDayAsyncTask(this, responseListener, jsonObject).execute();
    } catch (Exception e) {
      Utility.showError(getSupportFragmentManager(), "Error submitting: \n" + e.toString());
      loadingDialogFragment.dismiss();
    }
  }

  private void showLoadingDialog() throws Exception {
    try {
      loadingDialogFragment.show(getSupportFragmentManager(), "LOADING_DIALOG");
      // Making the dialog non-cancelable stops the back button from hiding it while the request is
      // in progress.
      loadingDialogFragment.setCancelable(false);
    } catch (Exception e) {
      throw new Exception("Error showing loading dialog: " + e.toString());
    }
  }
}
