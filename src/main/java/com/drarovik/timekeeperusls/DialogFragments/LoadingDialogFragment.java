package com.drarovik.timekeeperusls.DialogFragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A "Loading..." progress dialog that one screen shows and dismisses again and again. A show while
 * it is already showing, or a dismiss while it is not, does nothing.
 */
public class LoadingDialogFragment extends DialogFragment {

    private boolean showing;

    public LoadingDialogFragment() {

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(requireContext());
        progressDialog.setMessage("Loading...");
        return progressDialog;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        if (showing) return;
        super.show(manager, tag);
        showing = true;
    }

    @Override
    public void dismiss() {
        if (!showing) return;
        showing = false;
        dismissAllowingStateLoss();
    }
}
