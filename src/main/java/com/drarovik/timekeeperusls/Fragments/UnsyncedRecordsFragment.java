/*
 * Shows one button per kind of locally stored record that has not been synced yet, each opening
 * its own list activity, with a badge beside it giving how many such records exist. onCreateView
 * inflates the layout and stores the root view and context. initializeUI then binds the widgets,
 * wires the buttons and runs one local query per record kind to fill the badges. onResume calls
 * initializeUI again, so the counts are recomputed whenever the fragment returns to the
 * foreground. While resumed, the fragment also routes NFC tags to the host activity through
 * foreground dispatch, and onPause turns that off.
 */
package com.drarovik.timekeeperusls.Fragments;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.drarovik.timekeeperusls.Activities.UnsycedOvertimeActivity;
import com.drarovik.timekeeperusls.Activities.UnsyncedCashAdvanceActivity;
import com.drarovik.timekeeperusls.Activities.UnsyncedLeaveActivity;
import com.drarovik.timekeeperusls.Activities.UnsyncedLogsActivity;
import com.drarovik.timekeeperusls.Activities.UnsyncedOfficialBusinessActivity;
import com.drarovik.timekeeperusls.Activities.UnsyncedUndertimeActivity;
import com.drarovik.timekeeperusls.Activities.UnsyncedWorkOnHolidayActivity;
import com.drarovik.timekeeperusls.Activities.UnsyncedWorkOnRestdayActivity;
import com.drarovik.timekeeperusls.Models.EmployeeDeduction;
import com.drarovik.timekeeperusls.Models.EmployeeLogs;
import com.drarovik.timekeeperusls.Models.Leave;
import com.drarovik.timekeeperusls.Models.OfficialBusiness;
import com.drarovik.timekeeperusls.Models.Overtime;
import com.drarovik.timekeeperusls.Models.Undertime;
import com.drarovik.timekeeperusls.Models.WorkOnHoliday;
import com.drarovik.timekeeperusls.Models.WorkOnRestday;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.drarovik.timekeeperusls.Utils.Utility;

public class UnsyncedRecordsFragment extends Fragment {
    private Button btnLogs, btnLeave, btnOverTime, btnUndertime, btnWorkOnRestday, btnWorkOnHoliday, btnCashAdvance, btnOfficialBusiness;
    /**
     * Captured in onCreateView and reused by the click handlers, the count queries and the NFC
     * calls; it stays null until the view has been created.
     */
    private Context context;

    /**
     * Root of the inflated layout; initializeUI finds every button and badge inside it, so this
     * must be assigned before initializeUI runs.
     */
    private View view;
    /**
     * Badge views, one per record kind; each is hidden when its count is zero and shown with the
     * number otherwise.
     */
    private TextView tvLogsUnsyncedCount;
    private TextView tvLeaveUnsyncedCount;
    private TextView tvOvertimeUnsyncedCount;
    private TextView tvUndertimeUnsyncedCount;
    private TextView tvRestdayUnsyncedCount;
    private TextView tvHolidayUnsyncedCount;

    private TextView tvCashAdvanceUnsyncedCount;
    private TextView tvOfficialBusinessUnsyncedCount;




    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.unsynced_records_fragment, container, false);
        context = getContext();

        // Runs only after view and context are set, because initializeUI reads both fields.
        initializeUI();

        return view;
    }

    /**
     * Looks up every widget, sets the click handlers and refreshes all eight unsynced counts.
     * Calling it again replaces the earlier listeners, since a view keeps only one click listener,
     * and it overwrites each badge.
     */
    private void initializeUI() {
        btnLogs = view.findViewById(R.id.btnLogs);
        btnLeave = view.findViewById(R.id.btnLeave);
        btnOverTime = view.findViewById(R.id.btnOvertime);
        btnUndertime = view.findViewById(R.id.btnUndertime);
        btnWorkOnRestday = view.findViewById(R.id.btnWorkOnRestday);
        btnWorkOnHoliday = view.findViewById(R.id.btnWorkOnHoliday);
        btnCashAdvance = view.findViewById(R.id.btnCashAdvance);
        btnOfficialBusiness = view.findViewById(R.id.btnOfficialBusiness);

        tvLogsUnsyncedCount = view.findViewById(R.id.tv_logs_unsynced_count);
        tvLeaveUnsyncedCount = view.findViewById(R.id.tv_leave_unsynced_count);
        tvOvertimeUnsyncedCount = view.findViewById(R.id.tv_overtime_unsynced_count);
        tvUndertimeUnsyncedCount = view.findViewById(R.id.tv_undertime_unsynced_count);
        tvRestdayUnsyncedCount = view.findViewById(R.id.tv_restday_unsynced_count);
        tvHolidayUnsyncedCount = view.findViewById(R.id.tv_holiday_unsynced_count);


        tvCashAdvanceUnsyncedCount = view.findViewById(R.id.tv_cash_advance_unsynced_count);
        tvOfficialBusinessUnsyncedCount = view.findViewById(R.id.tv_official_business_unsynced_count);


        // Inside each listener, the lambda parameter named view is the clicked button and hides
        // the fragment's view field. Each button starts its activity with a plain explicit intent
        // and no extras.
        btnLogs.setOnClickListener(view -> {
            Intent toLogs = new Intent(context, UnsyncedLogsActivity.class);
            startActivity(toLogs);
        });

        btnLeave.setOnClickListener(view -> {
            Intent toLeave = new Intent(context, UnsyncedLeaveActivity.class);
            startActivity(toLeave);
        });

        btnOverTime.setOnClickListener(view -> {
            Intent toOvertime = new Intent(context, UnsycedOvertimeActivity.class);
            startActivity(toOvertime);
        });

        btnUndertime.setOnClickListener(view -> {
            Intent toUndertime = new Intent(context, UnsyncedUndertimeActivity.class);
            startActivity(toUndertime);
        });
        btnWorkOnRestday.setOnClickListener(view -> {
            Intent toRestday = new Intent(context, UnsyncedWorkOnRestdayActivity.class);
            startActivity(toRestday);
        });


        btnWorkOnHoliday.setOnClickListener(view -> {
            Intent toHoliday = new Intent(context, UnsyncedWorkOnHolidayActivity.class);
            startActivity(toHoliday);
        });

        btnCashAdvance.setOnClickListener(view -> {
            Intent toCashAdvance = new Intent(context, UnsyncedCashAdvanceActivity.class);
            startActivity(toCashAdvance);
        });

        btnOfficialBusiness.setOnClickListener(view -> {
            Intent toOfficialBusiness = new Intent(context, UnsyncedOfficialBusinessActivity.class);
            startActivity(toOfficialBusiness);
        });

        //logs
        int count = 0;
        // count starts at zero and adds a single list size, so it equals the number of matching
        // rows. For example, two unsynced logs give count 2, and the badge becomes visible showing
        // "2". Zero rows hide the badge, though its text is still set to "0". The logs filter is
        // only an AND fragment with no company condition, unlike the WHERE clauses passed by the
        // later sections.
        count += EmployeeLogs.read(context, " AND is_sync = 0 " ).size();
        if (count == 0)
            tvLogsUnsyncedCount.setVisibility(View.GONE);
        else
            tvLogsUnsyncedCount.setVisibility(View.VISIBLE);
        tvLogsUnsyncedCount.setText(count + "");

        //leave
        count = 0;
        // The same clause, rebuilt from the session company id each time, is passed to the leave,
        // overtime, undertime, rest day, holiday and official business loads. With company id 7 it
        // reads WHERE isSync = 0 and company_id = 7.
        String searchQuery = "WHERE isSync = 0 and company_id = " + UserSession.getCompanyId(context);
        count += Leave.load(context, searchQuery).size();
        if (count == 0)
            tvLeaveUnsyncedCount.setVisibility(View.GONE);
        else
            tvLeaveUnsyncedCount.setVisibility(View.VISIBLE);
        tvLeaveUnsyncedCount.setText(count + "");

        //overtime
        count = 0;
        searchQuery = "WHERE isSync = 0 and company_id = " + UserSession.getCompanyId(context);
        count += Overtime.load(context, searchQuery).size();
        if (count == 0)
            tvOvertimeUnsyncedCount.setVisibility(View.GONE);
        else
            tvOvertimeUnsyncedCount.setVisibility(View.VISIBLE);
        tvOvertimeUnsyncedCount.setText(count + "");

        //undertime
        count = 0;
        searchQuery = "WHERE isSync = 0 and company_id = " + UserSession.getCompanyId(context);
        count += Undertime.load(context, searchQuery).size();
        if (count == 0)
            tvUndertimeUnsyncedCount.setVisibility(View.GONE);
        else
            tvUndertimeUnsyncedCount.setVisibility(View.VISIBLE);
        tvUndertimeUnsyncedCount.setText(count + "");


        //Restday
        count = 0;
        searchQuery = "WHERE isSync = 0 and company_id = " + UserSession.getCompanyId(context);
        count += WorkOnRestday.load(context, searchQuery).size();
        if (count == 0)
            tvRestdayUnsyncedCount.setVisibility(View.GONE);
        else
            tvRestdayUnsyncedCount.setVisibility(View.VISIBLE);
        tvRestdayUnsyncedCount.setText(count + "");


        //Holiday
        count = 0;
        searchQuery = "WHERE isSync = 0 and company_id = " + UserSession.getCompanyId(context);
        count += WorkOnHoliday.load(context, searchQuery).size();
        if (count == 0)
            tvHolidayUnsyncedCount.setVisibility(View.GONE);
        else
            tvHolidayUnsyncedCount.setVisibility(View.VISIBLE);
        tvHolidayUnsyncedCount.setText(count + "");


        //Cash Advance
        count = 0;
        // Cash advances use a different filter: the columns are qualified with the
        // employeeDeductions table name, the sync flag column is is_synced, and the rows come from
        // EmployeeDeduction.read rather than a load method.
        searchQuery = "WHERE employeeDeductions.is_synced = 0 AND employeeDeductions.company_id = " + UserSession.getCompanyId(context);
        count += EmployeeDeduction.read(context, searchQuery).size();
        if (count == 0)
            tvCashAdvanceUnsyncedCount.setVisibility(View.GONE);
        else
            tvCashAdvanceUnsyncedCount.setVisibility(View.VISIBLE);
        tvCashAdvanceUnsyncedCount.setText(count + "");


        //OfficialBusiness
        count = 0;
        searchQuery = "WHERE isSync = 0 and company_id = " + UserSession.getCompanyId(context);
        count += OfficialBusiness.load(context, searchQuery).size();
        if (count == 0)
            tvOfficialBusinessUnsyncedCount.setVisibility(View.GONE);
        else
            tvOfficialBusinessUnsyncedCount.setVisibility(View.VISIBLE);
        tvOfficialBusinessUnsyncedCount.setText(count + "");



    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-running initializeUI here refreshes the badges after the user comes back from one of
        // the list activities. On first display it also runs right after the call in onCreateView.
        initializeUI();
        // The NFC block runs only when Utility.isNfcSupported reports support; the same check
        // guards the disable call in onPause, so enabling and disabling stay paired.
        if(Utility.isNfcSupported(context)) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getContext());
            // The pending intent targets the host activity's own class with
            // FLAG_ACTIVITY_SINGLE_TOP, so a scanned tag goes to the activity already on top
            // through onNewIntent instead of creating a new instance.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(getContext(), getActivity().getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            // Null filters and tech lists make the activity receive every tag while it is in the
            // foreground.
            nfcAdapter.enableForegroundDispatch(getActivity(), pendingIntent, null, null);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        if (Utility.isNfcSupported(context)) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
            // Disabling dispatch on pause stops the activity from capturing tags once it is no
            // longer in the foreground.
            nfcAdapter.disableForegroundDispatch(getActivity());
        }
    }
}
