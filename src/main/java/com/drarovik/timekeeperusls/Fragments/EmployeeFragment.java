/*
 * Lists employees from the local database in a RecyclerView and filters them as the user types.
 * Each search reads the list again with a LIKE match on the employee id or the full name. Tapping
 * a row opens EmployeeLogsActivity for that employee. While the fragment is resumed, NFC
 * foreground dispatch sends tag intents back to the hosting activity.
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
import android.widget.SearchView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.timekeeperusls.Activities.EmployeeLogsActivity;
import com.drarovik.timekeeperusls.Adapters.EmployeeAdapter;
import com.drarovik.timekeeperusls.Models.Employee;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.ArrayList;

public class EmployeeFragment extends Fragment implements EmployeeAdapter.ItemClickListener   {


    private View view;

    private SearchView etSearchView;
    private CardView cvSearch;
    private RecyclerView rcEmployee;
    private ArrayList<Employee> employeeList;
    private Employee selectedEmployee;
    private EmployeeAdapter employeeAdapter;
    private Context context;


    public EmployeeFragment() {
        employeeList = new ArrayList<>();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_employee, container, false);
        context = view.getContext();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so listeners are attached again and the unfiltered list is read
        // fresh each time the fragment becomes visible.
        initializeUI(view);
        readEmployees(null);
    }



   private void initializeUI(View view) {


       etSearchView = (SearchView) view.findViewById(R.id.etSearchView);
       rcEmployee = (RecyclerView) view.findViewById(R.id.rcEmployee);
       cvSearch = (CardView) view.findViewById(R.id.cvSearch);

       // Tapping the card around the search view expands it and moves focus into it, so the user
       // can start typing straight away.
       cvSearch.setOnClickListener(v -> {
           etSearchView.setIconifiedByDefault(true);
           etSearchView.setFocusable(true);
           etSearchView.setIconified(false);
           etSearchView.requestFocusFromTouch();
       });



       etSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
           @Override
           public boolean onQueryTextSubmit(String searchValue) {
               readEmployees(searchValue);
               return true;
           }

           @Override
           public boolean onQueryTextChange(String searchValue) {
               // Every keystroke re-queries the database. Returning true marks the event as
               // handled.
               readEmployees(searchValue);
               return true;
           }
       });

    }


    @Override
    public void onItemClick(View view, int position) {
        // The employee is taken from the adapter made by the most recent readEmployees, so the
        // position matches the list as currently filtered.
        selectedEmployee = employeeAdapter.getItem(position);

        Intent countIntent = new Intent(context, EmployeeLogsActivity.class);
        countIntent.putExtra("EmployeeLogs", selectedEmployee.getEmployeeId());
        startActivity(countIntent);
    }



        /**
         * A null searchValue means no filter, so all employees are returned. A new adapter and
         * layout manager replace the old ones on every call, which resets the scroll position.
         */
        private void readEmployees(String searchValue) {

        try {
            String whereCondition = null;
            if (searchValue != null) {
                // Escape single quotes so the search text stays inside the SQL string literal
                String escapedValue = searchValue.replace("'", "''");
                whereCondition = " WHERE (employee_id LIKE '%" + escapedValue + "%' OR full_name LIKE '%" + escapedValue + "%')";
            }
            employeeList = Employee.read(view.getContext(), whereCondition);
            rcEmployee.setLayoutManager(new LinearLayoutManager(context));
            employeeAdapter = new EmployeeAdapter(context, employeeList);
            employeeAdapter.setClickListener(this);
            rcEmployee.setAdapter(employeeAdapter);


        } catch (Exception e) {
            Debugger.logD("readEmployees " + e.getMessage());
        }


    }



    @Override
    public void onResume() {
        super.onResume();
        if (Utility.isNfcSupported(context)) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getContext());
            // The pending intent relaunches the current activity class with
            // FLAG_ACTIVITY_SINGLE_TOP, so scanned tags go to the existing activity instance. Null
            // filters and tech lists make it accept any tag.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(getContext(), getActivity().getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            adapter.enableForegroundDispatch(getActivity(), pendingIntent, null, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Utility.isNfcSupported(context)) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
            // Foreground dispatch must be turned off before the activity leaves the foreground, so
            // this pairs with the enable call in onResume.
            adapter.disableForegroundDispatch(getActivity());
        }
    }

}
