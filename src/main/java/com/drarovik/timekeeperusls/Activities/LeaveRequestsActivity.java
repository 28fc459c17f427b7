package com.drarovik.timekeeperusls.Activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;

import com.drarovik.timekeeperusls.Adapters.Leave1Adapter;
import com.drarovik.timekeeperusls.DialogFragments.RequestsFilterDialogFragment;
import com.drarovik.timekeeperusls.Interfaces.AsyncResponseListener;
import com.drarovik.timekeeperusls.Interfaces.CompleteListener;
import com.drarovik.timekeeperusls.Models.Leave;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Utility;
import com.drarovik.timekeeperusls.httpRequests.DownloadLeaveRequestsAsyncTask;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Lists leave requests from the server, by default those with status "Pending". Search, the
 * filter dialog and collapsing the search view reload it. The list is read-only.
 */
public class LeaveRequestsActivity extends BaseActivity {
    private ListView lvLeaveRequests;
    private Leave1Adapter leave1Adapter;
    private ProgressBar pbDownloadLeaves;
    private ArrayList<Leave> leaveArrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            initializeViews();
            initializeData(null);
        } catch (Exception e) {
            Utility.showError(getSupportFragmentManager(), "Error LeaveRequestsActivity onCreate: \n" + e.toString());
        }
    }

    private void initializeViews() throws Exception {
        try {
            setContentView(R.layout.leave_requests_activity);
            lvLeaveRequests = findViewById(R.id.lvLeaveRequests);
            lvLeaveRequests.setVisibility(View.GONE);
            leave1Adapter = new Leave1Adapter(this, leaveArrayList, true);
            lvLeaveRequests.setAdapter(leave1Adapter);
            pbDownloadLeaves = findViewById(R.id.pbDownloadLeaves);
            pbDownloadLeaves.setVisibility(View.VISIBLE);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar == null) throw new Exception("ActionBar is null");
            actionBar.setTitle("Leave Requests");
            actionBar.setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            throw new Exception("Error initializing views: \n" + e.toString());
        }
    }

    /**
     * A null filter loads the pending requests; any other filter is sent as given.
     */
    private void initializeData(JSONObject postData) throws Exception {
        try {
            if (postData == null) {
                postData = new JSONObject();
                postData.put("status", "Pending");
            }

            AsyncResponseListener asyncResponseListener = new AsyncResponseListener() {
                @Override
                public void onSuccess(Object object) {
                    leaveArrayList.clear();
                    leaveArrayList.addAll((ArrayList<Leave>) object);
                    leave1Adapter.notifyDataSetChanged();
                    pbDownloadLeaves.setVisibility(View.GONE);
                    lvLeaveRequests.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFailure(int statusCode, String errorMessage) {
                    switch (statusCode) {
                        case 2:
                            Utility.showNoNetworkConnectionDialog(LeaveRequestsActivity.this);
                            break;
                        case 3:
                            Utility.showFailedToConnectToServerDialog(LeaveRequestsActivity.this);
                            break;
                        case 4:
                            Utility.showServerErrorDialog(LeaveRequestsActivity.this, errorMessage);
                            break;
                        default:
                            Utility.showError(getSupportFragmentManager(), "Error DownloadLeaveRequestsAsyncTask: \n" + errorMessage);
                            break;
                    }
                    pbDownloadLeaves.setVisibility(View.GONE);
                }
            };

            new DownloadLeaveRequestsAsyncTask(this, asyncResponseListener, postData).execute();
        } catch (Exception e) {
            throw new Exception("Error initializing data: \n" + e.toString());
        }
    }

    private void reload(JSONObject postData) {
        try {
            lvLeaveRequests.setVisibility(View.GONE);
            pbDownloadLeaves.setVisibility(View.VISIBLE);
            initializeData(postData);
        } catch (Exception e) {
            Utility.showError(getSupportFragmentManager(), "Error LeaveRequestsActivity reload: " + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.request_filter_menu, menu);
            initializeSearchView(menu);
        } catch (Exception e) {
            Utility.showError(getSupportFragmentManager(), "Error LeaveRequestsActivity onCreateOptionsMenu: " + e.toString());
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void initializeSearchView(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                reload(null);
                return true;
            }
        });
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                try {
                    JSONObject postData = new JSONObject();
                    postData.put("search_text", query);
                    postData.put("status", "Pending");
                    reload(postData);
                } catch (Exception e) {
                    Utility.showError(getSupportFragmentManager(), "Error onQueryTextSubmit: " + e.toString());
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_filter) {
            showFilterDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showFilterDialog() {
        try {
            RequestsFilterDialogFragment filterDialogFragment = new RequestsFilterDialogFragment();
            filterDialogFragment.setOnCompleteListener(new CompleteListener() {
                @Override
                public void onComplete(Object results) {
                    reload((JSONObject) results);
                }
            });
            filterDialogFragment.show(getSupportFragmentManager(), "REQUEST_FILTER_DIALOG");
        } catch (Exception e) {
            Utility.showError(getSupportFragmentManager(), "Error showing filters dialog: " + e.toString());
        }
    }
}
