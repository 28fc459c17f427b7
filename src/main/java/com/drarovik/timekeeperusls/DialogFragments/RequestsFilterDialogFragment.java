/*
 * Presents a centred dialog with a transparent window background, a status spinner and a search
 * box. Pressing Filter builds the filter and then dismisses; the result is only delivered in
 * onDismiss, so the complete listener fires only when a filter was built, while the dismiss
 * listener fires on every dismissal. Both listeners must be set before the dialog closes to be
 * called.
 */
package com.drarovik.timekeeperusls.DialogFragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.drarovik.timekeeperusls.Interfaces.CompleteListener;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Utility;

import org.json.JSONObject;

/**
 * Lets the user pick a request status and an optional search text. Filter reports the JSONObject
 * filter {"status", ["search_text"]} through the complete listener; cancel, back or an outside
 * tap report nothing.
 */
public class RequestsFilterDialogFragment extends DialogFragment {

    /**
     * Spinner choices in display order; the chosen text goes into "status" unchanged, so picking
     * Approved gives {"status":"Approved"}.
     */
    private static final String[] STATUSES = {"Pending", "Approved", "Disapproved"};

    private View view;
    private Spinner spnStatus;
    private EditText etSearchText;
    private CompleteListener completeListener;
    private DialogInterface.OnDismissListener onDismissListener;
    /**
     * Stays null until Filter is pressed; this is how onDismiss tells a Filter dismissal from
     * cancel, back or an outside tap.
     */
    private JSONObject filter;

    public RequestsFilterDialogFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_requests_filter, container, false);
        // Must run before the view is returned, because initializeUI looks up its widgets on the
        // freshly inflated view field.
        initializeUI();
        return view;
    }

    private void initializeUI() {
        spnStatus = view.findViewById(R.id.spnStatus);
        etSearchText = view.findViewById(R.id.etSearchText);
        Button btnFilter = view.findViewById(R.id.btnFilter);
        Button btnCancel = view.findViewById(R.id.btnCancel);

        spnStatus.setAdapter(new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_dropdown_item, STATUSES));

        btnCancel.setOnClickListener(view -> dismiss());
        btnFilter.setOnClickListener(view -> {
            try {
                filter = new JSONObject();
                filter.put("status", spnStatus.getSelectedItem().toString());
                // Trimming first means a search box holding only spaces adds no "search_text" key,
                // and "  late  " is sent as "late".
                String searchText = etSearchText.getText().toString().trim();
                if (!TextUtils.isEmpty(searchText)) {
                    filter.put("search_text", searchText);
                }
            } catch (Exception e) {
                // On any failure the half-built filter is dropped, so onDismiss reports nothing
                // and the error dialog is shown instead.
                filter = null;
                Utility.showError(getParentFragmentManager(), "Error RequestsFilterDialogFragment: \n" + e.toString());
            }
            // Runs on success and on failure alike; the filter is handed over in onDismiss, not
            // here.
            dismiss();
        });
    }

    public void setOnCompleteListener(CompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // Both checks matter: filter is null after a cancel, and completeListener may never have
        // been set.
        if (filter != null && completeListener != null) {
            completeListener.onComplete(filter);
        }
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onResume() {
        // getDialog() is used without a null check, so this assumes the fragment is shown as a
        // dialog; the window settings are reapplied on every resume, before super.onResume.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public int getTheme() {
        // The full_screen_dialog style is the starting point; onResume then sizes the window to
        // full width and content height.
        return R.style.full_screen_dialog;
    }
}
