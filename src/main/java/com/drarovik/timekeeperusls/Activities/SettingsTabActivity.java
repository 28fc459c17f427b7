/*
 * Builds a three-tab settings screen: a ViewPager whose adapter creates one fragment per position,
 * and a TabLayout bound to it that takes its labels from TITLES.
 */
package com.drarovik.timekeeperusls.Activities;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.drarovik.timekeeperusls.Fragments.GeneralSettingsFragment;
import com.drarovik.timekeeperusls.Fragments.SettingsTabFragment;
import com.drarovik.timekeeperusls.Fragments.SyncingTabFragment;
import com.drarovik.timekeeperusls.R;

/**
 * Settings, Syncing and General tabs. All three pages stay attached, so none of them pauses (and
 * drops the NFC foreground dispatch the others set) while the activity is shown.
 */
public class SettingsTabActivity extends BaseActivity {
    /**
     * Its order fixes both the tab labels and the positions that getItem maps to fragments, and
     * its length sets the page count.
     */
    private static final String[] TITLES = {"Settings", "Syncing", "General"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_tab);
        setTitle("Settings");

        ViewPager vpSettings = findViewById(R.id.vpSettings);
        // Length minus one lets all other pages stay attached on either side of the current one;
        // with three titles the limit is 2, so even from the first page the third is kept alive.
        vpSettings.setOffscreenPageLimit(TITLES.length - 1);
        vpSettings.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 1:
                        return new SyncingTabFragment();
                    case 2:
                        return new GeneralSettingsFragment();
                    // Position 0, and any position other than 1 or 2, yields the Settings tab
                    // fragment.
                    default:
                        return new SettingsTabFragment();
                }
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });

        TabLayout tabsSettings = findViewById(R.id.tabsSettings);
        // Called after setAdapter, so the tabs are built from the adapter's page count and titles.
        tabsSettings.setupWithViewPager(vpSettings);
    }
}
