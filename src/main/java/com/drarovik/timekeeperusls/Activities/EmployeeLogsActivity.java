/*
 * Lists one employee's time logs of a single type, IN or OUT, within a date range that starts as
 * the current month. The IN and OUT buttons switch the type and re-query, the filter menu opens a
 * date dialog that replaces the range, and tapping a row opens ViewLogsActivity for that log.
 * While the screen is in front it takes NFC tag dispatch through a single-top pending intent.
 */
package com.drarovik.timekeeperusls.Activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.drarovik.timekeeperusls.Adapters.EmployeeLogAdapter;
import com.drarovik.timekeeperusls.DialogFragments.FilterDateDialog;
import com.drarovik.timekeeperusls.Models.EmployeeLogs;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateTimeHandler;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class EmployeeLogsActivity extends BaseActivity {
    private Context context;
    private EmployeeLogs employeeLogs = new EmployeeLogs();
    private EmployeeLogAdapter employeeLogsAdapter;
    private ArrayList<EmployeeLogs> employeeLogsArrayList = new ArrayList<>();
    private ListView lv_employeeLogs;


    /**
     * employeeId comes from the "EmployeeLogs" intent extra and is read again on each query; the
     * date strings bound the query, and logType remembers the selected button for filter
     * refreshes.
     */
    private String employeeId, stringDateFrom, stringDateTo, logType;
    private TextView tvnoLogs;
    private Button btnIN, btnOUT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_logs);
        context = this;

        InitializeUI();
        setTitle("Employee Logs");
    }

    private void InitializeUI() {
        tvnoLogs    = findViewById(R.id.tvnoLogs);
        lv_employeeLogs = findViewById(R.id.lv_employeeLogs);
        employeeLogsAdapter = new EmployeeLogAdapter(context, employeeLogsArrayList);
        lv_employeeLogs.setAdapter(employeeLogsAdapter);
        // The row click passes employeeId, which is only set once readRecords has run; the first
        // query runs at the end of setup.
        lv_employeeLogs.setOnItemClickListener((parent, view, position, id) -> {
            employeeLogs = employeeLogsAdapter.getItem(position);
            Intent intent = new Intent(context, ViewLogsActivity.class);
            intent.putExtra("LogType", employeeLogs.getLogType());
            intent.putExtra("employeeId", employeeId);
            intent.putExtra("id", employeeLogs.getId());
            startActivity(intent);
        });

        btnIN = findViewById(R.id.btnIN);
        // Swaps the two button backgrounds to mark IN as selected and loads IN logs; the OUT
        // handler does the reverse.
        btnIN.setOnClickListener(v -> {
            btnIN.setBackgroundResource(R.drawable.button_save);
            btnOUT.setBackgroundResource(R.drawable.button_cancel);
            this.logType = "IN";
            readRecords("IN");
        });

        btnOUT = findViewById(R.id.btnOUT);
        btnOUT.setOnClickListener(v -> {
            btnIN.setBackgroundResource(R.drawable.button_cancel);
            btnOUT.setBackgroundResource(R.drawable.button_save);
            this.logType = "OUT";
            readRecords("OUT");
        });


        // The default range runs from the first to the last day of the current month, each keeping
        // the current time of day.
        Calendar mycal = Calendar.getInstance();
        mycal.set(Calendar.DAY_OF_MONTH, mycal.getActualMinimum(Calendar.DAY_OF_MONTH));
        Date dateFrom = mycal.getTime();
        Calendar mycal2 = Calendar.getInstance();
        mycal2.set(Calendar.DAY_OF_MONTH, mycal2.getActualMaximum(Calendar.DAY_OF_MONTH));
        Date dateTo= mycal2.getTime();

        stringDateFrom = DateTimeHandler.convertDatetoStringDate(dateFrom);
        stringDateTo = DateTimeHandler.convertDatetoStringDate(dateTo);

        // Done last so btnOUT already exists when the handler restyles it; it loads the first list
        // and sets logType.
        btnIN.performClick();
    }

    /**
     * Shows the "no logs" text in place of the list when the latest query found nothing.
     */
    private void noLogsFound(){
        if (employeeLogsArrayList.size() == 0){
            tvnoLogs.setVisibility(View.VISIBLE);
            lv_employeeLogs.setVisibility(View.GONE);
        }else{
            tvnoLogs.setVisibility(View.GONE);
            lv_employeeLogs.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a WHERE fragment for the employee (escaped), the log type and the inclusive date
     * range, newest id first, and then pushes the rows into the adapter.
     */
    private void readRecords(String logType) {
        employeeId = getIntent().getExtras().getString("EmployeeLogs");
        String whereString = " AND employee.employee_id =  "+DatabaseUtils.sqlEscapeString(String.valueOf(employeeId))
                +" AND employee_logs.log_type = '"+logType+"'"
                +" AND date >= '"+stringDateFrom+"'"
                +" AND date <= '"+stringDateTo+"'"
                +" ORDER BY employee_logs.id DESC ";
        // Assigns a new list, so the adapter is refilled from it with clear and addAll rather than
        // sharing it.
        employeeLogsArrayList = EmployeeLogs.read(context, whereString);

        noLogsFound();

        employeeLogsAdapter.clear();
        employeeLogsAdapter.addAll(employeeLogsArrayList);
        employeeLogsAdapter.notifyDataSetChanged();

    }

    /**
     * Opens the date dialog seeded with the current range; on dismiss it reads date_from and
     * date_to back, stores them in the query format, and re-queries with the current log type.
     */
    private void openDateFilter() {
        Bundle bundle = new Bundle();
        bundle.putString("DATE_FROM", stringDateFrom);
        bundle.putString("DATE_TO", stringDateTo);

        FilterDateDialog filterDateDialog = new FilterDateDialog();
        filterDateDialog.setOnDismissListener(args -> {
            Date dateFrom = DateTimeHandler.convertStringtoDate2(args.getString("date_from"));
            Date dateTo = DateTimeHandler.convertStringtoDate2(args.getString("date_to"));

            stringDateFrom = DateTimeHandler.convertDatetoStringDate(dateFrom);
            stringDateTo = DateTimeHandler.convertDatetoStringDate(dateTo);

            readRecords(logType);
        });

        filterDateDialog.setArguments(bundle);
        filterDateDialog.show(getSupportFragmentManager(), "DATE FILTER");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.request_filter_menu, menu);

        MenuItem filterItem = menu.findItem(R.id.action_filter);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The shared menu's search item is hidden on this screen, leaving only the filter.
        searchItem.setVisible(false);

        filterItem.setOnMenuItemClickListener(menuItem -> {
            openDateFilter();
            return false;
        });

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onResume(){
        super.onResume();
        if (Utility.isNfcSupported(context)){
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(this, getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),0);
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }
    @Override
    public void onPause(){
        super.onPause();
        if (Utility.isNfcSupported(context)){
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
            nfcAdapter.disableForegroundDispatch(this);
        }
    }
    @Override
    public void onNewIntent(Intent intent){
        if (Utility.isNfcSupported(context)){
            NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction());
        }
    }
}
