package com.drarovik.timekeeperusls.Activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.timekeeperusls.Adapters.AuditLogsAdapter;
import com.drarovik.timekeeperusls.DialogFragments.AuditLogFilterDialogFragment;
import com.drarovik.timekeeperusls.Interfaces.StringCompleteListener;
import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.R;

import java.util.ArrayList;

/**
 * Audit entries, newest first, optionally narrowed to one module through the filter dialog.
 */
public class AuditLogsActivity extends BaseActivity implements StringCompleteListener {
    private ArrayList<AuditLog> auditLogArrayList = new ArrayList<>();
    private AuditLogsAdapter auditLogsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audit_logs);
        setTitle("Audit Logs");

        RecyclerView rvAuditLogs = findViewById(R.id.rvAuditLogs);
        rvAuditLogs.setLayoutManager(new LinearLayoutManager(this));
        auditLogsAdapter = new AuditLogsAdapter(auditLogArrayList, this);
        rvAuditLogs.setAdapter(auditLogsAdapter);

        readRecords("ALL");
    }

    private void readRecords(String module) {
        auditLogArrayList.clear();
        auditLogArrayList.addAll(AuditLog.read(this, module));
        auditLogsAdapter.notifyDataSetChanged();
    }

    /**
     * Called by AuditLogFilterDialogFragment when it closes; "ALL" or null shows every entry.
     */
    @Override
    public void onComplete(String module) {
        readRecords(module);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.request_filter_menu, menu);
        menu.findItem(R.id.action_search).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {
            new AuditLogFilterDialogFragment().show(getSupportFragmentManager(), "AUDIT_LOG_FILTER");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
