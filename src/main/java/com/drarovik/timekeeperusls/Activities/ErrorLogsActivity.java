/*
 * Shows the stored error logs in a list, read once while the screen is being set up. While the
 * screen is in front it takes NFC tag dispatch through a single-top pending intent, turned on in
 * onResume and off in onPause.
 */
package com.drarovik.timekeeperusls.Activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.widget.ListView;

import com.drarovik.timekeeperusls.Adapters.ErrorLogsAdapter;
import com.drarovik.timekeeperusls.Models.ErrorLogs;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.ArrayList;

public class ErrorLogsActivity extends BaseActivity {
    private Context context;
    private ErrorLogsAdapter errorLogsAdapter;
    private ArrayList<ErrorLogs> errorLogsArrayList= new ArrayList<>();
    private ListView lv_errorLogs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_logs);
        context = this;

        InitializeUI();
        setTitle("Error Logs");
    }

    private void InitializeUI() {
        lv_errorLogs = findViewById(R.id.lv_errorLogs);
        errorLogsAdapter = new ErrorLogsAdapter(this,errorLogsArrayList);
        lv_errorLogs.setAdapter(errorLogsAdapter);

        readRecords();

    }

    /**
     * Replaces the list with a fresh read and refills the adapter from it using clear and addAll.
     */
    private void readRecords() {
        errorLogsArrayList = ErrorLogs.read(context);

        errorLogsAdapter.clear();
        errorLogsAdapter.addAll(errorLogsArrayList);
        errorLogsAdapter.notifyDataSetChanged();

    }

    @Override
    public void onResume(){
        super.onResume();
        if (Utility.isNfcSupported(context)){
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(this, getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),0);
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }
    @Override
    public void onPause(){
        super.onPause();
        if (Utility.isNfcSupported(context)){
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
            nfcAdapter.disableForegroundDispatch(this);
        }
    }
    @Override
    public void onNewIntent(Intent intent){
        if (Utility.isNfcSupported(context)){
            NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction());
        }
    }
}
