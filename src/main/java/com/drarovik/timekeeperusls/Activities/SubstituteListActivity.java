/*
 * Shows the substitute applications of one employee passed in the intent as "EMPLOYEE", loading
 * them from the server into a swipe-to-refresh list. onCreate builds the UI and then calls
 * onRefresh, which starts a RequestList background task only when a network connection is
 * available. The task collects the response through a TransactionSyncer listener into its own
 * fields, then converts each record to a Substitute on the UI thread and hands the list to
 * readRecords. The floating button opens a form dialog for a new application, and the list is
 * reloaded whenever that dialog reports dismissal. NFC foreground dispatch is switched on in
 * onResume and off in onPause.
 */
package com.drarovik.timekeeperusls.Activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarovik.timekeeperusls.Adapters.SubstituteAdapter;
import com.drarovik.timekeeperusls.DialogFragments.SubstituteFormDialog;
import com.drarovik.timekeeperusls.Interfaces.HttpRequestListener;
import com.drarovik.timekeeperusls.Models.Employee;
import com.drarovik.timekeeperusls.Models.Substitute;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the refresh listener so that a pull gesture, the initial load and a dialog dismissal
 * all share the same reload path in onRefresh.
 */
public class SubstituteListActivity extends BaseActivity implements SubstituteAdapter.ItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private SubstituteAdapter substituteAdapter;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView rcSubstitute;
    private FloatingActionButton fab;
    private Employee employee;
    private String employeeName;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstancesState) {
        super.onCreate(savedInstancesState);
        setContentView(R.layout.activity_substitute_list);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        context = this;

        ActionBar actionBar = getSupportActionBar();

        //get employee info
        employee = getIntent().getParcelableExtra("EMPLOYEE");

        // Builds a middle initial plus a dot and a space from the first character of the middle
        // name, so a middle name starting with M gives "First M. Last". A null or empty middle
        // name gives "", which yields "First Last".
        String _mi = employee.getMiddlename() != null && employee.getMiddlename().length() > 0 ? employee.getMiddlename().charAt(0) + ". " : "";

        employeeName = employee.getFirstname() + " " + _mi  + employee.getLastname();

        actionBar.setTitle("Substitute Applications");
        actionBar.setSubtitle(employeeName);

        // initializeUI must run before onRefresh, because onRefresh and the task it starts use
        // refreshLayout and rcSubstitute.
        initializeUI();
        onRefresh();//load substitute from server
    }

    private void initializeUI() {
       try{
           refreshLayout = findViewById(R.id.swipe_container);
           rcSubstitute =  findViewById(R.id.rcSubstitute);
           fab = findViewById(R.id.fab);

           refreshLayout.setOnRefreshListener(this);
           // The refresh spinner cycles through these five colours in order.
           refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorAccent), getResources().getColor(android.R.color.holo_red_dark), getResources().getColor(android.R.color.holo_blue_dark), getResources().getColor(android.R.color.holo_orange_dark));

           refreshLayout.setProgressViewOffset(false, getResources().getDimensionPixelSize(R.dimen.refresher_offset), getResources().getDimensionPixelSize(R.dimen.refresher_offset_end));

           fab.setOnClickListener(view -> {
               showSubstituteDialog();
           });

       }catch (Exception e){
           Debugger.logD("initializeUI "+e.getMessage());
       }
    }

    private void readRecords(ArrayList<Substitute> data){
        try{
            // A new layout manager and adapter are built on each load, so every refresh replaces
            // the whole list rather than merging into it.
            rcSubstitute.setLayoutManager(new LinearLayoutManager(context));

            substituteAdapter = new SubstituteAdapter(context, data);
            substituteAdapter.setClickListener(this);
            rcSubstitute.setAdapter(substituteAdapter);

            rcSubstitute.setAdapter(substituteAdapter);
        }catch (Exception e){
            Debugger.logD("readRecords "+e.getMessage());
        }
    }

    private void showSubstituteDialog() {
        // The form needs the server, so without a connection only a warning is shown and no dialog
        // opens.
        if (Utility.haveNetworkConnection(context)) {

            Bundle args = new Bundle();
            args.putParcelable("EMPLOYEE", employee);

            SubstituteFormDialog dlg = new SubstituteFormDialog();
            dlg.setArguments(args);

            dlg.show(getSupportFragmentManager(), "Create/Edit Substitute");
            // Reloads the list after the dialog closes, so that an application just created there
            // appears.
            dlg.setOnDismissListener(dialogInterface -> SubstituteListActivity.this.onRefresh());
        }
        else {
            Utility.setMessageDialog("Warning", context.getString(R.string.internet_required), "", getSupportFragmentManager());
        }
    }

    @Override
    public void onRefresh() {
        // When offline, the spinner is stopped here because no task will run to clear it.
        if (Utility.haveNetworkConnection(context)) {
            new RequestList().execute();
        }
        else {
            refreshLayout.setRefreshing(false);
            Utility.setMessageDialog("Warning", context.getString(R.string.internet_required), "", getSupportFragmentManager());
        }

    }

    @Override
    public void onResume() {
        super.onResume();


        if(Utility.isNfcSupported(context)) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);

            // FLAG_ACTIVITY_SINGLE_TOP sends a tag intent to onNewIntent of this running instance
            // instead of opening a second copy of the activity.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            // With null filters and tech lists, every discovered tag is dispatched to this
            // activity while it is in the foreground. Android only allows this call while the
            // activity is resumed, so it is paired with the disable call in onPause.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();


        if(Utility.isNfcSupported(context)) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(Utility.isNfcSupported(context)) {


            String action = intent.getAction();

            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {

            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {

    }

    /**
     * The String result of the task is an error text: "" means the download succeeded and its body
     * is in returnMessage.
     */
    private class RequestList extends AsyncTask<String, Integer, String> {

        /**
         * These fields are written by the listener callbacks and later read by onPostExecute, so
         * they carry the outcome between the two threads.
         */
        private String message = "";
        private String returnMessage = "";

        public  RequestList () {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshLayout.setRefreshing(true);
            // Hides the old list while loading; onPostExecute makes it visible again whether the
            // load succeeded or failed.
            rcSubstitute.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... params) {

            try{
                TransactionSyncer ds = new TransactionSyncer(context);
                ds.setOnRequestListener(new HttpRequestListener() {
                    @Override
                    public void onSuccess(String tag, String response) {
                        message = "";
                        returnMessage = response;
                    }

                    @Override
                    public void onFailure(int i, String message, String tag) {
                        // The parameter shadows the field, so RequestList.this is needed to store
                        // the failure text in the field.
                        RequestList.this.message = message;
                    }

                    @Override
                    public void onUpdate(int i, int j, String tag) {

                    }

                    @Override
                    public void onStart(String tag) {

                    }

                    @Override
                    public void showSpinner(boolean bln, String tag) {

                    }

                    @Override
                    public void onFinish(String tag) {

                    }
                });

                ds.downloadSubstitute(employee.getId());

            }catch (Exception e){
                // Appends to any failure text that is already set, so an exception after a
                // reported failure keeps both messages.
                message += " Exception " + e.getMessage();
            }
            return message;
        }


        @Override
        protected void onPostExecute(String result) {

            try{

                refreshLayout.setRefreshing(false);
                rcSubstitute.setVisibility(View.VISIBLE);

                Debugger.logD(result);

               if(result.equals("")) {

                    // Parsing errors, a missing "records" array, or a record without a required
                    // key throw here. The catch below only logs them, so the list on screen stays
                    // as it was.
                    final JSONObject objJson = new JSONObject(returnMessage);

                    JSONArray jrr = new JSONArray();
                    JSONArray jsonArray = objJson.getJSONArray("records");
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject record = jsonArray.getJSONObject(i);

                        // Renames server keys to the names Gson binds to Substitute fields.
                        // Optional keys default to "", while keys read with getString alone must
                        // be present.
                        JSONObject substitute = new JSONObject();
                        substitute.put("requestedDate", record.has("requested_date") ? record.getString("requested_date") : "");
                        substitute.put("employeeTo", record.getString("employee_to_fullname"));
                        substitute.put("effectivityDate", record.getString("date"));
                        // Takes the nested schedule's "display" text. A missing or JSON-null
                        // schedule gives "".
                        substitute.put("schedule", record.has("schedule") && !record.isNull("schedule") ? record.getJSONObject("schedule").getString("display") : "");
                        substitute.put("reason", record.getString("reason"));
                        substitute.put("reviewedBy", record.has("reviewed_name") ? record.getString("reviewed_name") : "");
                        substitute.put("approvedBy", record.has("approved_name") ? record.getString("approved_name") : "");
                        // isNull is also true for a missing key, so both an absent and a null
                        // status give "".
                        substitute.put("approvedStatus", record.isNull("approved_status") ? "" : record.getString("approved_status"));

                        jrr.put(substitute);

                    }
                    ArrayList<Substitute> list = new Gson().fromJson(jrr.toString(), new TypeToken<ArrayList<Substitute>>() {
                    }.getType());

                    //load in recycler
                    readRecords(list);
                }
                else{
                   Utility.setMessageDialog("Failed", result, "", getSupportFragmentManager());
               }
            }
            catch (Exception e)
            {
                Debugger.logD("onPostExecute "+ e.getMessage());
            }
        }

    }
}
