/*
 * Supplies the overtime-specific pieces that the generic HoursApplicationsActivity base asks for
 * through overridden hooks: display and audit names, the form screen, the intent extra key, model
 * loading, persistence, JSON mapping and the TransactionSyncer calls. The list adapter is created
 * in bindRecords and then read by itemAt, so records must be bound before any position is looked
 * up. Each downloaded record is built by fromServer, which sets only its compensation flag.
 */
package com.drarovik.timekeeperusls.Activities;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.timekeeperusls.Adapters.OvertimeAdapter;
import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.Models.Overtime;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lists one employee's overtime applications for the current company and syncs them with the
 * server, like UndertimeApplicationsActivity.
 */
public class OvertimeApplicationsActivity extends HoursApplicationsActivity<Overtime>
        implements OvertimeAdapter.ItemClickListener {

    /**
     * Set by bindRecords and read by itemAt; it stays null until bindRecords runs, and itemAt has
     * no null check.
     */
    private OvertimeAdapter adapter;

    @Override
    protected String typeName() {
        return "Overtime";
    }

    @Override
    protected String auditModule() {
        return "OVERTIME";
    }

    @Override
    protected int noneToSyncMessage() {
        return R.string.no_overtime_to_sync;
    }

    @Override
    protected Class<? extends Activity> formActivity() {
        return CreateOvertimeActivity.class;
    }

    @Override
    protected String selectedExtra() {
        return "SELECTED_OVERTIME";
    }

    @Override
    protected Overtime newApplication() {
        return new Overtime();
    }

    @Override
    protected ArrayList<Overtime> load(String condition) {
        return Overtime.load(context, condition);
    }

    @Override
    protected void bindRecords(RecyclerView recyclerView, ArrayList<Overtime> records) {
        // A fresh adapter replaces any earlier one each time records are bound, so positions given
        // to itemAt refer to the latest list.
        adapter = new OvertimeAdapter(context, records);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected Overtime itemAt(int position) {
        return adapter.getItem(position);
    }

    @Override
    protected void delete(Overtime application) {
        application.delete(context);
    }

    @Override
    protected void deleteSynced(DbAdapter dbAdapter) {
        // Works through the DbAdapter passed in rather than opening its own, so the delete uses
        // the caller's open connection and is limited to the current employee's id.
        Overtime.deleteSelected(context, employee.getId(), dbAdapter);
    }

    @Override
    protected void save(Overtime application, DbAdapter dbAdapter) {
        application.save(context, dbAdapter);
    }

    @Override
    protected Overtime fromServer(JSONObject child) throws JSONException {
        Overtime overtime = new Overtime();
        // Only "apply_overtime_compensation" is read, through the inherited flag helper; every
        // other field of the returned Overtime stays at its default.
        overtime.setIsOTCompensation(flag(child, "apply_overtime_compensation"));
        return overtime;
    }

    @Override
    protected void upload(TransactionSyncer syncer, int employeeId) throws Exception {
        syncer.uploadOvertimeRequests(employeeId);
    }

    @Override
    protected void download(TransactionSyncer syncer, int employeeId) throws Exception {
        syncer.downloadOvertimeList(employeeId);
    }
}
