/*
 * Shows a list of undertime requests fetched from a server, starting with the requests whose
 * status is Pending. onCreate builds the views and then calls initializeData. initializeData sends
 * a JSON filter to DownloadUnderTimeRequestsAsyncTask, and that task's listener refills the shared
 * list, refreshes the adapter and swaps the progress bar for the list. Submitting a search,
 * collapsing the search item and completing the filter dialog each hide the list, show the
 * progress bar and call initializeData with a new filter. Setup helpers wrap and rethrow their
 * errors, and the callers show them through Utility.showError.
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

import com.drarovik.timekeeperusls.Adapters.UnderTimeRequestsAdapter;
import com.drarovik.timekeeperusls.DialogFragments.RequestsFilterDialogFragment;
import com.drarovik.timekeeperusls.Interfaces.AsyncResponseListener;
import com.drarovik.timekeeperusls.Interfaces.CompleteListener;
import com.drarovik.timekeeperusls.Models.Undertime;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Utility;
import com.drarovik.timekeeperusls.httpRequests.DownloadUnderTimeRequestsAsyncTask;

import java.util.ArrayList;

import org.json.JSONObject;

public class UnderTimeRequestsActivity extends BaseActivity {
    private ProgressBar pbDownloadUnderTimes;
    private RecyclerView rvUnderTimeRequests;
    /**
     * Handed to the adapter at construction and afterwards only changed in place through clear and
     * addAll, never reassigned.
     */
    private ArrayList<Undertime> underTimeArrayList = new ArrayList<>();
    private UnderTimeRequestsAdapter underTimeRequestsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            initializeViews();
            // Passing null makes initializeData use its default filter of status Pending.
            initializeData(null);
        } catch (Exception e) {
            Utility.showError(getSupportFragmentManager(), "Error UnderTimeRequestsActivity onCreate: \n" + e.toString());
        }
    }

    private void initializeViews() throws Exception {
        try {
            setContentView(R.layout.under_time_requests_activity);
            initializeRecyclerViews();

            pbDownloadUnderTimes = (ProgressBar) findViewById(R.id.pbDownloadUnderTimes);
            // The progress bar starts visible while initializeRecyclerViews leaves the list
            // hidden, so only the spinner shows until the first download succeeds.
            pbDownloadUnderTimes.setVisibility(View.VISIBLE);

            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar returns null when the theme has no action bar, and throwing here
            // reports that as a setup error instead of a NullPointerException on the next line.
            if (actionBar == null) throw new Exception("ActionBar is null");
            actionBar.setTitle("Undertime Requests");
            actionBar.setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            throw new Exception("Error initializing views: \n" + e.toString());
        }
    }

    private void initializeRecyclerViews() throws Exception {
        try {
            rvUnderTimeRequests = findViewById(R.id.rvUnderTimeRequests);
            rvUnderTimeRequests.setVisibility(View.GONE);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            rvUnderTimeRequests.setLayoutManager(layoutManager);
            underTimeRequestsAdapter = new UnderTimeRequestsAdapter(this.underTimeArrayList, this);
            rvUnderTimeRequests.setAdapter(underTimeRequestsAdapter);
        } catch (Exception e) {
            throw new Exception("Error initializing views: \n" + e.toString());
        }
    }

    /**
     * Starts one asynchronous download using postData as the filter, and a null filter becomes
     * {"status":"Pending"}. Callers hide the list and show the progress bar before calling, and
     * onSuccess reverses that.
     */
    private void initializeData(JSONObject postData) throws Exception {
        try {

            //If no filter parameters then filter by status
            if(postData == null){
                postData = new JSONObject();
                postData.put("status", "Pending");
            }

            AsyncResponseListener asyncResponseListener = new AsyncResponseListener() {
                @Override
                public void onSuccess(Object t) {
                    // Clearing first makes each download replace the earlier results instead of
                    // appending to them. The unchecked cast expects the task to deliver an
                    // ArrayList of Undertime.
                    underTimeArrayList.clear();
                    underTimeArrayList.addAll((ArrayList<Undertime>) t);
                    underTimeRequestsAdapter.notifyDataSetChanged();
                    pbDownloadUnderTimes.setVisibility(View.GONE);
                    rvUnderTimeRequests.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFailure(int error_code, String error) {
                    // Code 2 shows the no-network dialog, code 3 the failed-to-connect dialog and
                    // code 4 the server-error dialog with the server's message. Any other code
                    // gets the generic error dialog.
                    switch (error_code) {
                        case 2:
                            Utility.showNoNetworkConnectionDialog(UnderTimeRequestsActivity.this);
                            break;
                        case 3:
                            Utility.showFailedToConnectToServerDialog(UnderTimeRequestsActivity.this);
                            break;
                        case 4:
                            Utility.showServerErrorDialog(UnderTimeRequestsActivity.this, error);
                            break;
                        default:
                            Utility.showError(getSupportFragmentManager(), "Error DownloadUnderTimeRequestsAsyncTask: \n" + error);
                    }

                    // Only the progress bar is hidden here and the list stays GONE, so after a
                    // failed download the screen shows neither until a later request succeeds.
                    pbDownloadUnderTimes.setVisibility(View.GONE);
                }
            };

            DownloadUnderTimeRequestsAsyncTask downloadUnderTimeRequestsAsyncTask = new DownloadUnderTimeRequestsAsyncTask(this, asyncResponseListener, postData);
            // execute returns at once and results come back through the listener, so onCreate ends
            // before any data is shown.
            downloadUnderTimeRequestsAsyncTask.execute();
        } catch (Exception e) {
            throw new Exception("Error initializing data: \n" + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.request_filter_menu, menu);
            initializeSearchView(menu);
        } catch (Exception e) {
            Utility.showError(getSupportFragmentManager(), "Error UnderTimeRequestsActivity onCreateOptionsMenu: " + e.toString());
        }

        return super.onCreateOptionsMenu(menu);
    }

    private void initializeSearchView(Menu menu) throws Exception {
        try {
            MenuItem searchItem = menu.findItem(R.id.action_search);
            // Expanding is always allowed. Collapsing the search item reloads the default Pending
            // list, which drops any search results on screen.
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    try {
                        rvUnderTimeRequests.setVisibility(View.GONE);
                        pbDownloadUnderTimes.setVisibility(View.VISIBLE);
                        initializeData(null);
                    } catch (Exception e) {
                        Utility.showError(getSupportFragmentManager(), "Error onMenuItemActionCollapse: " + e.toString());
                    }

                    return true;
                }
            });
            SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    try {
                        rvUnderTimeRequests.setVisibility(View.GONE);
                        pbDownloadUnderTimes.setVisibility(View.VISIBLE);
                        JSONObject postData = new JSONObject();
                        postData.put("search_text", query);
                        // Searches keep the Pending status, so submitting "sick" sends
                        // {"search_text":"sick","status":"Pending"}.
                        postData.put("status", "Pending");
                        initializeData(postData);
                    } catch (Exception e) {
                        Utility.showError(getSupportFragmentManager(), "Error onQueryTextSubmit: " + e.toString());
                    }
                    // Returning false tells SearchView the listener did not fully handle the
                    // submit, so the view still runs its default action.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing never starts a download, because only a submitted query reloads the
                    // list.
                    return false;
                }
            });
        } catch (Exception e) {
            throw new Exception("Error initializing searchView: " + e.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            // The Up button closes the screen. The filter item opens the dialog and then falls
            // through to the superclass call.
            if (id == android.R.id.home) {
                finish();
                return true;
            } else if (id == R.id.action_filter) {
                showFilterDialog();
            }
        } catch (Exception e) {
            Utility.showError(getSupportFragmentManager(), "Error OvertimeRequestsActivity onOptionsItemSelected: " + e.toString());
        }

        return super.onOptionsItemSelected(item);
    }

    private void showFilterDialog() {
        try {
            RequestsFilterDialogFragment filterDialogFragment = new RequestsFilterDialogFragment();
            filterDialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
            filterDialogFragment.setOnCompleteListener(new CompleteListener() {
                @Override
                public void onComplete(Object results) {
                    try {
                        rvUnderTimeRequests.setVisibility(View.GONE);
                        pbDownloadUnderTimes.setVisibility(View.VISIBLE);
                        // The dialog's result is used as the whole filter in place of the default.
                        // A null result falls back to the Pending filter, and a result that is not
                        // a JSONObject throws a ClassCastException, which the catch below reports.
                        initializeData((JSONObject) results);
                    } catch (Exception e) {
                        Utility.showError(getSupportFragmentManager(), "Error onComplete: " + e.toString());
                    }
                }
            });
            // The tag names this fragment in the fragment manager.
            filterDialogFragment.show(getSupportFragmentManager(), "REQUEST_FILTER_DIALOG");
        } catch (Exception e) {
            Utility.showError(getSupportFragmentManager(), "Error showing filters dialog: " + e.toString());
        }
    }
}
