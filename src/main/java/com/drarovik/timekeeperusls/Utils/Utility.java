/*
 * Static helpers shared by the screens: connectivity, NFC and automatic-time checks, runtime
 * permission requests, dialog launchers, device details for request bodies, JSON detection,
 * geocoding, attachment file helpers and date-range text. Each check method returns true when its
 * condition holds; otherwise it shows an OpenSettingsDialog and returns false so the caller can
 * stop. Dialog fragments get their text through a Bundle that show attaches before displaying
 * them.
 */
package com.drarovik.timekeeperusls.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.drarovik.timekeeperusls.Adapters.EmployeeLogAdapter;
import com.drarovik.timekeeperusls.DialogFragments.ErrorDialogFragment;
import com.drarovik.timekeeperusls.DialogFragments.LogOutAuthenticationDialog;
import com.drarovik.timekeeperusls.DialogFragments.MessageDialog;
import com.drarovik.timekeeperusls.DialogFragments.OpenSettingsDialog;
import com.drarovik.timekeeperusls.Models.Attachment;
import com.drarovik.timekeeperusls.Models.DeviceInformation;

import es.dmoral.toasty.Toasty;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utility {

    public static boolean haveNetworkConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated as having no network, not as an error.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * When offline, also offers the network settings.
     */
    public static boolean haveNetworkConnection(Context context, FragmentManager fragmentManager) {
        if (haveNetworkConnection(context)) return true;
        openSettingsDialog("No network connection. Please connect to a network.", "Set network", fragmentManager);
        return false;
    }

    public static boolean isNfcSupported(Context context) {
        return NfcAdapter.getDefaultAdapter(context) != null;
    }

    /**
     * When NFC is off, also offers the NFC settings.
     */
    public static boolean isNfcEnable(Context context, FragmentManager fragmentManager) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if (nfcAdapter != null && nfcAdapter.isEnabled()) return true;
        openSettingsDialog("NFC is turned off. Please turn on NFC.", "Set NFC", fragmentManager);
        return false;
    }

    /**
     * True when the device takes its date and time from the network; otherwise offers the date
     * settings.
     */
    public static boolean dateAndTimeDetection(Context context, FragmentManager fragmentManager) {
        // AUTO_TIME reads 1 when network time is on; when the setting is absent the default 0
        // counts as off.
        if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1) return true;
        openSettingsDialog("Please turn on automatic date and time.", "Set date and time", fragmentManager);
        return false;
    }

    /**
     * Requests whichever of camera, location and storage is not yet granted (request code 1,
     * camera first). Storage is asked only up to Android 9; later versions never grant it.
     */
    public static boolean askPermissions(Activity activity, Context context) {
        List<String> permissions = new ArrayList<>(Arrays.asList(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION));
        // P is Android 9, so storage permissions join the list only on that version and older.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) return true;
        // The result arrives in the activity's onRequestPermissionsResult under request code 1, so
        // false means "asked, not yet granted" rather than "denied".
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 1);
        return false;
    }

    public static void setMessageDialog(String status, String message, String module, FragmentManager fragmentManager) {
        Bundle bundle = new Bundle();
        bundle.putString("Status", status);
        bundle.putString("Message", message);
        bundle.putString("Module", module);
        show(new MessageDialog(), bundle, fragmentManager, "MESSAGE_DIALOG");
    }

    public static void showError(FragmentManager fragmentManager, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("ERROR_MESSAGE", message);
        show(new ErrorDialogFragment(), bundle, fragmentManager, "ERROR_DIALOG");
    }

    public static void openLogoutDialog(FragmentManager fragmentManager, String action) {
        Bundle bundle = new Bundle();
        bundle.putString("ACTION", action);
        show(new LogOutAuthenticationDialog(), bundle, fragmentManager, "LOGOUT_DIALOG");
    }

    public static void openSettingsDialog(String message, String title, FragmentManager fragmentManager) {
        Bundle bundle = new Bundle();
        bundle.putString("MESSAGE", message);
        bundle.putString("TITLE", title);
        show(new OpenSettingsDialog(), bundle, fragmentManager, "OPEN_SETTINGS_DIALOG");
    }

    /**
     * Arguments must be set before show so that the fragment can read them when it is created.
     */
    private static void show(DialogFragment dialog, Bundle bundle, FragmentManager fragmentManager, String tag) {
        dialog.setArguments(bundle);
        dialog.show(fragmentManager, tag);
    }

    public static void showNoNetworkConnectionDialog(Activity activity) {
        alert(activity, "No Network Connection", "Please check your internet connection and try again.");
    }

    public static void showFailedToConnectToServerDialog(Activity activity) {
        alert(activity, "Connection Failed", "Unable to connect to the server. Please try again later.");
    }

    public static void showServerErrorDialog(Activity activity, String message) {
        alert(activity, "Server Error", message);
    }

    private static void alert(Activity activity, String title, String message) {
        // A null listener makes OK just dismiss the dialog.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    /**
     * Adds this device's details and the app version to a request body.
     */
    public static void mobileDetails(Context context, JSONObject jsonObject) {
        // A failure at any step is only logged, so keys put before it stay in the body and the
        // rest are missing.
        try {
            DeviceInformation deviceInformation = new DeviceInformation(context);
            jsonObject.put("device_id", deviceInformation.getDeviceId());
            jsonObject.put("device_type", deviceInformation.getDeviceType());
            jsonObject.put("model", deviceInformation.getModel());
            jsonObject.put("brand", deviceInformation.getBrand());
            jsonObject.put("hostname", deviceInformation.getDeviceHostName());
            jsonObject.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            Debugger.logD("mobileDetails " + e.getMessage());
        }
    }

    /**
     * True for JSON object or array text; false for null.
     */
    public static boolean isJson(String text) {
        // The text is tried as an object first, then as an array; for example "[1,2]" fails the
        // object parse, passes the array parse and returns true.
        try {
            new JSONObject(text);
            return true;
        } catch (Exception e) {
            try {
                new JSONArray(text);
                return true;
            } catch (Exception e2) {
                return false;
            }
        }
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The first address line found for the position, or a message saying none was found.
     */
    public static String getAddress(LatLng latLng, Context context) {
        try {
            // Only one result is requested; the Geocoder can throw when no geocoding service is
            // reachable, which gives the "Unable" message instead.
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0).getAddressLine(0);
            }
            return "No address found";
        } catch (Exception e) {
            Debugger.logD("getAddress " + e.getMessage());
            return "Unable to get address";
        }
    }

    /**
     * The file path behind a media content URI; the URI's own path when the resolver has no row.
     */
    public static String getCameraPathFromURI(Context context, Uri uri) {
        // DATA is the media column holding the file system path.
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) return uri.getPath();
        try {
            // A resolver with no row for the URI falls back to the URI's own path.
            if (!cursor.moveToFirst()) return uri.getPath();
            return cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
        } finally {
            cursor.close();
        }
    }

    public static String getName(String path) {
        return new File(path).getName();
    }

    public static String getMimeType(String path) {
        return EmployeeLogAdapter.getMimeType(path);
    }

    /**
     * True when the file reaches the 1 MB (1,000,000 bytes) attachment limit.
     */
    public static boolean maxSizeFile(String path) {
        // The limit is inclusive: 999,999 bytes pass and 1,000,000 bytes are over.
        return getFileSize(path) >= 1000000;
    }

    public static long getFileSize(String path) {
        return new File(path).length();
    }

    public static byte[] fileToByte(String path) throws IOException {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream inputStream = new DataInputStream(new FileInputStream(file))) {
            // readFully fills the array to exactly the file length and throws EOFException if the
            // file is shorter by then.
            inputStream.readFully(bytes);
        }
        return bytes;
    }

    public static void viewImage(Attachment attachment, Context context) {
        viewImage(attachment.getFilePath(), context);
    }

    /**
     * Shows an image in a dialog. Any other file is handed to a viewer app through the
     * FileProvider.
     */
    public static void viewImage(String path, Context context) {
        // decodeFile returns null for anything that is not a readable image, which sends the file
        // to the viewer branch.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(bitmap);
            new AlertDialog.Builder(context).setView(imageView).setPositiveButton("Close", null).show();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority string must match the FileProvider declared for the app, and the file
            // must lie under one of its configured paths, or getUriForFile throws.
            intent.setDataAndType(FileProvider.getUriForFile(context,
                    "com.drarovik.timekeeperusls.fileProvider", new File(path)), getMimeType(path));
            // Without this flag the viewer app could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            Debugger.logD("viewImage " + e.getMessage());
            // Reached when no app handles the type or the URI cannot be built.
            Toasty.warning(context, "Unable to open this file.").show();
        }
    }

    public static String dateDisplay(Date date) {
        return DateToString.displayFormat(date);
    }

    /**
     * One date when both are the same day, otherwise "from - to".
     */
    public static String dateFromDateToDisplay(Date dateFrom, Date dateTo) {
        String from = DateToString.displayFormat(dateFrom);
        String to = DateToString.displayFormat(dateTo);
        // The formatted strings are compared, so two dates that display the same are shown once.
        return from.equals(to) ? from : from + " - " + to;
    }
}
