/*
 * The app's main screen, with a navigation drawer and an options menu. Drawer picks either swap a
 * fragment into content_main or start another activity. Menu items flip modes kept in UserSession
 * or open the kiosk dialog and system settings screens. On creation, checkUserSession looks at the
 * stored token. With no token it sends the user to LoginActivity. With a token it fills the drawer
 * header, starts SyncingService when unsynced logs exist and the network is up, and runs
 * CheckLoginStatus, which clears the session if the server reports the account as blocked.
 */
package com.drarovik.timekeeperusls;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.drarovik.timekeeperusls.Activities.AuditLogsActivity;
import com.drarovik.timekeeperusls.Activities.BaseActivity;
import com.drarovik.timekeeperusls.Activities.LoginActivity;
import com.drarovik.timekeeperusls.Activities.ManualSyncingActivity;
import com.drarovik.timekeeperusls.Activities.SettingsActivity;
import com.drarovik.timekeeperusls.Activities.SettingsTabActivity;
import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.DialogFragments.ExportLogsDialog;
import com.drarovik.timekeeperusls.DialogFragments.KioskSettingDialog;
import com.drarovik.timekeeperusls.Fragments.EmployeeFragment;
import com.drarovik.timekeeperusls.Fragments.HomeFragment;
import com.drarovik.timekeeperusls.Fragments.SelectRequestTypeFragment;
import com.drarovik.timekeeperusls.Fragments.UnsyncedRecordsFragment;
import com.drarovik.timekeeperusls.Interfaces.HttpRequestListener;
import com.drarovik.timekeeperusls.Models.DeviceInformation;
import com.drarovik.timekeeperusls.Models.EmployeeLogs;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.drarovik.timekeeperusls.Utils.Utility;
import com.drarovik.timekeeperusls.services.CheckLoginStatusService;
import com.drarovik.timekeeperusls.services.SyncingService;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Filled in by onPrepareOptionsMenu and shown or hidden by the kiosk dialog's callback, so it
     * stays null until the menu has been prepared once.
     */
    private MenuItem menuLockIndicator;
    private Context context;
    /**
     * Id of the drawer item last picked. onNavigationItemSelected stores it, and onDrawerClosed
     * acts on it and then resets it to 0.
     */
    private int selectedNavId;
    TextView tvCompanyName, tvCompanyEmail;
    private View navHeaderView;
    FragmentManager manager;
    /**
     * These hold the values last written by the toggle methods. The check marks shown in the menu
     * are rebuilt from UserSession in onPrepareOptionsMenu, not from these fields.
     */
    private boolean isChecked = false, isRfidChecked = false, isDisableCamera = false;
    private Handler handler = new Handler();

    static {
        // Runs once when the class loads, so AppCompat can inflate vector drawables referenced
        // from resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Home");
        this.context = this;
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        // The button stays in the layout but is hidden, and an invisible view takes no clicks, so
        // the listener above does not run for the user.
        fab.setVisibility(View.INVISIBLE);

        // Only the first creation adds HomeFragment. After recreation the fragment manager
        // restores the fragment that was showing, and replacing it here would throw the user back
        // to the home screen.
        if (savedInstanceState == null) {
            HomeFragment fragment = new HomeFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_main, fragment, fragment.getTag()).commit();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
                drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Ids with no case, including the reset value 0, fall through and do nothing, so
                // closing the drawer by swiping or tapping outside starts nothing.
                switch (selectedNavId){
                    case R.id.nav_home:
                        openHomeFragment();
                        break;
                    case R.id.nav_employee:
                        checkEmployeesSettings();
                        break;
                    case R.id.nav_audit_logs:
                        openAuditLogsActivity();
                        break;
                    case R.id.nav_approve_requests:
                        openApproveRequests();
                        break;
                    case R.id.nav_unsyced_records:
                        openUnsyncedRecords();
                        break;
                    case R.id.nav_syncing:
                        openSyncingActivity();
                        break;
                    // Manually export logs
                    case R.id.nav_export_csv:
                        openExportLogsDialog();
                        break;
                    case R.id.nav_settings:
                        openSettingTabActivity();
                        break;
                }
                selectedNavId = 0;
            }
        };
        drawer.setDrawerListener(drawerToggle);
        // Matches the toolbar's drawer icon to whether the drawer is currently open or closed.
        drawerToggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        navHeaderView = navigationView.getHeaderView(0);
        tvCompanyName = (TextView) navHeaderView.findViewById(R.id.tvCompanyName);
        tvCompanyEmail = (TextView) navHeaderView.findViewById(R.id.tvCompanyEmail);
        TextView tvDeviceId = (TextView) navHeaderView.findViewById(R.id.tvDeviceId);
        tvDeviceId.setText("Device ID: " + new DeviceInformation(context).getDeviceId());
        // May start LoginActivity and call finish(). The lines after it still run in that case,
        // because finish() does not end onCreate.
        checkUserSession();
        DbAdapter adapter = new DbAdapter(this.context);
        adapter.open();
        adapter.close();

        // Started on every onCreate, including recreation after a configuration change.
        Intent intentX = new Intent(this.context, CheckLoginStatusService.class);
        context.startService(intentX);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Fragment fragment = getSupportFragmentManager()
                    .findFragmentById(R.id.content_main);

            if (fragment instanceof HomeFragment) {
                isAppLocked();
            } else {
                openHomeFragment();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemContinuousMode = menu.findItem(R.id.action_continuous_mode);
        MenuItem itemRfid = menu.findItem(R.id.action_rfid_mode);
        MenuItem itemDisableCamera = menu.findItem(R.id.action_disable_camera);
        menuLockIndicator = menu.findItem(R.id.action_is_locked);
        itemContinuousMode.setChecked(UserSession.isContinousMode(context));
        itemRfid.setChecked(UserSession.isRfidMode(context));
        itemDisableCamera.setChecked(UserSession.isDisableCamera(context));
        if (kioskMode.isLocked(context)) {
            menuLockIndicator.setVisible(true);
        } else {
            menuLockIndicator.setVisible(false);
        }

        // The camera option appears only when the stored setting is exactly "Yes". The comparison
        // is case-sensitive, so "yes" hides it.
        if (UserSession.getAllowTimeInOutWithoutCamera(context).equals("Yes")) {
            itemDisableCamera.setVisible(true);
        } else {
            itemDisableCamera.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_kiosk_settings: {
                showSettingsDialog();
                break;
            }
            case R.id.action_continuous_mode: {
                updateContinuousMode(item);
                break;
            }
            case R.id.action_rfid_mode: {
                updateRfidsMode(item);
                break;
            }
            case R.id.action_disable_camera: {
                allowCamera(item);
                break;
            }
            case R.id.action_settings: {
                openSettingsActivity();
                break;
            }
            case R.id.action_logout: {
                Utility.openLogoutDialog(getSupportFragmentManager(), "LOGOUT");
                break;
            }
            case R.id.action_nfc: {
                openNfc();
                break;
            }
            case R.id.action_open_wifi:{
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            }
            case R.id.action_open_data:{
                openData();
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the system Settings data-usage screen by its explicit component name, not by a public
     * settings action. NEW_TASK and CLEAR_TOP start it in its own task and reuse an existing
     * instance.
     */
    private void openData(){
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.setComponent(new ComponentName(
                "com.android.settings",
                "com.android.settings.Settings$DataUsageSummaryActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void openNfc(){
        // On devices without NFC the user gets a warning toast instead of a settings screen.
        if (Utility.isNfcSupported(context)){
            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        } else {
            Toasty.warning(context, context.getString(R.string.nfc_not_supported)).show();
        }
    }

    /**
     * Selecting an item only records its id and closes the drawer; the action runs later in
     * onDrawerClosed, so the screen change happens after the close animation. The id is reset after
     * use, so closing the drawer again without picking an item does nothing.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        selectedNavId = item.getItemId();
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * An empty token means no one is logged in. This method is also re-run from CheckLoginStatus
     * after a blocked account clears the session, which is how that case reaches LoginActivity.
     */
    public void checkUserSession(){
        if (UserSession.getToken(this).length() > 0){
            tvCompanyName.setText(UserSession.getCompany(this));
            tvCompanyEmail.setText(UserSession.getCompanyEmail(this));

            // The string is an extra filter passed to EmployeeLogs.read, which here selects only
            // the logs not yet uploaded.
            ArrayList<EmployeeLogs> arrListEmployeeLogs = EmployeeLogs.read(context, " AND is_sync = 0 ");
            if (Utility.haveNetworkConnection(context) && arrListEmployeeLogs.size() > 0) {
                Intent intent = new Intent(getApplicationContext(), SyncingService.class);
                // Asks SyncingService not to notify for this start-up upload, as opposed to a sync
                // the user starts.
                intent.putExtra("NOTIFY", false);
                startService(intent);
            }

            if (Utility.haveNetworkConnection(context)){
                new CheckLoginStatus().execute();
            }

        } else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    /**
     * Reports through its String result: an empty string means the server call succeeded, with the
     * server message in returnMsg. A non-empty string holds the failure message, with "FAILED"
     * appended if an exception was thrown.
     */
    private class CheckLoginStatus extends AsyncTask<String, Integer, String> {
        private String success = "";
        private String returnMsg;

        @Override
        protected String doInBackground(String... strings) {
            try {
                TransactionSyncer syncer = new TransactionSyncer(context);
                syncer.setOnRequestListener(new HttpRequestListener() {
                    @Override
                    public void onStart(String fromWhat) {

                    }

                    @Override
                    public void showSpinner(boolean show, String fromWhat) {

                    }

                    @Override
                    public void onUpdate(int total, int progress, String message) {

                    }

                    @Override
                    public void onSuccess(String resultFromServer, String msg) {
                        success = "";
                        returnMsg = msg;
                    }

                    @Override
                    public void onFailure(int success, String msg, String payload) {
                        CheckLoginStatus.this.success = msg;
                    }

                    @Override
                    public void onFinish(String fromWhat) {

                    }
                });
                // doInBackground returns success as it stands when this call returns, so only
                // listener callbacks delivered before then affect the result.
                syncer.checkLoginStatus();
            } catch (Exception ex){
               // The text is appended, not assigned. A failure message "Timeout" followed by an
               // exception gives "TimeoutFAILED", and any non-empty result skips the blocked
               // check.
               success += "FAILED";
            }
            return this.success;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // Parses only on success with a JSON body. A body without a "blocked" key changes
                // nothing.
                if (s.equals("") && Utility.isJson(returnMsg)){
                    JSONObject jsonObj = new JSONObject(returnMsg);
                    if (jsonObj.has("blocked")){
                        boolean isBlocked = jsonObj.getBoolean("blocked");
                        if (isBlocked) {
                            // Clears the stored session and re-runs checkUserSession, which opens
                            // LoginActivity once the token reads as empty.
                            UserSession.clearSession(context);
                            checkUserSession();
                        }
                        Debugger.logD("isBlocked " + isBlocked);
                    }
                }
            } catch (Exception ex){
                // A parse error or a missing returnMsg ends up here and is only logged, leaving
                // the session as it was.
                Debugger.logD("onPostExecute " + ex.getMessage());
            }
        }
    }

    private void updateContinuousMode(MenuItem item){
        // The new value is the inverse of the current check mark. It is saved to UserSession so
        // that onPrepareOptionsMenu shows it the next time the menu opens.
        isChecked = !item.isChecked();
        item.setChecked(isChecked);
        UserSession.setContinousMode(context, isChecked);
    }

    private void updateRfidsMode(MenuItem item){
        isRfidChecked = !item.isChecked();
        item.setChecked(isRfidChecked);
        UserSession.setRfidMode(context, isRfidChecked);
    }

    private void allowCamera(MenuItem item){
        isDisableCamera = !item.isChecked();
        item.setChecked(isDisableCamera);
        UserSession.setDisableCamera(context, isDisableCamera);
    }

    private void openHomeFragment(){
        setTitle("Home");
        HomeFragment fragment = new HomeFragment();
        manager = getSupportFragmentManager();
        // Replaces without adding to the back stack. Back presses are therefore handled by
        // onBackPressed, not by popping fragments.
        manager.beginTransaction().replace(R.id.content_main, fragment, fragment.getTag()).commit();
    }

    private void checkEmployeesSettings(){
        PreferenceManager.getDefaultSharedPreferences(context);
        openEmployeesFragment();
    }

    private void openEmployeesFragment(){
        setTitle("Employees");
        EmployeeFragment fragment = new EmployeeFragment();
        manager = getSupportFragmentManager();
        manager.beginTransaction().replace(R.id.content_main, fragment, fragment.getTag()).commit();
    }

    private void openApproveRequests(){
        setTitle("Approve Requests");
        SelectRequestTypeFragment selectRequestTypeFragment = new SelectRequestTypeFragment();
        manager = getSupportFragmentManager();
        manager.beginTransaction().replace(R.id.content_main, selectRequestTypeFragment, selectRequestTypeFragment.getTag()).commit();
    }

    private void openSyncingActivity(){
        Intent syncingIntent = new Intent();
        syncingIntent.setClass(this.context, ManualSyncingActivity.class);
        // Tells ManualSyncingActivity that it was opened from the drawer, not from the login flow.
        syncingIntent.putExtra("FROM_LOGIN", false);
        startActivity(syncingIntent);
    }

    private void openExportLogsDialog(){
        new ExportLogsDialog().show(getSupportFragmentManager(), "export");
    }

    private void openSettingsActivity(){
        startActivity(new Intent(this.context, SettingsActivity.class));
    }

    private void openSettingTabActivity(){
        startActivity(new Intent(this.context, SettingsTabActivity.class));
    }

    private void openAuditLogsActivity(){
        startActivity(new Intent(this.context, AuditLogsActivity.class));
    }

    private void openUnsyncedRecords(){
        setTitle("Upload Data");
        UnsyncedRecordsFragment uploadDataFragment = new UnsyncedRecordsFragment();
        manager = getSupportFragmentManager();
        manager.beginTransaction().replace(R.id.content_main, uploadDataFragment, uploadDataFragment.getTag()).commit();
    }

    /**
     * When kiosk mode is locked, back from home only shows a warning toast. When it is unlocked
     * but this app is the default home screen, the user is asked to unselect it, because leaving
     * would just land back here. Otherwise the HOME intent is pointed at a launcher other than
     * this app and the activity finishes.
     */
    private boolean isAppLocked(){
        if (!kioskMode.isLocked(context)){
            if (nameOfHomeApp().equals("com.drarovik.timekeeperusls")){
                Utility.openSettingsDialog(getResources().getString(R.string.unselect_as_home_screen), "Set Home Screen", getSupportFragmentManager());
                return false;
            }
            PackageManager localPackageManager =  getPackageManager();
            Intent localIntent =  new Intent("android.intent.action.MAIN");
            localIntent.addCategory("android.intent.category.HOME");

            // Hand over to the first home launcher that is not this app
            List<ResolveInfo> launchers = localPackageManager.queryIntentActivities(localIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // The launchers are scanned in the order the package manager returns them. If the list
            // is [this app, another launcher], the second is chosen. If no other launcher is
            // found, the intent stays implicit and the system resolves it.
            for (ResolveInfo info : launchers) {
                if(!"com.drarovik.timekeeperusls".equals(info.activityInfo.packageName)){
                    localIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    break;
                }
            }
            startActivity(localIntent);
            finish();
            return true;
        } else {
            Toasty.warning(context, getString(R.string.setting_device_locked), Toast.LENGTH_SHORT).show();
            return true;
        }

    }

    /**
     * Returns the package of the activity the system would open for HOME. Any exception, including
     * a null resolve result, gives "", which never matches this app's package.
     */
    private String nameOfHomeApp()
    {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);

            ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

            return resolveInfo.activityInfo.packageName;
        } catch (Exception e) {
            return "";
        }
    }

    private void showSettingsDialog() {
        // The kiosk dialog opens only when the device is already locked or this app is the default
        // home screen. Otherwise the user is first asked to set it as the home screen.
        if (kioskMode.isLocked(context) || nameOfHomeApp().equals("com.drarovik.timekeeperusls")){
            KioskSettingDialog dialog = new KioskSettingDialog();
            Bundle args = new Bundle();
            // Passes the current lock state so the dialog opens in the matching locked or unlocked
            // state.
            args.putBoolean("locked_bundle_key", kioskMode.isLocked(this));
            dialog.setArguments(args);
            dialog.show(this.getSupportFragmentManager(), dialog.getClass().getSimpleName());
            // The handler is attached right after show(). show() commits its transaction
            // asynchronously, so the dialog's view is not yet created at this point.
            dialog.setActionHandler(new KioskSettingDialog.IActionHandler() {
                @Override
                public void isLocked(boolean value) {
                    String message = value ? getString(R.string.setting_device_locked): getString(R.string.setting_device_unlocked);
                    // Stores the new lock state. onPrepareOptionsMenu and isAppLocked read it back
                    // through kioskMode.isLocked.
                    kioskMode.lockUnlock(context, value);
                    Toasty.success(context, message, Toast.LENGTH_LONG).show();
                    if (value){
                        menuLockIndicator.setVisible(true);
                    } else {
                        menuLockIndicator.setVisible(false);
                    }
                }
            });
        } else {
            Utility.openSettingsDialog(getResources().getString(R.string.set_as_home_screen), "Set Home Screen", getSupportFragmentManager());
        }
    }
}
