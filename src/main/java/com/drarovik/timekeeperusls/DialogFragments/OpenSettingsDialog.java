/*
 * Shows a title and a message with a cancel button and a settings button that opens a system
 * settings screen picked by the title text. The title and message come from the "TITLE" and
 * "MESSAGE" arguments. Without arguments, initializeUI never runs, so the widgets keep their
 * layout text and the buttons get no click handlers.
 */
package com.drarovik.timekeeperusls.DialogFragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.drarovik.timekeeperusls.R;

public class OpenSettingsDialog extends DialogFragment {
    private View view;
    private Context context;
    private Button btnCancel, btnSetting;
    private TextView tvTitle, tvMessage;
    private String message, title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.custom_confirm_dialog, container, false);

        context = view.getContext();

        //get values from bundle
        if (getArguments() != null) {
            message = getArguments().getString("MESSAGE");
            title = getArguments().getString("TITLE");
            // initializeUI runs only here, after both strings are read, because the settings click
            // compares title.
            initializeUI();
        }


        return view;
    }

    private void initializeUI(){

        btnCancel = view.findViewById(R.id.btn_cancel);
        btnSetting = view.findViewById(R.id.btn_settings);
        tvTitle = view.findViewById(R.id.tv_title);
        tvMessage = view.findViewById(R.id.tv_message);

        tvTitle.setText(title);
        tvMessage.setText(message);

        btnSetting.setOnClickListener(view -> {
            Intent intentSettings;
            // The title is matched exactly and case-sensitively. "Set network" opens Wi-Fi
            // settings, "Set Home Screen" opens default apps, "Set NFC" opens NFC, and any other
            // title opens date settings. Every branch except NFC adds FLAG_ACTIVITY_NEW_TASK.
            if(title.equals("Set network")){
                intentSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
                intentSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentSettings);
            }else if(title.equals("Set Home Screen")){
                intentSettings = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
                intentSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentSettings);
            }else if(title.equals("Set NFC")) {
                intentSettings = new Intent(Settings.ACTION_NFC_SETTINGS);
                context.startActivity(intentSettings);
            }else{
                intentSettings = new Intent(Settings.ACTION_DATE_SETTINGS);
                intentSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentSettings);
            }
            // Whichever branch ran, the dialog closes after the settings screen is launched.
            dismiss();
        });

        btnCancel.setOnClickListener(view -> dismiss());
    }


    @Override
    public int getTheme() {
        return R.style.full_screen_dialog;
    }


    @Override
    public void onResume() {
        // The window gets a transparent background, full width, wrapped height and centred gravity
        // before super.onResume runs.
        Window window = getDialog().getWindow();

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

}
