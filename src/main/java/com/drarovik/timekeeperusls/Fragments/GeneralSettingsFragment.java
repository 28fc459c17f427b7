/*
 * Settings screen where an admin password unlocks two diagnostic buttons: deleting the database
 * and choosing the API URL. The delete button opens CheckUnsyncedItemsDialog. The API button asks
 * for a second, separate password before it opens SelectApiUrlDialog. Once developer mode is
 * unlocked, its button is hidden, so it can be unlocked only once per view. NFC foreground
 * dispatch is turned on while the fragment is resumed and turned off on pause.
 */
package com.drarovik.timekeeperusls.Fragments;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.drarovik.timekeeperusls.DialogFragments.CheckUnsyncedItemsDialog;
import com.drarovik.timekeeperusls.DialogFragments.SelectApiUrlDialog;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DeveloperSettings;
import com.drarovik.timekeeperusls.Utils.Utility;

import es.dmoral.toasty.Toasty;

public class GeneralSettingsFragment extends Fragment {

    private View view;
    private Button btnDeleteDatabase, btnSelectApiUrl;
    private Button btnDeveloperMode;
    private Context context;
    /**
     * Holds whether the diagnostic buttons are shown. It starts false and is flipped by each
     * correct admin password.
     */
    private boolean show;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_general_settings, container, false);
        context = getContext();

        initializeUI();
        return view;
    }


    private void initializeUI() {

        btnDeveloperMode = view.findViewById(R.id.btnDeveloperMode);

        btnDeveloperMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promptPassword();
            }
        });

        btnDeleteDatabase = view.findViewById(R.id.btnDeleteDatabase);
        btnDeleteDatabase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckUnsyncedItemsDialog checkUnsyncedItemsDialog = new CheckUnsyncedItemsDialog();
                // This uses the activity's framework fragment manager, not this fragment's own
                // manager.
                checkUnsyncedItemsDialog.show(getActivity().getFragmentManager(), "");
            }
        });

        btnSelectApiUrl = view.findViewById(R.id.btnSelectApiUrl);
        btnSelectApiUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final EditText etPassword = new EditText(context);
                etPassword.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                // Combining the text class with the password variation makes the field show masked
                // text.
                etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setTitle("Developer Password")
                        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {

                                    // The password is compared with the DeveloperSettings constant
                                    // exactly, using case-sensitive equals.
                                    if (etPassword.getText().toString().equals(DeveloperSettings.CHANGE_API_PASSWORD)) {
                                        SelectApiUrlDialog selectApiUrlDialog = new SelectApiUrlDialog();
                                        selectApiUrlDialog.show(getFragmentManager(), "Select API");
                                    } else {
                                        Toasty.warning(context, "Invalid Password").show();
                                    }

                                } catch (Exception e) {
                                    // Any exception while opening the URL dialog is reported as a
                                    // toast instead of being thrown.
                                    Toasty.error(context, "Error showing developer password").show();
                                }
                            }
                        })
                        .setNegativeButton("Cancel", null);
                dialogBuilder.setView(etPassword);
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            }
        });



    }

    private void promptPassword() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Enter Admin Password");

        final EditText etWrongPassword = new EditText(getContext());
        // This input type has no text class, so the masking comes from the transformation method
        // set on the next line.
        etWrongPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etWrongPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        etWrongPassword.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        builder.setView(etWrongPassword);

        // The listener is left null here and replaced in onShow. The button only exists after the
        // dialog is shown, and replacing its click listener stops the dialog closing
        // automatically, so a wrong password leaves it open with an error.
        builder.setPositiveButton("Okay", null);
        builder.setNegativeButton("Cancel", null);

        final AlertDialog alertDialog = builder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button btnOK = (alertDialog).getButton(AlertDialog.BUTTON_POSITIVE);
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (etWrongPassword.getText().toString().equals(DeveloperSettings.DEVELOPER_MODE_PASSWORD)) {
                            // Flips show and applies it. The developer button is then hidden, so
                            // this toggle only ever runs once per view.
                            show = !show;
                            showDiagnosticInterface(show);
                            btnDeveloperMode.setVisibility(View.GONE);
                            alertDialog.dismiss();
                        } else {
                            etWrongPassword.setError("Wrong Password");
                        }
                    }
                });
            }

        });

        alertDialog.show();
    }

    private void showDiagnosticInterface(boolean show) {
        // GONE removes the buttons from the layout instead of leaving blank space.
        btnDeleteDatabase.setVisibility(show ? View.VISIBLE : View.GONE);
        btnSelectApiUrl.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Utility.isNfcSupported(context)) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getContext());
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(getContext(), getActivity().getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            // The pending intent routes scanned tags back to the current activity instance through
            // FLAG_ACTIVITY_SINGLE_TOP. With null filters, every tag is caught.
            adapter.enableForegroundDispatch(getActivity(), pendingIntent, null, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Utility.isNfcSupported(context)) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
            // Turns off the dispatch enabled in onResume before the activity leaves the
            // foreground.
            adapter.disableForegroundDispatch(getActivity());
        }
    }
}
