/*
 * Lets the user pick which API backend the app targets (LIVE, LOCAL or STAGING) and stores the
 * choice in default SharedPreferences under SELECTED_API and LOCAL_API_URL. The dialog layout is
 * built in code as three rows: an API spinner, a spinner of preset endpoints, and a free-text URL
 * field. The API spinner's listener shows at most one of the two lower rows for the current
 * choice. On Save, the URL stored in LOCAL_API_URL comes from the text field for LOCAL or from the
 * endpoint spinner for STAGING. For LIVE the URL that was loaded is written back unchanged.
 */
package com.drarovik.timekeeperusls.DialogFragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

public class SelectApiUrlDialog extends DialogFragment {

    /**
     * Shared by both spinners; it ends up holding the endpoint adapter, while each spinner keeps
     * its own.
     */
    private ArrayAdapter<String> apiAdapter;
    private ArrayList<String> apiArrayList = new ArrayList<>();
    /**
     * Preset endpoints offered when STAGING is selected.
     */
    private ArrayList<String> apiUrlArrayList = new ArrayList<>();

    private LinearLayout layout1;
    private LinearLayout layout2;
    private LinearLayout layout3;

    private Spinner spApi;
    private Spinner spApiUrl;

    private TextView tvApiLabel;
    private TextView tvUrlEndpointLabel;
    private TextView tvUrlLabel;

    private EditText etUrl;

    private SharedPreferences settings;
    private String selectedApi;
    private String selectedApiUrl;
    /**
     * Holds the stored URL on open and the URL to persist on Save.
     */
    private String localApiUrl;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        apiArrayList.add("LIVE");
        apiArrayList.add("LOCAL");
        apiArrayList.add("STAGING");

        apiUrlArrayList.add("203.0.113.1");
        apiUrlArrayList.add("203.0.113.2");
        apiUrlArrayList.add("203.0.113.3");
        apiUrlArrayList.add("203.0.113.4");
        apiUrlArrayList.add("api.staging.example");
        apiUrlArrayList.add("203.0.113.5");

        settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        selectedApi = settings.getString("SELECTED_API", "LIVE");
        localApiUrl = settings.getString("LOCAL_API_URL", "");
        // Starting from the stored URL lets the endpoint spinner preselect it when it matches a
        // preset.
        selectedApiUrl = localApiUrl;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set the title
        builder.setTitle("Select API");

        LinearLayout mainLayout = new LinearLayout(getContext());
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // Padding is in pixels, so its visible size depends on screen density.
        mainLayout.setPadding(50, 50, 50, 50);

        layout1 = new LinearLayout(getContext());
        layout1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f));
        layout1.setOrientation(LinearLayout.HORIZONTAL);

        layout2 = new LinearLayout(getContext());
        layout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f));
        layout2.setOrientation(LinearLayout.HORIZONTAL);

        layout3 = new LinearLayout(getContext());
        layout3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f));
        layout3.setOrientation(LinearLayout.HORIZONTAL);

        tvApiLabel = new TextView(getContext());
        LinearLayout.LayoutParams tvApiLayoutParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Label and control weights of 0.5 and 1.5, with zero width, split each row 1:3.
        tvApiLayoutParam.weight = 0.5f;
        tvApiLabel.setLayoutParams(tvApiLayoutParam);
        tvApiLabel.setTextSize(18.0f);
        tvApiLabel.setText("API:");

        spApi = new Spinner(getContext());
        LinearLayout.LayoutParams spApiLayoutParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        spApiLayoutParam.weight = 1.5f;
        spApi.setLayoutParams(spApiLayoutParam);

        apiAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, apiArrayList);
        spApi.setAdapter(apiAdapter);
        // Restores the saved backend choice, defaulting to LIVE when none is stored.
        spApi.setSelection(apiArrayList.indexOf(selectedApi));

        // Both lower rows start hidden; the listener below shows the matching row once the spinner
        // reports its selection.
        layout2.setVisibility(View.GONE);
        layout3.setVisibility(View.GONE);

        spApi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedApi = apiArrayList.get(i);

                if(selectedApi.equals("LIVE")) {
                    layout2.setVisibility(View.GONE);
                    layout3.setVisibility(View.GONE);
                } else if(selectedApi.equals("LOCAL")) {
                    // etUrl is created further down in this method, but the listener only runs
                    // after the dialog is laid out, by which point the field exists.
                    etUrl.setEnabled(true);
                    layout3.setVisibility(View.VISIBLE);
                    layout2.setVisibility(View.GONE);
                } else {
                    // Every other choice, that is STAGING, shows the endpoint spinner.
                    layout2.setVisibility(View.VISIBLE);
                    layout3.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Do nothing here
            }
        });

        layout1.addView(tvApiLabel);
        layout1.addView(spApi);
        mainLayout.addView(layout1);

        tvUrlEndpointLabel = new TextView(getContext());
        LinearLayout.LayoutParams tvLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvLayoutParams.weight = 0.5f;
        tvUrlEndpointLabel.setLayoutParams(tvLayoutParams);
        tvUrlEndpointLabel.setTextSize(18.0f);
        tvUrlEndpointLabel.setText("URL:");

        spApiUrl = new Spinner(getContext());
        LinearLayout.LayoutParams spApiUrlLayoutParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        spApiUrlLayoutParam.weight = 1.5f;
        spApiUrl.setLayoutParams(spApiUrlLayoutParam);

        apiAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, apiUrlArrayList);
        spApiUrl.setAdapter(apiAdapter);
        spApiUrl.setSelection(apiUrlArrayList.indexOf(selectedApiUrl));

        spApiUrl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Tracks the chosen preset so Save can store it for STAGING.
                selectedApiUrl = apiUrlArrayList.get(i);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Do nothing here
            }
        });

        layout2.addView(tvUrlEndpointLabel);
        layout2.addView(spApiUrl);
        mainLayout.addView(layout2);

        tvUrlLabel = new TextView(getContext());
        LinearLayout.LayoutParams tvUrlLayoutParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvUrlLayoutParam.weight = 0.5f;
        tvUrlLabel.setLayoutParams(tvUrlLayoutParam);
        tvUrlLabel.setTextSize(18.0f);
        tvUrlLabel.setText("URL:");

        etUrl = new EditText(getContext());
        LinearLayout.LayoutParams editTextParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        editTextParam.weight = 1.5f;
        etUrl.setLayoutParams(editTextParam);
        // Prefilled with the stored URL so LOCAL edits start from the last saved value.
        etUrl.setText(localApiUrl);

        // The field starts disabled for LIVE; choosing LOCAL enables it again.
        if(selectedApi.equals("LIVE")) etUrl.setEnabled(false);

        layout3.addView(tvUrlLabel);
        layout3.addView(etUrl);
        mainLayout.addView(layout3);

        builder.setView(mainLayout);

        // Set click listener for the "Save" button
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // For LIVE neither branch runs, so the previously stored URL is kept.
                if(selectedApi.equals("LOCAL")) {
                    localApiUrl = etUrl.getText().toString();
                } else if(selectedApi.equals("STAGING")) {
                    localApiUrl = selectedApiUrl;
                }

                SharedPreferences.Editor editor = settings.edit();
                editor.putString("SELECTED_API", selectedApi);
                editor.putString("LOCAL_API_URL", localApiUrl);
                // apply writes to disk in the background, and the new values can be read from the
                // same preferences at once.
                editor.apply();

                Toasty.success(getContext(), "Saved").show();
            }
        });

        // "Cancel" button just closes the dialog
        builder.setNegativeButton("Cancel", null);

        return builder.create();
    }
}
