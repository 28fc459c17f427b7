/*
 * Downloads work-on-rest-day requests from the server and lists them, showing only Pending
 * requests by default. Every reload goes through initializeData, which is called on launch, when a
 * search is submitted, when the search view collapses, and when the filter dialog completes. The
 * list field is the same instance the adapter holds, so a successful download clears and refills
 * it in place and then notifies the adapter. Each trigger hides the list and shows the progress
 * bar before starting the download, and a successful download does the reverse. Views and the
 * adapter must exist before the first download, because the callbacks use them.
 */
package com.drarovik.timekeeperusls.Activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.timekeeperusls.Adapters.WorkOnRestDaysRequestsAdapter;
import com.drarovik.timekeeperusls.DialogFragments.RequestsFilterDialogFragment;
import com.drarovik.timekeeperusls.Interfaces.AsyncResponseListener;
import com.drarovik.timekeeperusls.Interfaces.CompleteListener;
import com.drarovik.timekeeperusls.Models.WorkOnRestday;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Utility;
import com.drarovik.timekeeperusls.httpRequests.DownloadWorkOnRestDayRequestsAsyncTask;

import java.util.ArrayList;

import org.json.JSONObject;

public class WorkOnRestDayRequestsActivity extends BaseActivity {
  /**
   * Shared by reference with the adapter, so it must only be cleared and refilled, never
   * reassigned.
   */
  private ArrayList<WorkOnRestday> workOnRestDayArrayList = new ArrayList<>();
  private WorkOnRestDaysRequestsAdapter workOnRestDaysRequestsAdapter;
  private RecyclerView rvWorkOnRestDayRequests;
  private ProgressBar pbDownloadWorkOnRestDays;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    try {
      super.onCreate(savedInstanceState);
      initializeViews();
      initializeData(null);
    } catch (Exception e) {
      Utility.showError(
          getSupportFragmentManager(),
          "Error WorkOnRestDayRequestsActivity onCreate: \n" + e.toString());
    }
  }

  private void initializeViews() throws Exception {
    try {
      setContentView(R.layout.work_on_rest_day_requests_activity);

      initializeRecyclerViews();

      pbDownloadWorkOnRestDays = findViewById(R.id.pbDownloadWorkOnRestDays);
      // Visible from the start, because onCreate begins a download right after the views are
      // built.
      pbDownloadWorkOnRestDays.setVisibility(View.VISIBLE);

      ActionBar actionBar = getSupportActionBar();
      if (actionBar == null) throw new Exception("ActionBar is null");
      actionBar.setTitle("Work on Rest Day Requests");
      actionBar.setDisplayHomeAsUpEnabled(true);
    } catch (Exception e) {
      throw new Exception("Error initializing views: \n" + e.toString());
    }
  }

  private void initializeRecyclerViews() throws Exception {
    try {
      rvWorkOnRestDayRequests = findViewById(R.id.rvWorkOnRestDayRequests);
      // Kept hidden until the first successful download fills it.
      rvWorkOnRestDayRequests.setVisibility(View.GONE);

      RecyclerView.LayoutManager lm = new LinearLayoutManager(this);
      rvWorkOnRestDayRequests.setLayoutManager(lm);
      workOnRestDaysRequestsAdapter = new WorkOnRestDaysRequestsAdapter(this, workOnRestDayArrayList);
      rvWorkOnRestDayRequests.setAdapter(workOnRestDaysRequestsAdapter);
    } catch (Exception e) {
      throw new Exception("Error initializing views: \n" + e.toString());
    }
  }

  private void initializeData(JSONObject data) throws Exception {
    try {
      final AsyncResponseListener responseListener =
          new AsyncResponseListener() {
            @Override
            public void onSuccess(Object object) {
              workOnRestDayArrayList.clear();
              // The cast is unchecked because of erasure, so the code assumes the download task
              // delivers an ArrayList of WorkOnRestday.
              workOnRestDayArrayList.addAll((ArrayList<WorkOnRestday>) object);
              workOnRestDaysRequestsAdapter.notifyDataSetChanged();
              pbDownloadWorkOnRestDays.setVisibility(View.GONE);
              rvWorkOnRestDayRequests.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int errorActionCode, String response) {
              switch (errorActionCode) {
                case 2:
                  Utility.showNoNetworkConnectionDialog(WorkOnRestDayRequestsActivity.this);
                  break;
                case 3:
                  Utility.showFailedToConnectToServerDialog(WorkOnRestDayRequestsActivity.this);
                  break;
                case 4:
                  Utility.showServerErrorDialog(WorkOnRestDayRequestsActivity.this, response);
                  break;
                default:
                  Utility.showError(
                      getSupportFragmentManager(),
                      "Error DownloadWorkOnRestDayRequestsAsyncTask: \n" + response);
                  break;
              }
              // After a failure, only the progress bar is hidden; the list stays hidden until a
              // later successful download.
              pbDownloadWorkOnRestDays.setVisibility(View.GONE);
            }
          };

      // A null argument means the default query: launch and search collapse both send
      // {"status":"Pending"}.
      if (data == null) {
        data = new JSONObject();
        data.put("status", "Pending");
      }

      new DownloadWorkOnRestDayRequestsAsyncTask(this, responseListener, data).execute();
    } catch (Exception e) {
      // Rewraps the failure so each caller's error dialog names this step.
      throw new Exception("Error initializing data: \n" + e.toString());
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    try {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.request_filter_menu, menu);

      // Failures in the search setup are caught here, so the inflated menu is still returned.
      initializeSearchView(menu);
    } catch (Exception e) {
      Utility.showError(
          getSupportFragmentManager(),
          "Error WorkOnRestDayRequestsActivity onCreateOptionsMenu: " + e.toString());
    }
    return super.onCreateOptionsMenu(menu);
  }

  private void initializeSearchView(Menu menu) throws Exception {
    try {
      MenuItem menuItem = menu.findItem(R.id.action_search);
      menuItem.setOnActionExpandListener(
          new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
              // Returning true lets the search view expand.
              return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
              try {
                // Collapsing the search drops the search results and reloads the default Pending
                // list.
                rvWorkOnRestDayRequests.setVisibility(View.GONE);
                pbDownloadWorkOnRestDays.setVisibility(View.VISIBLE);
                initializeData(null);
              } catch (Exception e) {
                Utility.showError(
                    getSupportFragmentManager(),
                    "Error onMenuItemActionCollapse: " + e.toString());
              }
              return true;
            }
          });

      SearchView searchView = (SearchView) menuItem.getActionView();
      searchView.setOnQueryTextListener(
          new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

              try {
                rvWorkOnRestDayRequests.setVisibility(View.GONE);
                pbDownloadWorkOnRestDays.setVisibility(View.VISIBLE);
                JSONObject data = new JSONObject();
                data.put("search_text", query);
                // Searches stay limited to Pending requests; submitting "night" sends
                // {"search_text":"night","status":"Pending"}.
                data.put("status", "Pending");

                initializeData(data);
              } catch (Exception e) {
                Utility.showError(
                    getSupportFragmentManager(), "Error onQueryTextSubmit: " + e.toString());
              }
              // Returning false lets the SearchView also run its default submit handling.
              return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
              // Typing does not trigger anything; only a submitted query starts a download.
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
      int itemId = item.getItemId();
      if (itemId == android.R.id.home) {
        finish();
        return true;
      } else if (itemId == R.id.action_filter) {
        // This branch does not return true, so the filter item still falls through to
        // super.onOptionsItemSelected below.
        showFilterDialog();
      }
    } catch (Exception e) {
      Utility.showError(
          getSupportFragmentManager(),
          "Error WorkOnRestDayRequestsActivity onOptionsItemSelected: " + e.toString());
    }
    return super.onOptionsItemSelected(item);
  }

  private void showFilterDialog() {
    try {
      RequestsFilterDialogFragment requestsFilterDialogFragment = new RequestsFilterDialogFragment();
      requestsFilterDialogFragment.setOnDismissListener(
          new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {}
          });

      requestsFilterDialogFragment.setOnCompleteListener(
          new CompleteListener() {
            @Override
            public void onComplete(Object jsonObject) {
              try {
                rvWorkOnRestDayRequests.setVisibility(View.GONE);
                pbDownloadWorkOnRestDays.setVisibility(View.VISIBLE);
                // The dialog's result becomes the whole request body, so no Pending default is
                // added unless the result is null.
                initializeData((JSONObject) jsonObject);
              } catch (Exception e) {
                Utility.showError(
                    getSupportFragmentManager(), "Error onComplete: " + e.toString());
              }
            }
          });
      // The "REQUEST_FILTER_DIALOG" tag identifies this fragment in the fragment manager.
      requestsFilterDialogFragment.show(
          getSupportFragmentManager(), "REQUEST_FILTER_DIALOG");
    } catch (Exception e) {
      Utility.showError(getSupportFragmentManager(), "Error showing filters dialog: " + e.toString());
    }
  }
}
