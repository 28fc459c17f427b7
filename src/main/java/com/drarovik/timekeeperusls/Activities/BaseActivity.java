package com.drarovik.timekeeperusls.Activities;

import androidx.appcompat.app.AppCompatActivity;

import com.drarovik.timekeeperusls.Utils.KioskMode;

/**
 * Superclass of every activity of the app; gives each the kiosk lock state.
 */
public class BaseActivity extends AppCompatActivity {
    protected KioskMode kioskMode = KioskMode.getKioskMode();
}
