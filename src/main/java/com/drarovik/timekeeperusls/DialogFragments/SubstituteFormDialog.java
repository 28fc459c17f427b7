/*
 * A dialog that asks another employee to substitute for the employee passed in its arguments, on a
 * chosen date and schedule, and sends that request to a web service. onCreateView builds the form,
 * sets today's date and starts a RequestSchedule task that fetches the employee's schedules for
 * that date. Each new date pick starts another fetch, and populateSchedule refills the schedule
 * spinner from the returned data array. The shared field action tells each task whether to fetch
 * schedules or create the substitute. The fields date, schedId and selectedEmp, set by the picker
 * and spinners, feed validate and requestParams.
 */
package com.drarovik.timekeeperusls.DialogFragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.drarovik.timekeeperusls.Interfaces.HttpRequestListener;
import com.drarovik.timekeeperusls.Models.Employee;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateTimeHandler;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubstituteFormDialog extends DialogFragment {

    // Component
    private EditText etReason, etDate;
    private Spinner spEmployeeTo, spSchedule;
    private Button btnConfirm;
    private ImageView imgClose;
    private LinearLayout llRequest;
    private ArrayAdapter<String> empAdapter;
    private TextView tvEmployee, tvNoScheduleLabel;

    // Variable
    private Context context;
    private View view;
    /**
     * selectedEmp is the substitute chosen in spEmployeeTo and stays null until a selection
     * matches a local row; employee is the requester, read from the arguments in onCreateView.
     */
    private Employee selectedEmp, employee;
    /**
     * Either "request schedule" or "create substitute"; set just before each RequestSchedule task
     * starts, and read by both its background and post-execute steps.
     */
    private String action;
    /**
     * Id of the chosen schedule; 0 means none is chosen, which validate rejects.
     */
    private int schedId = 0;
    /**
     * Set once a substitute is created; onDismiss checks it before notifying the outside listener.
     */
    private boolean isDone;
    /**
     * Holds the selected day across picks: the date picker opens on it and loadForm reads it, so a
     * second pick starts from the previous one.
     */
    private Calendar calendar = Calendar.getInstance();

    // Listeners
    private DialogInterface.OnDismissListener onDismissListener;
    private DatePickerDialog.OnDateSetListener onDateSetListener;
    /**
     * Date sent with both requests; it is written only from calendar, by loadForm and by a date
     * pick made while online.
     */
    private Date date;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the listeners and task callbacks, which all run after attachment.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {

        // Inflate the layout for this dialog
        view = inflater.inflate(R.layout.substitute_add_edit_dialog,container,false);
        // If the Employee is missing, initializeUI throws at its first use of employee, and its
        // catch leaves every view lookup and listener after that point unset.
        employee = getArguments().getParcelable("EMPLOYEE");

        initializeUI();
        // loadForm runs after initializeUI because it writes to etDate, which is only looked up
        // there; the first schedule request reads the date loadForm sets.
        loadForm();
        action = "request schedule";
        // Loads the schedules for the initial date, which loadForm has just set, as soon as the form opens.
        new RequestSchedule().execute();

        return view;
    }

    /**
     * Initializes the UI.
     */
    private void initializeUI() {

        // Any exception here is only logged, so the views and listeners after the failing step
        // stay unset while the dialog still shows.
        try {
            // Component
            btnConfirm =  view.findViewById(R.id.btnConfirm);
            imgClose = view.findViewById(R.id.imgClose);

            llRequest = view.findViewById(R.id.llRequest);
            spEmployeeTo = view.findViewById(R.id.spEmployeeTo);
            spSchedule = view.findViewById(R.id.spSchedule);
            etDate = view.findViewById(R.id.etDate);
            etReason = view.findViewById(R.id.etReason);
            tvEmployee = view.findViewById(R.id.tvEmployee);
            tvNoScheduleLabel = view.findViewById(R.id.tvNoScheduleLabel);

            tvEmployee.setText(employee.getEmployeeId() + " - " + employee.getLastname() + ", " + employee.getFirstname());
            // Confirm reuses RequestSchedule with action switched, so creation runs only after
            // validate passes all four of its checks.
            btnConfirm.setOnClickListener(v -> {
                if (validate()) {
                    action = "create substitute";
                    new RequestSchedule().execute();
                }

            });


            imgClose.setOnClickListener(v -> {
               dismiss();
            });

            // Runs when a day is chosen. Offline, the pick is dropped: calendar, date and the
            // field's text keep their old values and no fetch starts.
            onDateSetListener = (datePicker, year, month, day) -> {
                // Re-enabled first, so a pick made while offline still frees the field.
                etDate.setEnabled(true);
                if (Utility.haveNetworkConnection(context)) {
                    calendar.set(year, month, day);
                    date = calendar.getTime();

                    etDate.setText(DateToString.formFormat(date));
                    action = "request schedule";
                    new RequestSchedule().execute();
                } else {
                    Utility.setMessageDialog("Warning", context.getString(R.string.internet_required), "", getChildFragmentManager());
                }
            };

            etDate.setOnClickListener(v -> {
                // Disabled while the picker is open so that a second tap cannot open another; the
                // set listener or the cancel listener turns it back on.
                etDate.setEnabled(false);
                final DatePickerDialog dpd = new DatePickerDialog(context, onDateSetListener,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dpd.show();
                dpd.setOnCancelListener(dialog -> etDate.setEnabled(true));
            });
            // Populate spEmployeeTo

            ArrayList<String> empTo = new ArrayList<>();
            // Placeholder at position 0; the adapter below makes it unselectable in the dropdown
            // and shows it in grey.
            empTo.add("Select...");
            // Loads candidates from local storage, leaving out the row whose ypo_id equals the
            // requester's id.
            ArrayList<Employee> employees = Employee.read(getContext(), " WHERE ypo_id != " + employee.getId() + " ");
            for (Employee emp : employees) {
                // The id must stay before the first hyphen, because onItemSelected splits the text
                // on it.
                empTo.add(emp.getEmployeeId() + "- " + emp.getLastname() + ", " + emp.getFirstname());
            }
            // Create an ArrayAdapter using the string array and a default spinner layout
            empAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, empTo) {

                // Returning false for position 0 keeps the placeholder from being picked in the
                // dropdown.
                @Override
                public boolean isEnabled(int position) {
                    //disable the very first item of spinner
                    if (position == 0) {
                        return false;
                    } else {
                        return true;
                    }
                }
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    TextView tv = (TextView) view;
                    if (position == 0) {
                        // You can set hint colour like this
                        tv.setTextColor(Color.GRAY);
                    } else {
                        tv.setTextColor(Color.BLACK);
                    }
                    return view;
                }
            };

            // Apply the adapter to the spinner
            spEmployeeTo.setAdapter(empAdapter);
            spEmployeeTo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    String emp = parent.getItemAtPosition(position).toString();
                    // Index 0 is the text before the first hyphen, so "E100- Cruz, Ana" gives
                    // "E100".
                    String[] empToArr  = emp.split("-");

                    // Looks the id up again in local storage to get the full Employee.
                    ArrayList<Employee> employees = Employee.read(context, "WHERE employee_id = '"+empToArr[0]+"' ");
                    if (employees.size() > 0) {
                        // selectedEmp is only replaced when a row matches. Choosing an entry
                        // that matches no row keeps the previous choice, so
                        // it is never reset to null here.
                        selectedEmp = employees.get(0);
                    }
                    // Only warns; the selection is kept, and validate checks the connection again
                    // before anything is sent.
                    if (!Utility.haveNetworkConnection(context)) {
                        Utility.setMessageDialog("Warning", context.getString(R.string.internet_required), "", getChildFragmentManager());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        } catch (Exception e) {
            Debugger.logD("initializeUI " + e.getMessage());
        }
    }

    /**
     * Load form data
     */
    private void loadForm() {
        try {

            // calendar still holds the current time here, so the form opens on today.
            date = calendar.getTime();
            etDate.setText(DateToString.formFormat(date));
        } catch (Exception e) {
            Debugger.logD("loadForm "+e.getMessage());
        }

    }

    /**
     * Checks run in order and stop at the first failure, each showing its own message: reason,
     * substitute, schedule, then network.
     */
    private boolean validate() {
        etReason.setError(null);

        // matches("") is true only for empty text, so a reason made of spaces alone passes.
        if (etReason.getText().toString().matches("")) {
            Utility.setMessageDialog("Failed", "Please enter reason", "", getChildFragmentManager());
            return false;
        }

        if (selectedEmp == null){
            Utility.setMessageDialog("Failed", context.getString(R.string.please_select_emp_to), "", getChildFragmentManager());
            return false;
        }

        // schedId stays 0 until a schedule whose display text matches is picked, and every new
        // schedule list resets it.
        if (schedId == 0){
            Utility.setMessageDialog("Failed", context.getString(R.string.pls_provide_sched), "", getChildFragmentManager());
            Utility.hideKeyboard(context, view);
            return false;
        }

        if (!Utility.haveNetworkConnection(context)) {
            Utility.setMessageDialog("Warning", context.getString(R.string.internet_required), "", getChildFragmentManager());
            return false;
        }

        Utility.hideKeyboard(context, view);
        return true;
    }

    /**
     * Each element of arrayData must have a "display" string and an "id" int; an element missing
     * either makes the catch below log and stop the rebuild.
     */
    private void populateSchedule(JSONArray arrayData) {
        try {

            // A new list and adapter are built on each load, replacing the old schedule list; the
            // local empAdapter shadows the field, so spEmployeeTo keeps its adapter.
            ArrayList<String> empTo = new ArrayList<>();
            empTo.add("Select...");

            for (int i = 0; i < arrayData.length(); i++){
                empTo.add(arrayData.getJSONObject(i).getString("display"));
            }
            // Create an ArrayAdapter using the string array and a default spinner layout
            ArrayAdapter empAdapter =  new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, empTo) {

                @Override
                public boolean isEnabled(int position) {
                    //disable the very first item of spinner
                    if (position == 0) {
                        return false;
                    } else {
                        return true;
                    }
                }
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    TextView tv = (TextView) view;
                    if (position == 0) {
                        // You can set hint colour like this
                        tv.setTextColor(Color.GRAY);
                    } else {
                        tv.setTextColor(Color.BLACK);
                    }
                    return view;
                }
            };

            // Apply the adapter to the spinner
            spSchedule.setAdapter(empAdapter);

            spSchedule.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Maps the chosen text back to its id through the first element whose
                        // display equals it. The placeholder normally matches none, which leaves
                        // schedId unchanged. When display texts repeat, the first id wins.
                        String schedule = parent.getItemAtPosition(position).toString();

                        for (int i = 0; i < arrayData.length(); i++){

                            JSONObject jsonObject = arrayData.getJSONObject(i);

                            if (schedule.equals(jsonObject.getString("display"))){
                                schedId = jsonObject.getInt("id");
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Debugger.logD("AdapterView " + e.getMessage());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // schedId is cleared whenever a new schedule list is loaded, so the user must pick
            // again for the new date.
            schedId = 0;
            // An empty array shows the no-schedule label; the spinner then holds only the
            // placeholder, so validate stops at the schedule check.
            if (arrayData.length() > 0) {
                tvNoScheduleLabel.setVisibility(View.GONE);
            } else {
                tvNoScheduleLabel.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Debugger.logD("populateSchedule " + e.getMessage());
        }
    }




    /**
     * Builds the JSON body for createSubstitute from the form's current state, after validate has
     * checked selectedEmp and schedId. On any exception it logs and returns an empty string.
     */
    private String requestParams() {
        try {
            JSONObject params = new JSONObject();
            params.put("requested_date", DateTimeHandler.getTimeStamp2());
            params.put("date", DateTimeHandler.convertDatetoStringDate(date));
            params.put("reason", etReason.getText().toString());
            params.put("status", "pending");
            params.put("page", "request");
            params.put("schedule", schedId);
            params.put("employee_to", selectedEmp.getId());
            params.put("employee_from", employee.getId());

            return params.toString();

        } catch (Exception e) {
            Debugger.logD("requestParams "+e.getMessage());
            return "";
        }
    }

    /**
     * true while a request runs: hides close and confirm, shows llRequest and locks the date
     * field; false reverses each of these.
     */
    private void showProgress(boolean show) {
        imgClose.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        llRequest.setVisibility(show ? View.VISIBLE : View.GONE);
        btnConfirm.setVisibility(show ? View.GONE : View.VISIBLE);
        etDate.setEnabled(!show);

    }

    /**
     * Set Dismiss Listener
     * @param dismissListener interface
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        // Only stored here; onDismiss calls it once isDone is set.
        onDismissListener = dismissListener;
    }

    /**
     * Overrides the onDismiss of the dialog
     * @param dialog type DialogInterface
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // The outside listener is told only after a substitute was created successfully. Closing
        // the dialog with imgClose notifies it only in that case.
        if (isDone) {
            if (onDismissListener != null)
                onDismissListener.onDismiss(dialog);
        }
    }
    //make the dialog match the parent's width, centered on a transparent background
    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }
    @Override
    public int getTheme() {
        return R.style.full_screen_dialog;
    }

    /**
     * Runs one web request per execution, chosen by action. message stays empty on success; a
     * failure or exception leaves text in it, and onPostExecute shows that text.
     */
    private class RequestSchedule extends AsyncTask<String, Integer, String> {

        /**
         * message holds error text, empty meaning success; returnMessage holds the body of a
         * successful response.
         */
        private String message = "";
        private String returnMessage = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {

                TransactionSyncer transactionSyncer = new TransactionSyncer(getContext());
                // The callbacks write into this task's fields, and doInBackground returns message
                // once the sync call returns, so results are read from there.
                transactionSyncer.setOnRequestListener(new HttpRequestListener() {
                    @Override
                    public void onStart(String webserviceName) {

                    }

                    @Override
                    public void onSuccess(String webserviceName, final String message) {

                        RequestSchedule.this.message = "";
                        returnMessage = message;
                    }

                    @Override
                    public void onFailure(int statusCode, String errorResponse, String webserviceName) {
                        RequestSchedule.this.message = errorResponse;
                    }

                    @Override
                    public void onFinish(String webserviceName) {

                    }

                    @Override
                    public void showSpinner(boolean show, String message) {

                    }

                    @Override
                    public void onUpdate(int bytesWritten, int totalSize, String message) {

                    }
                });
                // action is a shared field that is read here and again in onPostExecute. It must
                // not change while a request is running; showProgress hides the confirm button and
                // disables the date field for that reason.
                switch (action) {
                    case "request schedule":
                        transactionSyncer.requestSchedule(DateTimeHandler.convertDatetoStringDate(date), employee.getId());
                        break;
                    case "create substitute":
                        transactionSyncer.createSubstitute(requestParams());
                        break;
                }

            } catch (Exception e) {
                // Appends, so any error already stored by onFailure is kept ahead of the exception
                // text.
                message += " Exception "+e.getMessage();
            }

            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            try {

                // Restores the form first, so the controls come back even when the response cannot
                // be parsed.
                showProgress(false);
                Debugger.logD(message);
                if (message.equals("")) {

                    switch (action) {
                        case "request schedule":
                            // A successful schedule response must be JSON with a "data" array;
                            // otherwise the catch below only logs and the spinner keeps its old
                            // list.
                            JSONObject object = new JSONObject(returnMessage);
                            JSONArray jsonArray = object.getJSONArray("data");
                            populateSchedule(jsonArray);
                            break;
                        case "create substitute":
                            // Setting this flag makes onDismiss forward to the outside listener.
                            // It is never set back to false.
                            isDone = true;
                            Utility.setMessageDialog("Success", context.getResources().getString(R.string.successfully_created), "", getChildFragmentManager());
                            break;
                    }

                } else {
                    // Shows the error or exception text collected in doInBackground.
                    Utility.setMessageDialog("Failed", message, "", getChildFragmentManager());
                }

            } catch (Exception e) {
                Debugger.logD("onPostExecute "+e.getMessage());
            }
        }
    }
}
