/*
 * Lists work-on-holiday requests fetched by DownloadWorkOnHolidayRequestsAsyncTask, starting with
 * the pending ones. Every load goes through initializeData, which takes a JSON filter (null means
 * status "Pending" only); its success callback refills the single list the adapter was built on
 * and swaps the progress bar for the list. Submitting a search, collapsing the search view and
 * completing the filter dialog each hide the list, show the progress bar and call initializeData
 * with their own filter. onCreate builds the views before the first load because the callbacks
 * touch the adapter, list and progress bar.
 */
package com.drarovik.timekeeperusls.Activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.timekeeperusls.Adapters.WorkOnHolidayRequestsAdapter;
import com.drarovik.timekeeperusls.DialogFragments.RequestsFilterDialogFragment;
import com.drarovik.timekeeperusls.Interfaces.AsyncResponseListener;
import com.drarovik.timekeeperusls.Interfaces.CompleteListener;
import com.drarovik.timekeeperusls.Models.WorkOnHoliday;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Utility;
import com.drarovik.timekeeperusls.httpRequests.DownloadWorkOnHolidayRequestsAsyncTask;

import java.util.ArrayList;

import org.json.JSONObject;

public class WorkOnHolidayRequestsActivity extends BaseActivity {

    /**
     * The adapter holds this same instance; it is cleared and refilled in place and never
     * reassigned, so the adapter keeps seeing new results.
     */
    private ArrayList<WorkOnHoliday> workOnHolidayArrayList;
    private WorkOnHolidayRequestsAdapter workOnHolidayRequestsAdapter;
    private RecyclerView rvWorkOnHolidayRequests;
    private ProgressBar pbDownloadWorkOnHolidays;

    public WorkOnHolidayRequestsActivity() {
        // Allocated before onCreate so initializeRecyclerViews can hand it to the adapter.
        workOnHolidayArrayList = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            initializeViews();
            initializeData(null);
        } catch (Exception e) {
            Utility.showError(getSupportFragmentManager(), "Error WorkOnHolidayRequestsActivity onCreate: \n" + e.toString());
        }
    }

    private void initializeViews() throws Exception {
        try {
            setContentView(R.layout.work_on_holiday_requests_activity);

            initializeRecyclerViews();
            pbDownloadWorkOnHolidays = findViewById(R.id.pbDownloadWorkOnHolidays);
            // The progress bar shows and the list stays hidden until the first load returns.
            pbDownloadWorkOnHolidays.setVisibility(View.VISIBLE);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar == null) throw new Exception("ActionBar is null");
            actionBar.setTitle("Work on Holiday Requests");
            actionBar.setDisplayHomeAsUpEnabled(true);

        } catch (Exception e) {
            throw new Exception("Error initializing views: \n" + e.toString());
        }
    }

    private void initializeRecyclerViews() throws Exception {
        try {
            rvWorkOnHolidayRequests = findViewById(R.id.rvWorkOnHolidayRequests);
            rvWorkOnHolidayRequests.setVisibility(View.GONE);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
            rvWorkOnHolidayRequests.setLayoutManager(layoutManager);
            workOnHolidayRequestsAdapter = new WorkOnHolidayRequestsAdapter(this, workOnHolidayArrayList);
            rvWorkOnHolidayRequests.setAdapter(workOnHolidayRequestsAdapter);
        } catch (Exception e) {
            throw new Exception("Error initializing views: \n" + e.toString());
        }

    }

    /**
     * A null filter is replaced by status "Pending"; a non-null one is sent unchanged, so the
     * filter dialog's object alone decides which status is fetched.
     */
    private void initializeData(JSONObject inputObject) throws Exception {
        try {
            AsyncResponseListener listener = new AsyncResponseListener() {
                @Override
                public void onSuccess(Object result) {
                    workOnHolidayArrayList.clear();
                    // The cast relies on the task delivering an ArrayList of WorkOnHoliday as its
                    // result.
                    workOnHolidayArrayList.addAll((ArrayList<WorkOnHoliday>) result);
                    workOnHolidayRequestsAdapter.notifyDataSetChanged();

                    pbDownloadWorkOnHolidays.setVisibility(View.GONE);
                    rvWorkOnHolidayRequests.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFailure(int statusCode, String message) {
                    switch (statusCode) {
                        case 2:
                            Utility.showNoNetworkConnectionDialog(WorkOnHolidayRequestsActivity.this);
                            break;
                        case 3:
                            Utility.showFailedToConnectToServerDialog(WorkOnHolidayRequestsActivity.this);
                            break;
                        case 4:
                            Utility.showServerErrorDialog(WorkOnHolidayRequestsActivity.this, message);
                            break;
                        default:
                            Utility.showError(getSupportFragmentManager(), "Error DownloadWorkOnHolidayRequestsAsyncTask: \n" + message);

                    }

                    // Only the progress bar is hidden here; the list stays hidden until a later
                    // load succeeds.
                    pbDownloadWorkOnHolidays.setVisibility(View.GONE);


                }
            };

            // With no filter, the request body is {"status":"Pending"}.
            if (inputObject == null){
                inputObject = new JSONObject();
                inputObject.put("status", "Pending");
            }

            DownloadWorkOnHolidayRequestsAsyncTask task = new DownloadWorkOnHolidayRequestsAsyncTask(this, listener, inputObject);
            task.execute();


        } catch (Exception e) {
            throw new Exception("Error initializing data: \n" + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // The inflated menu supplies the action_search and action_filter items used below and
            // in onOptionsItemSelected.
            getMenuInflater().inflate(R.menu.request_filter_menu, menu);
            initializeSearchView(menu);
        } catch (Exception e) {
            Utility.showError(getSupportFragmentManager(), "Error WorkOnHolidayRequestsActivity onCreateOptionsMenu: " + e.toString());
        }

        return super.onCreateOptionsMenu(menu);
    }

    private void initializeSearchView(Menu menu) throws Exception {
        try {
            final MenuItem item = menu.findItem(R.id.action_search);
            item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    // Returning true lets the search view expand.
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    try {
                        rvWorkOnHolidayRequests.setVisibility(View.GONE);
                        pbDownloadWorkOnHolidays.setVisibility(View.VISIBLE);
                        initializeData(null);
                    } catch (Exception e) {
                        Utility.showError(getSupportFragmentManager(), "Error onMenuItemActionCollapse: " + e.toString());
                    }
                    return true;
                }
            });

            SearchView searchView = (SearchView) item.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    try {
                        rvWorkOnHolidayRequests.setVisibility(View.GONE);
                        pbDownloadWorkOnHolidays.setVisibility(View.VISIBLE);
                        JSONObject inputObject = new JSONObject();
                        inputObject.put("search_text", s);
                        // Searches stay within pending requests: submitting "jo" sends search_text
                        // "jo" with status "Pending".
                        inputObject.put("status", "Pending");
                        initializeData(inputObject);
                    } catch (Exception e) {
                        Utility.showError(getSupportFragmentManager(), "Error onQueryTextSubmit: " + e.toString());
                    }
                    // Returning false tells the SearchView the query was not fully handled, so its
                    // default submit action also runs.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Typing alone triggers no load; only submitting does.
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
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    return true;
                case R.id.action_filter:
                    showFilterDialog();
                    // Breaks instead of returning, so after opening the dialog control still
                    // reaches super.onOptionsItemSelected.
                    break;
            }

        } catch (Exception e) {
            Utility.showError(getSupportFragmentManager(), "Error WorkOnHolidayRequestsActivity onOptionsItemSelected: " + e.toString());
        }

        return super.onOptionsItemSelected(item);
    }

    private void showFilterDialog() {
        try {
            RequestsFilterDialogFragment filterDialogFragment = new RequestsFilterDialogFragment();
            // Dismissing does nothing here; only completing the dialog reloads the list.
            filterDialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {

                }
            });

            filterDialogFragment.setOnCompleteListener(new CompleteListener() {
                @Override
                public void onComplete(Object result) {
                    try {
                        rvWorkOnHolidayRequests.setVisibility(View.GONE);
                        pbDownloadWorkOnHolidays.setVisibility(View.VISIBLE);
                        // The dialog's result is used as the filter; a null result makes
                        // initializeData fall back to the pending list.
                        initializeData((JSONObject) result);

                    } catch (Exception e) {
                        Utility.showError(getSupportFragmentManager(), "Error onComplete: " + e.toString());
                    }
                }
            });

            filterDialogFragment.show(getSupportFragmentManager(), "REQUEST_FILTER_DIALOG");


        } catch (Exception e) {
            Utility.showError(getSupportFragmentManager(), "Error showing filters dialog: " + e.toString());
        }
    }
}
