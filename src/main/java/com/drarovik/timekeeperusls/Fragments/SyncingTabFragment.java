/*
 * Shows three switches for sync options. Each switch is loaded from UserPreferences when the view
 * is created and written back through its own setter whenever it is toggled. While the fragment is
 * resumed, NFC foreground dispatch sends tags to the host activity, and it is turned off on pause.
 */
package com.drarovik.timekeeperusls.Fragments;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.UserPreferences;
import com.drarovik.timekeeperusls.Utils.Utility;

public class SyncingTabFragment extends Fragment {
    private View view;
    private Switch swSyncPicture, swDeleteSync, swWarningExisting;
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_syncing_tab, container, false);
        context = getContext();
        // Listeners are attached before readSettings. setChecked calls a listener only when the
        // state changes, so restoring a switch stored as on writes that same value back.
        initializeUI(view);
        readSettings();
        return view;
    }

    /**
     * Finds each switch in the given view and binds it to its own UserPreferences setter.
     */
    private void initializeUI(View View){
        swSyncPicture = View.findViewById(R.id.swSyncPictures);
        swSyncPicture.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UserPreferences.setAutoInstantSyncPreferences(context, swSyncPicture.isChecked());
            }
        });

        swDeleteSync = View.findViewById(R.id.swDeleteSync);
        swDeleteSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UserPreferences.setDeleteAfterSyncingPreferences(context, swDeleteSync.isChecked());
            }
        });

        swWarningExisting = View.findViewById(R.id.swWarningExisting);
        swWarningExisting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UserPreferences.setWarningExisting(context, swWarningExisting.isChecked());
            }
        });
    }

    /**
     * Must run after initializeUI, because the switch fields are null until then.
     */
    private void readSettings() {
        swSyncPicture.setChecked(UserPreferences.getAutoInstantSyncPreferences(context));
        swDeleteSync.setChecked(UserPreferences.getDeleteAfterSyncingPreferences(context));
        swWarningExisting.setChecked(UserPreferences.getWarningExisting(context));
    }
    @Override
    public void onResume() {
        super.onResume();
        // Builds a single-top intent back to the host activity. The null filters mean any tag is
        // dispatched to it while resumed.
        if(Utility.isNfcSupported(context)) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getContext());
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    0, new Intent(getContext(), getActivity().getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    0
            );

            nfcAdapter.enableForegroundDispatch(getActivity(), pendingIntent, null, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Disables the dispatch that onResume enabled, before the activity leaves the foreground.
        if(Utility.isNfcSupported(context)){
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
            nfcAdapter.disableForegroundDispatch(getActivity());
        }
    }
}
