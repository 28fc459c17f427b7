/*
 * Shows one overtime request received in the intent under "OVERTIME" and lets a reviewer change
 * its date, recommend and/or approve it, add remarks and adjusted hours, then send the result
 * through SubmitOvertimeRequestAsyncTask. onCreate reads the model first, and initializeViews then
 * fills the text views from it and wires listeners. The radio listeners keep isRecommended and
 * isApproved current, and the date listener updates the shared calendar and date fields. The
 * submit menu action builds a JSON body from these fields and the inputs. The async listener
 * closes the screen on success, or shows a dialog chosen by status code on failure.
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
import com.drarovik.timekeeperusls.Models.Overtime;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Utility;
import com.drarovik.timekeeperusls.httpRequests.SubmitOvertimeRequestAsyncTask;

import es.dmoral.toasty.Toasty;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class OvertimeApprovalRequestActivity extends BaseActivity {

    /**
     * One dialog instance is reused for every submit. It is shown at the start of submit and
     * dismissed on each exit path: the validation return, the catch, and both the success and
     * failure callbacks.
     */
    private LoadingDialogFragment loadingDialogFragment =new LoadingDialogFragment();
    private Overtime overtime;
    /**
     * Starts at the current date and time, so the picker first opens on today. After a pick it
     * holds that day, so the picker reopens there.
     */
    private Calendar calendar=Calendar.getInstance();
    private RadioGroup rgRecommend;
    /**
     * Set by the radio listeners. Read only when the matching group has a checked button, so the
     * false default is never sent for an unanswered group.
     */
    private boolean isRecommended;
    private RadioGroup rgApprove;
    private boolean isApproved;
    /**
     * Value sent as "date". It starts as the overtime's own date and is replaced each time the
     * picker sets a day.
     */
    private Date date;
    private DatePickerDialog.OnDateSetListener onDateSetListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // If the intent has no "OVERTIME" extra this is null and the next line throws; the
            // catch then shows the message and no views are set up.
            overtime=getIntent().getParcelableExtra("OVERTIME");
            date=overtime.getDate();
            // Must run after overtime is assigned, since the text views and the date field read
            // from it.
            initializeViews();
        }catch (Exception e){
            Utility.showError(getSupportFragmentManager(),"Error OvertimeApprovalRequestActivity onCreate: \n "+e.toString());
        }
    }

    private void initializeViews() throws Exception {
        try{
            setContentView(R.layout.overtime_approval_requests_activity);
            initializeDateEditText();
            ActionBar actionBar=getSupportActionBar();
            if(actionBar==null){throw new Exception("ActionBar is null");}
            actionBar.setTitle("Overtime Request");
            actionBar.setDisplayHomeAsUpEnabled(true);
            ((TextView)findViewById(R.id.tvEmployeeName)).setText(overtime.getEmployeeName());
            ((TextView)findViewById(R.id.tvHours)).setText(overtime.getHours()+"");
            ((TextView)findViewById(R.id.tvReason)).setText(overtime.getReason());
            rgRecommend=findViewById(R.id.rgRecommend);
            rgRecommend.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // True only when rbRecommended is the checked button. Any other button in the
                    // group records false.
                    isRecommended=checkedId==R.id.rbRecommended;
                }
            });
            rgApprove=findViewById(R.id.rgApprove);
            rgApprove.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    isApproved=i==R.id.rbApproved;
                }
            });
            ((TextView)findViewById(R.id.tvApplicationDate)).setText(DateToString.dateTimeFormat2(overtime.getRequestedDate()));

        }catch (Exception e){
            throw new Exception("Error initializing views: \n"+e.toString());
        }
    }

    private void initializeDateEditText() throws Exception {
        try{
            EditText etDate= findViewById(R.id.etDate);
            etDate.setText(DateToString.displayFormat(overtime.getDate()));
            onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    // Calendar.set(year, month, day) keeps the existing hour, minute and second,
                    // so date carries that time of day. month is zero-based as DatePicker passes
                    // it (0 = January).
                    calendar.set(year, month, day);
                    date = calendar.getTime();
                    etDate.setText(DateToString.displayFormat(date));
                }
            };
            etDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads calendar each time it is clicked, so the dialog opens on the last
                    // picked day.
                    new DatePickerDialog(OvertimeApprovalRequestActivity.this, onDateSetListener
                            , calendar.get(Calendar.YEAR)
                            , calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
                }
            });
        }catch (Exception e){
            throw new Exception("Error initializing date editText: "+e.toString());
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.request_approval_menu,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                // The up arrow leaves without sending anything.
                finish();
                return true;
            case R.id.action_submit:
                submit();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void submit() {
        try{
            // The dialog is shown before the check below, which is why the early return has to
            // dismiss it again.
            showLoadingDialog();
            // -1 means no button is checked. At least one group must be answered: recommend-only
            // and approve-only are both accepted.
            if(rgApprove.getCheckedRadioButtonId()==-1 && rgRecommend.getCheckedRadioButtonId()==-1){
                Toasty.info(this,"Please indicate recommendation or approval").show();
                loadingDialogFragment.dismiss();
                return;
            }
            JSONObject jsonObject=new JSONObject();
            TextInputEditText tieRecommendRemarks=findViewById(R.id.tieRecommendRemarks);
            TextInputEditText tieApproveRemarks=findViewById(R.id.tieApproveRemarks);
            EditText etAdjustHours=findViewById(R.id.etAdjustHours);
            // Copies the picked date, or the unchanged original, into the model so the "date"
            // field below carries the reviewer's choice.
            overtime.setDate(date);

            jsonObject.put("id",overtime.getId());
            jsonObject.put("employee_id",overtime.getEmployeeId());
            jsonObject.put("requested_date",DateToString.dbFormat(overtime.getRequestedDate()));
            jsonObject.put("date",DateToString.dbFormat(overtime.getDate()));
            jsonObject.put("hours",overtime.getHours());
            // A group left unanswered sends neither its flag nor, for the approve group, a status,
            // so the server keeps what it had: a recommendation alone leaves the request pending.
            if (rgRecommend.getCheckedRadioButtonId() != -1) jsonObject.put("is_recommended", isRecommended);
            if (rgApprove.getCheckedRadioButtonId() != -1) jsonObject.put("is_approved", isApproved);
            jsonObject.put("remarks",overtime.getRemarks());

            // Status follows only the approve group. If rbApproved is checked the status is
            // "approved"; any other checked button gives "disapproved".
            if (rgApprove.getCheckedRadioButtonId() != -1) jsonObject.put("status", isApproved ? "approved" : "disapproved");

            jsonObject.put("reason",overtime.getReason());

            // Empty remark fields are left out of the body rather than sent as empty strings.
            if(!TextUtils.isEmpty(tieApproveRemarks.getText().toString())) {
                jsonObject.put("approved_remarks",tieApproveRemarks.getText().toString());
            }
            if(!TextUtils.isEmpty(tieRecommendRemarks.getText().toString())) {
                jsonObject.put("recommended_remarks",tieRecommendRemarks.getText().toString());
            }

            if(!TextUtils.isEmpty(etAdjustHours.getText().toString())) {
                // Non-numeric text makes parseDouble throw NumberFormatException. The outer catch
                // reports it and dismisses the dialog, and no request is sent.
                jsonObject.put("adjust_hours", Double.parseDouble(etAdjustHours.getText().toString()));
            }

            AsyncResponseListener asyncResponseListener =new AsyncResponseListener() {
                @Override
                public void onSuccess(Object object) {
                    Toasty.success(OvertimeApprovalRequestActivity.this,"Success").show();
                    loadingDialogFragment.dismiss();
                    // The screen closes only after the server reports success.
                    finish();
                }

                @Override
                public void onFailure(int status_code, String errorMessage) {
                    // 2: no network, 3: server unreachable, 4: server error
                    switch (status_code) {
                        case 2:
                            Utility.showNoNetworkConnectionDialog(OvertimeApprovalRequestActivity.this);
                            break;
                        case 3:
                            Utility.showFailedToConnectToServerDialog(OvertimeApprovalRequestActivity.this);
                            break;
                        case 4:
                            Utility.showServerErrorDialog(OvertimeApprovalRequestActivity.this, errorMessage);
                            break;
                        default:
                            Utility.showError(getSupportFragmentManager(),"Error SubmitOvertimeRequestAsyncTask: \n"+errorMessage);
                            break;
                    }
                    // On failure the activity stays open with the reviewer's entries, so
                    // submitting again is possible.
                    loadingDialogFragment.dismiss();
                }
            };

            // Runs asynchronously. The listener above receives the outcome later, and the loading
            // dialog stays up until then.
            new SubmitOvertimeRequestAsyncTask(this,asyncResponseListener,jsonObject).execute();

        } catch (Exception e) {
            Utility.showError(getSupportFragmentManager(),"Error submitting: \n"+e.toString());
            loadingDialogFragment.dismiss();
        }
    }

    private void showLoadingDialog() throws Exception {
        try{
            loadingDialogFragment.show(getSupportFragmentManager(),"LOADING_DIALOG");
            // Non-cancelable, so the user cannot close it while a request is running; the submit
            // paths dismiss it themselves.
            loadingDialogFragment.setCancelable(false);
        }catch (Exception e){
            throw new Exception("Error showing loading dialog: "+e.toString());
        }
    }
}
