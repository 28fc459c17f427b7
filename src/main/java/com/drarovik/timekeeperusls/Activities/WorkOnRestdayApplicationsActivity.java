/*
 * Supplies the work-on-rest-day details to the HoursApplicationsActivity base: names used for
 * display and the audit log, the CreateRestDayActivity form, the "SELECTED_WORKONRESTDAY" extra
 * key, WorkOnRestday loading, saving and deletion, and the TransactionSyncer calls keyed by
 * employee id. The adapter made in bindRecords is the one itemAt reads, so positions always refer
 * to the most recently bound list. fromServer creates a record per JSON child but assigns only its
 * offset-hours flag.
 */
package com.drarovik.timekeeperusls.Activities;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.timekeeperusls.Adapters.WorkOnRestDayAdapter;
import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.Models.WorkOnRestday;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lists one employee's work-on-rest-day applications for the current company and syncs them with the
 * server, like UndertimeApplicationsActivity.
 */
public class WorkOnRestdayApplicationsActivity extends HoursApplicationsActivity<WorkOnRestday>
        implements WorkOnRestDayAdapter.ItemClickListener {

    /**
     * Unset until bindRecords runs, and itemAt reads from it without a null check.
     */
    private WorkOnRestDayAdapter adapter;

    @Override
    protected String typeName() {
        return "Work on Restday";
    }

    @Override
    protected String auditModule() {
        return "WORK ON REST DAY";
    }

    @Override
    protected int noneToSyncMessage() {
        return R.string.no_restday_to_sync;
    }

    @Override
    protected Class<? extends Activity> formActivity() {
        return CreateRestDayActivity.class;
    }

    @Override
    protected String selectedExtra() {
        return "SELECTED_WORKONRESTDAY";
    }

    @Override
    protected WorkOnRestday newApplication() {
        return new WorkOnRestday();
    }

    @Override
    protected ArrayList<WorkOnRestday> load(String condition) {
        return WorkOnRestday.load(context, condition);
    }

    @Override
    protected void bindRecords(RecyclerView recyclerView, ArrayList<WorkOnRestday> records) {
        adapter = new WorkOnRestDayAdapter(context, records);
        adapter.setClickListener(this);
        // Attaching the new adapter replaces any previous one on the RecyclerView, along with its
        // click listener wiring.
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected WorkOnRestday itemAt(int position) {
        return adapter.getItem(position);
    }

    @Override
    protected void delete(WorkOnRestday application) {
        application.delete(context);
    }

    @Override
    protected void deleteSynced(DbAdapter dbAdapter) {
        // Passes the caller's DbAdapter so the delete runs on that connection, scoped to the
        // current employee's id.
        WorkOnRestday.deleteSelected(context, employee.getId(), dbAdapter);
    }

    @Override
    protected void save(WorkOnRestday application, DbAdapter dbAdapter) {
        application.save(context, dbAdapter);
    }

    @Override
    protected WorkOnRestday fromServer(JSONObject child) throws JSONException {
        WorkOnRestday workOnRestday = new WorkOnRestday();
        // Uses the same "apply_offset_hours" key as work on holiday; only this flag is set on the
        // new record.
        workOnRestday.setIsOffsetHours(flag(child, "apply_offset_hours"));
        return workOnRestday;
    }

    @Override
    protected void upload(TransactionSyncer syncer, int employeeId) throws Exception {
        syncer.uploadWorkOnRestDayRequests(employeeId);
    }

    @Override
    protected void download(TransactionSyncer syncer, int employeeId) throws Exception {
        // Pulls the server list for this employee; since upload and download are separate hooks,
        // the base class decides whether local changes go up first.
        syncer.downloadWorkRestDayList(employeeId);
    }
}
