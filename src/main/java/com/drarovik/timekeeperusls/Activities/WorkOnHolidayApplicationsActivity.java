/*
 * Fills in the work-on-holiday specifics for the shared HoursApplicationsActivity base: display
 * and audit names, the CreateHolidayActivity form, the "SELECTED_WORKONHOLIDAY" extra key, loading
 * and saving WorkOnHoliday rows, and the TransactionSyncer upload and download calls. bindRecords
 * creates the adapter that itemAt later reads, so binding must happen before any position lookup.
 * fromServer builds each downloaded record but sets only its offset-hours flag.
 */
package com.drarovik.timekeeperusls.Activities;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.timekeeperusls.Adapters.WorkOnHolidayAdapter;
import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.Models.WorkOnHoliday;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lists one employee's work-on-holiday applications for the current company and syncs them with the
 * server, like UndertimeApplicationsActivity.
 */
public class WorkOnHolidayApplicationsActivity extends HoursApplicationsActivity<WorkOnHoliday>
        implements WorkOnHolidayAdapter.ItemClickListener {

    /**
     * Null until bindRecords runs; itemAt dereferences it, so it relies on records having been
     * bound first.
     */
    private WorkOnHolidayAdapter adapter;

    @Override
    protected String typeName() {
        return "Work on Holiday";
    }

    @Override
    protected String auditModule() {
        return "WORK ON HOLIDAY";
    }

    @Override
    protected int noneToSyncMessage() {
        return R.string.no_holiday_to_sync;
    }

    @Override
    protected Class<? extends Activity> formActivity() {
        return CreateHolidayActivity.class;
    }

    @Override
    protected String selectedExtra() {
        return "SELECTED_WORKONHOLIDAY";
    }

    @Override
    protected WorkOnHoliday newApplication() {
        return new WorkOnHoliday();
    }

    @Override
    protected ArrayList<WorkOnHoliday> load(String condition) {
        return WorkOnHoliday.load(context, condition);
    }

    @Override
    protected void bindRecords(RecyclerView recyclerView, ArrayList<WorkOnHoliday> records) {
        adapter = new WorkOnHolidayAdapter(context, records);
        // Registers this activity as the row click receiver, which is why the class implements
        // WorkOnHolidayAdapter.ItemClickListener.
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected WorkOnHoliday itemAt(int position) {
        return adapter.getItem(position);
    }

    @Override
    protected void delete(WorkOnHoliday application) {
        application.delete(context);
    }

    @Override
    protected void deleteSynced(DbAdapter dbAdapter) {
        // Deletes the employee's records through the DbAdapter passed in, so the delete runs on
        // the caller's open connection.
        WorkOnHoliday.deleteSelected(context, employee.getId(), dbAdapter);
    }

    @Override
    protected void save(WorkOnHoliday application, DbAdapter dbAdapter) {
        application.save(context, dbAdapter);
    }

    @Override
    protected WorkOnHoliday fromServer(JSONObject child) throws JSONException {
        WorkOnHoliday workOnHoliday = new WorkOnHoliday();
        // Reads "apply_offset_hours" via the inherited flag helper; no other field of the new
        // record is set here.
        workOnHoliday.setIsOffsetHours(flag(child, "apply_offset_hours"));
        return workOnHoliday;
    }

    @Override
    protected void upload(TransactionSyncer syncer, int employeeId) throws Exception {
        syncer.uploadWorkOnHolidayRequests(employeeId);
    }

    @Override
    protected void download(TransactionSyncer syncer, int employeeId) throws Exception {
        // Upload and download are separate hooks that never call each other, so the base class
        // decides their order; both are keyed by the same employee id.
        syncer.downloadWorkHolidayList(employeeId);
    }
}
