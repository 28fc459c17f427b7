package com.drarovik.timekeeperusls.Activities;

/**
 * Opened from the options menu; shows the same settings tabs as the drawer's Settings.
 */
public class SettingsActivity extends SettingsTabActivity {
}
