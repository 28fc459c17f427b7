/*
 * Downloads overtime requests with DownloadOvertimeRequestsAsyncTask and lists them in a
 * RecyclerView. The first load asks only for requests with status "Pending". Three actions reload
 * the list: submitting a search, collapsing the search view, and completing the filter dialog.
 * Each one hides the list, shows the progress bar and calls initializeData with a new filter
 * object. The success callback refills overtimeArrayList, the list shared with the adapter, and
 * then reveals the RecyclerView.
 */
package com.drarovik.timekeeperusls.Activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import androidx.appcompat.widget.SearchView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.timekeeperusls.Adapters.OvertimeRequestsAdapter;
import com.drarovik.timekeeperusls.DialogFragments.RequestsFilterDialogFragment;
import com.drarovik.timekeeperusls.Interfaces.AsyncResponseListener;
import com.drarovik.timekeeperusls.Interfaces.CompleteListener;
import com.drarovik.timekeeperusls.Models.Overtime;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Utility;
import com.drarovik.timekeeperusls.httpRequests.DownloadOvertimeRequestsAsyncTask;

import java.util.ArrayList;

import org.json.JSONObject;

public class OvertimeRequestsActivity extends BaseActivity {
    private RecyclerView rvOvertimeRequests;
    private OvertimeRequestsAdapter overtimeRequestsAdapter;
    private ProgressBar pbDownloadOvertimes;
    /**
     * The adapter is built on this same list instance. Each refresh therefore clears and refills
     * it in place; replacing the reference would leave the adapter showing the old list.
     */
    private ArrayList<Overtime> overtimeArrayList=new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);
            initializeViews();
            // null selects the default filter: pending requests only.
            initializeData(null);
        }catch (Exception e){
            Utility.showError(getSupportFragmentManager(),"Error OvertimeRequestsActivity onCreate: \n"+e.toString());
        }
    }

    private void initializeViews() throws Exception {
        try{
            setContentView(R.layout.overtime_requests_activity);
            initializeRecyclerViews();
            pbDownloadOvertimes=findViewById(R.id.pbDownloadOvertimes);
            pbDownloadOvertimes.setVisibility(View.VISIBLE);

            ActionBar actionBar=getSupportActionBar();
            if(actionBar==null){
                throw new Exception("ActionBar is null");
            }
            actionBar.setTitle("Overtime Requests");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }catch (Exception e){
            throw new Exception("Error initializing views: \n"+e.toString());
        }
    }

    private void initializeRecyclerViews() throws Exception {
        try{
            rvOvertimeRequests=findViewById(R.id.rvOvertimeRequests);
            // Hidden until a download succeeds. Until then the progress bar set visible in
            // initializeViews takes its place.
            rvOvertimeRequests.setVisibility(View.GONE);
            RecyclerView.LayoutManager layoutManager=new LinearLayoutManager(this);
            rvOvertimeRequests.setLayoutManager(layoutManager);
            overtimeRequestsAdapter=new OvertimeRequestsAdapter(this,overtimeArrayList);
            rvOvertimeRequests.setAdapter(overtimeRequestsAdapter);
        }catch (Exception e){
            throw new Exception("Error initializing views: \n"+e.toString());
        }
    }

    private void initializeData(JSONObject jsonObject) throws Exception {
        try {
            AsyncResponseListener asyncResponseListener= new AsyncResponseListener() {
                @Override
                public void onSuccess(Object object) {
                    overtimeArrayList.clear();
                    // The callback's Object is cast to ArrayList<Overtime>. Clearing first means
                    // results of an earlier search or filter never mix with the new ones.
                    overtimeArrayList.addAll((ArrayList<Overtime>) object);
                    // The adapter must be told after the shared list changes, or the RecyclerView
                    // keeps showing stale rows.
                    overtimeRequestsAdapter.notifyDataSetChanged();
                    pbDownloadOvertimes.setVisibility(View.GONE);
                    rvOvertimeRequests.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFailure(int status_code, String errorMessage) {
                    // 2: no network, 3: server unreachable, 4: server error
                    switch (status_code) {
                        case 2:
                            Utility.showNoNetworkConnectionDialog(OvertimeRequestsActivity.this);
                            break;
                        case 3:
                            Utility.showFailedToConnectToServerDialog(OvertimeRequestsActivity.this);
                            break;
                        case 4:
                            Utility.showServerErrorDialog(OvertimeRequestsActivity.this, errorMessage);
                            break;
                        default:
                            Utility.showError(getSupportFragmentManager(),"Error DownloadOvertimeRequestsAsyncTask: \n"+errorMessage);
                            break;
                    }
                    pbDownloadOvertimes.setVisibility(View.GONE);

                }
            };

            // Only a null argument gets {"status":"Pending"}. A non-null filter, such as the
            // dialog's, is sent exactly as given with no status added.
            if(jsonObject==null){
                jsonObject=new JSONObject();
                jsonObject.put("status","Pending");
            }
           // Each call starts a fresh download; the listener above applies its result to the
           // shared list whenever it completes.
           new DownloadOvertimeRequestsAsyncTask(this,asyncResponseListener,jsonObject).execute();
        }catch (Exception e){
            throw new Exception("Error initializing data: \n"+e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try{
            getMenuInflater().inflate(R.menu.request_filter_menu,menu);
            initializeSearchView(menu);
        }catch (Exception e){
            Utility.showError(getSupportFragmentManager(),"Error OvertimeRequestsActivity onCreateOptionsMenu: "+e.toString());
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void initializeSearchView(Menu menu) throws Exception {
        try{
            MenuItem searchMenuItem = menu.findItem(R.id.action_search);
            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    // Returning true lets the search field open normally.
                    return true;  // Return true to expand action view
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    try{
                        rvOvertimeRequests.setVisibility(View.GONE);
                        pbDownloadOvertimes.setVisibility(View.VISIBLE);
                        // Collapsing the search view drops the search text and reloads the default
                        // pending list, so the screen returns to its unsearched state.
                        initializeData(null);

                    }catch (Exception e){
                        Utility.showError(getSupportFragmentManager(),"Error onMenuItemActionCollapse: "+e.toString());
                    }
                    // Returning true lets the search field close normally.
                    return true;  // Return true to collapse action view
                }
            });
            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {

                    try{
                        rvOvertimeRequests.setVisibility(View.GONE);
                        pbDownloadOvertimes.setVisibility(View.VISIBLE);
                        JSONObject jsonObject=new JSONObject();
                        jsonObject.put("search_text",query);
                        // The search text is sent together with the "Pending" status, so a search
                        // asks only for pending requests.
                        jsonObject.put("status","Pending");
                       initializeData(jsonObject);
                    }catch (Exception e){
                        Utility.showError(getSupportFragmentManager(),"Error onQueryTextSubmit: "+e.toString());
                    }
                    // false lets SearchView also carry out its default submit handling after this
                    // request is started.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Typing alone triggers no request; only submitting a query does.
                    return false;
                }
            });
        }catch (Exception e){
            throw new Exception("Error initializing searchView: "+e.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try{
            switch(item.getItemId()){
                case android.R.id.home:
                    // The up arrow simply closes the list screen.
                    finish();
                    return true;
                case R.id.action_filter:
                    showFilterDialog();
                    // break falls through to the super call below instead of returning true here.
                    break;
            }
        }catch (Exception e){
            Utility.showError(getSupportFragmentManager(),"Error OvertimeRequestsActivity onOptionsItemSelected: "+e.toString());
        }
        return super.onOptionsItemSelected(item);
    }

    private void showFilterDialog() {
        try{
            RequestsFilterDialogFragment requestsFilterDialogFragment=new RequestsFilterDialogFragment();

            requestsFilterDialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {

                }
            });

            requestsFilterDialogFragment.setOnCompleteListener(new CompleteListener() {
                @Override
                public void onComplete(Object object) {
                    try {
                        rvOvertimeRequests.setVisibility(View.GONE);
                        pbDownloadOvertimes.setVisibility(View.VISIBLE);
                        // The dialog's result is cast to JSONObject and used as the whole filter,
                        // replacing the default pending status.
                        initializeData((JSONObject) object);

                    }catch (Exception e){
                        Utility.showError(getSupportFragmentManager(),"Error onComplete: "+e.toString());
                    }
                }
            });

            // The list reloads only when the dialog reports completion through the listener above.
            requestsFilterDialogFragment.show(getSupportFragmentManager(),"REQUEST_FILTER_DIALOG");

        }catch (Exception e){
            Utility.showError(getSupportFragmentManager(),"Error showing filters dialog: "+e.toString());
        }
    }
}
