/*
 * Shows an error in an AlertDialog titled "Error" with a Close button, using the message passed
 * under "ERROR_MESSAGE" in the arguments.
 */
package com.drarovik.timekeeperusls.DialogFragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class ErrorDialogFragment extends DialogFragment {

    public ErrorDialogFragment(){


    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        String message = "";
        //Check if bundle has data
        Bundle bundle = getArguments();
        // The arguments must be set. An empty bundle leaves the message as "", and a bundle
        // without the key gives null, so no message is shown.
        if(bundle.size() > 0){
            message = bundle.getString("ERROR_MESSAGE");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Error")
                .setMessage(message)
                .setPositiveButton("Close", null);
        return builder.create();
    }
}
