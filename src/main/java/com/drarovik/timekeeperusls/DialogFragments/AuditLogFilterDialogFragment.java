/*
 * Shows a spinner of module names and returns the chosen one to the audit log screen when the
 * dialog closes. Spinner entries come from the list_modules string array. Each selection is stored
 * in selectedModules, and the Filter button only dismisses. onDismiss passes selectedModules to
 * the host's onComplete, so any way of closing the dialog, including back, reports the current
 * selection.
 */
package com.drarovik.timekeeperusls.DialogFragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.drarovik.timekeeperusls.Activities.AuditLogsActivity;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Debugger;

public class AuditLogFilterDialogFragment extends DialogFragment {

    private Context context;
    private View view;
    private Spinner spnModules;
    private Button btnFilter;
    /**
     * Holds the text of the latest spinner selection. It stays null until the spinner first
     * reports one, which Spinner normally does for position 0 after layout.
     */
    private String selectedModules;

    public AuditLogFilterDialogFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_frag_audit_log_filter, container, false);
        context = view.getContext();
        getDialog().requestWindowFeature(STYLE_NO_TITLE);

        initializeUI(view);

        return view;
    }

    private void initializeUI(View view) {
        spnModules = (Spinner)view.findViewById(R.id.spnModules);
        btnFilter = (Button) view.findViewById(R.id.btnFilter);

        //Setup spinner -------------------------------------------------------------------------
        String[] stringsArr = context.getResources().getStringArray(R.array.list_modules);
        // The dropdown item layout is used both for the closed spinner and for its open list.
        ArrayAdapter spnAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, stringsArr);
        spnModules.setAdapter(spnAdapter);
        spnModules.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads the text through getSelectedItem rather than position i. Both give the
                // same entry here.
                selectedModules = spnModules.getSelectedItem().toString();
                Debugger.logD("selectedModules " + selectedModules);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();

            }
        });
    }


    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // After the base dismissal, the host is cast to AuditLogsActivity and given
        // selectedModules. Any other host throws ClassCastException, and the value passed may be
        // null if no selection was reported.
        super.onDismiss(dialog);

        ((AuditLogsActivity) getActivity()).onComplete(selectedModules);

    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The height is a fixed 400 pixels rather than WRAP_CONTENT, so the visible size depends
        // on screen density.
        window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, 400);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public int getTheme() {
        //Full screen theme
        return R.style.full_screen_dialog;
    }


}
