/*
 * Shared Robolectric setup for the kiosk tests. Before each test it starts the ApiServer if needed
 * and resets it. It then writes the SELECTED_API and LOCAL_API_URL preferences, so the app's HTTP
 * calls go to that server. It also grants camera, location and storage permissions and enables the
 * GPS and network location providers. Subclasses read the server's JSON through company(), create
 * a logged-in session with loginAndDownload(), and follow asynchronous work with waitUntil() and
 * fragment(). Both of those flush the main looper before they look.
 */
package com.drarovik.timekeeperusls;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.drarovik.timekeeperusls.Interfaces.HttpRequestListener;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;

/**
 * Points the app at the API stand-in (the setting SelectApiUrlDialog writes), with the permissions
 * and GPS a kiosk has, and offers the waits the app's background work needs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KioskTestBase {
    /**
     * Static, so the server started by the first test is kept for every later test in the JVM. The
     * setup calls reset() on it before each test.
     */
    protected static ApiServer server;
    protected Application app;

    @Before
    public void pointAppAtStandIn() {
        if (server == null) {
            // Port 0 is passed. Tests always read the address back through baseUrl() or port() and
            // never assume a fixed number.
            server = ApiServer.start(0);
        }
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, unlike apply(), so the URL setting is in place before any
        // app code in the same test reads it.
        prefs().edit().putString("SELECTED_API", "LOCAL").putString("LOCAL_API_URL", server.baseUrl()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Turning both providers on lets screens that check for an enabled location provider carry
        // on as they would on a kiosk.
        LocationManager locationManager = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    protected JsonObject company() {
        // Takes the first company in the server's companies array. Tests compare the session
        // against its email, password and token.
        return server.state().getAsJsonArray("companies").get(0).getAsJsonObject();
    }

    /** Logs in with the stand-in's account and downloads the reference data, as the first start does. */
    protected void loginAndDownload() {
        Calls calls = new Calls();
        TransactionSyncer syncer = new TransactionSyncer(app);
        syncer.setOnRequestListener(calls);
        // login takes the password first and the email second.
        syncer.login(company().get("password").getAsString(), company().get("email").getAsString());
        syncer.downloadEmployee(false);
        syncer.downloadHoliday();
        syncer.downloadWorkDays();
        syncer.downloadLeaveTypes();
        syncer.downloadDeviceSetting();
        syncer.downloadDeductionType();
        // The failure list doubles as the assertion message, so a failing run shows which download
        // failed and the server's text. Checking it right after the calls relies on them having
        // reported by the time they return.
        assertTrue(calls.failures.toString(), calls.failures.isEmpty());
    }

    /** Runs the main looper until the condition holds, while the app's threads and the stand-in work. */
    protected static void waitUntil(BooleanSupplier condition) {
        // The 20-second deadline uses the wall clock rather than Robolectric's clock, because the
        // app's worker threads and the server run in real time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling on each pass runs callbacks that background work posted to the main thread.
            // Without it, conditions that depend on UI results would never change.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which is the only way out of the loop besides the
                // condition holding.
                fail("condition not reached in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interruption is rethrown unchecked, so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    protected static Fragment fragment(FragmentActivity activity, String tag) {
        // Idling first commits pending fragment transactions before the lookup. The result is null
        // when no fragment carries the tag.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Records what TransactionSyncer reports. */
    protected static class Calls implements HttpRequestListener {
        public final List<String> successes = new ArrayList<>();
        public final List<String> failures = new ArrayList<>();

        @Override
        public void showSpinner(boolean show, String message) {
        }

        @Override
        public void onStart(String source) {
        }

        @Override
        public synchronized void onSuccess(String source, String result) {
            successes.add(source + ": " + result);
        }

        @Override
        public synchronized void onFailure(int statusCode, String errorMessage, String source) {
            failures.add(source + ": " + errorMessage);
        }

        @Override
        public void onFinish(String source) {
        }

        @Override
        public void onUpdate(int downloaded, int totalSize, String source) {
        }
    }
}
