/*
 * Shows one employee log chosen by the "LogType", "employeeId" and "id" intent extras: its photo,
 * employee name, code, date, time, status, reference, upload date, a map marker and a geocoded
 * address. onCreate binds the views and asks for the map before readRecords loads the record into
 * employeeLogs. onMapReady, delivered through getMapAsync, then reads that same field for the
 * coordinates. Tapping the image opens it with Utility.viewImage, and the map link hands the saved
 * latitude and longitude to the Maps app. While the activity is resumed it takes NFC foreground
 * dispatch, and onPause releases it.
 */
package com.drarovik.timekeeperusls.Activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.drarovik.timekeeperusls.Models.EmployeeLogs;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.Utility;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ViewLogsActivity extends BaseActivity implements OnMapReadyCallback {
    private GoogleMap gMap;
    private ImageView logImage;
    private Context context;
    private String logType;
    /**
     * Saved as strings by readRecords so that the map link can build its geo URI without reading
     * employeeLogs again.
     */
    private String latitude;
    private String longitude;
    private String employeeId;
    private TextView tvCode;
    private TextView tvName;
    private TextView tvDate;
    private TextView tvTime;
    private TextView tvStatus;
    private TextView tvReference;
    private TextView tvAddress;
    private TextView tvLocation;
    private TextView tvDateUploaded;
    private TextView tvOpenGoogleMap;
    private Uri uri;
    private int id;
    /**
     * Null until readRecords succeeds; the image click handler and onMapReady both read it.
     */
    private EmployeeLogs employeeLogs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_logs);
        context = this;
        setTitle("Image Log Details");
        this.logType = getIntent().getStringExtra("LogType");
        employeeId = getIntent().getStringExtra("employeeId");
        // A missing "id" extra defaults to 0.
        id=getIntent().getIntExtra("id",0);
        // initializeUI must run first, because readRecords writes into the view fields that it
        // assigns.
        initializeUI();
        readRecords();
    }

    /**** START LISTENERS ****/
    private void initializeUI() {
        try {
            logImage = (ImageView) findViewById(R.id.logImage);
            tvCode = (TextView) findViewById(R.id.tvCode);
            tvName = (TextView) findViewById(R.id.tvName);
            tvDate = (TextView) findViewById(R.id.tvDate);
            tvTime = (TextView) findViewById(R.id.tvTime);
            tvStatus = (TextView) findViewById(R.id.tvStatus);
            tvReference = (TextView) findViewById(R.id.tvReference);
            tvAddress = (TextView) findViewById(R.id.tvAddress);
            tvLocation = (TextView) findViewById(R.id.tvLocation);
            tvDateUploaded = (TextView) findViewById(R.id.tvDateUploaded);
            tvOpenGoogleMap = (TextView) findViewById(R.id.tvOpenGoogleMap);
            logImage.setOnClickListener(view -> Utility.viewImage(employeeLogs.getLogImg(), context));
            tvOpenGoogleMap.setOnClickListener(view -> {
                // For example, a latitude of "1.5" and a longitude of "2.5" give "geo:1.5,2.5";
                // setPackage restricts the intent to the Google Maps app.
                Uri gmmIntentUri = Uri.parse("geo:" + latitude + "," + longitude);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent);
            });
            SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
            // The map arrives through onMapReady on this activity rather than synchronously here.
            mapFragment.getMapAsync(this);
        } catch (Exception e) {
            Debugger.logD("initializeUI "+e.getMessage());
        }
    }

    private void readRecords() {
        try {
            
            // The text values go through DatabaseUtils.sqlEscapeString, which quotes them and
            // doubles embedded single quotes, and the int id is concatenated directly. A missing
            // extra becomes the literal 'null', because String.valueOf on a null reference returns
            // "null".
            String whereClause = " AND employee_logs.id = "+id+" AND employee.employee_id = "+DatabaseUtils.sqlEscapeString(String.valueOf(employeeId))+" AND employee_logs.log_type= "+DatabaseUtils.sqlEscapeString(String.valueOf(this.logType))+" ";
            // If no row matches, get(0) throws; the catch only logs it, and the views stay empty.
            employeeLogs = EmployeeLogs.read(context, whereClause).get(0);
            
            Uri imageURI = Uri.parse(employeeLogs.getLogImg());
            this.uri = imageURI;
            logImage.setImageURI(imageURI);
            tvName.setText(employeeLogs.employeeObject.getFullName());
            tvCode.setText(employeeLogs.getSyncId());
            tvDate.setText(employeeLogs.getDisplayDate());
            // A log type "A" with time "08:15" displays "(A) 08:15".
            tvTime.setText(String.format("(%s) %s", this.logType, employeeLogs.getLogTime()));
            tvLocation.setText("Location (" + employeeLogs.getLatitude() +
                    ", " + employeeLogs.getLongitude() +
                    ")");
            tvDateUploaded.setText(employeeLogs.getLastSyncedDate());
            // The reference line is shown only when the record has a reference id; otherwise it is
            // removed from the layout.
            if(employeeLogs.getReferenceId() != null){
                tvReference.setText(employeeLogs.getReferenceId());
                tvReference.setVisibility(View.VISIBLE);
            }else {
                tvReference.setVisibility(View.GONE);
            }
            latitude = employeeLogs.getLatitude();
            longitude = employeeLogs.getLongitude();

            tvStatus.setText(employeeLogs.isSync() ? "Synced" : "UnSynced");


        } catch (Exception e) {
            Debugger.logD("readRecords "+e.getMessage());
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            gMap = googleMap;
            // No marker when both coordinates are "0"
            if(employeeLogs.getLongitude().equals("0") && employeeLogs.getLatitude().equals("0")) {
                return;
            }
            // Double.parseDouble throws on non-numeric text, and the catch below only logs it, so
            // no marker is placed.
            LatLng log = new LatLng(Double.parseDouble(employeeLogs.getLatitude()), Double.parseDouble(employeeLogs.getLongitude()));
            gMap.addMarker(new MarkerOptions().position(log).title("This location"));
            // Centres on the marker at zoom level 16.
            gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(log, 16));
            getAddress(log);
            // The geocoder lookup runs here on the main thread; when no address comes back, the
            // field shows an empty string.
            tvAddress.setText(getAddress(log));
        }catch (Exception e){
            Debugger.logD("onMapReady "+e.getMessage());
        }
    }

    public String getAddress(LatLng mylatLng) {
        String txtAddress = "";
        // A null position shows a warning toast and returns "".
        if (mylatLng == null) {
            Toasty.warning(context, "No location data provider", Toast.LENGTH_SHORT).show();
            return txtAddress;
        }
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses = null;
        try {
            // Asks for at most one result. An IOException or an out-of-range coordinate is turned
            // into a toast, and addresses stays null.
            addresses = geocoder.getFromLocation(mylatLng.latitude, mylatLng.longitude, 1);
        } catch (IOException e) {
            Toasty.warning(context, "Service not available", Toast.LENGTH_SHORT).show();
        } catch (IllegalArgumentException e2) {
            Toasty.warning(context, "Invalid latitude and longitude used", Toast.LENGTH_SHORT).show();
        }
        // This check also follows the two exceptions above, so a failed lookup shows a second
        // toast and returns "".
        if (addresses == null || addresses.size() == 0) {
            Toasty.warning(context, "No address found", Toast.LENGTH_SHORT).show();
            return txtAddress;
        }
        Address address = addresses.get(0);

        // Each part that is present is followed by ", ", and the country comes last with no
        // separator; feature "12", locality "Town" and country "Land" give "12, Town, Land", while
        // a missing country leaves "12, Town, ".
        String addressDetails = (address.getFeatureName() != null) ? address.getFeatureName() + ", " : "";
        addressDetails += (address.getSubLocality() != null) ? address.getSubLocality() + ", " : "";
        addressDetails += (address.getLocality() != null) ? address.getLocality() + ", " : "";
        addressDetails += (address.getSubAdminArea() != null) ? address.getSubAdminArea() + ", " : "";
        addressDetails += (address.getCountryName() != null) ? address.getCountryName() : "";
        txtAddress = addressDetails;
        return txtAddress;
    }
    /**** END LISTENERS ****/

    /**** START NFC ****/
    public void onResume() {
        super.onResume();
        if (Utility.isNfcSupported(context)) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            // SINGLE_TOP delivers tag intents to this running instance through onNewIntent instead
            // of starting a new activity.
            Intent nfcIntent = new Intent(this, getClass());
            nfcIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, nfcIntent, 0);
            // Null filters and tech lists send every discovered tag to this activity while it is
            // in the foreground.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    public void onPause() {
        super.onPause();
        // Dispatch is released on pause, so it lasts only while the activity is resumed.
        if (Utility.isNfcSupported(context))
            NfcAdapter.getDefaultAdapter(context).disableForegroundDispatch(this);
    }

    /**
     * Tag intents from the foreground dispatch arrive here; only the TAG_DISCOVERED action is
     * tested.
     */
    public void onNewIntent(Intent intent) {
        if (Utility.isNfcSupported(context))
            if("android.nfc.action.TAG_DISCOVERED".equals(intent.getAction())) {

            }
    }
}
