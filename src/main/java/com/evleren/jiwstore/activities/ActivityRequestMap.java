/*
 * Lets the user choose a point on a Google map and returns it. The camera starts at the lat and
 * lng extras from the caller, or at the device location when those are absent. Pressing select
 * returns the camera centre as string lat and lng extras with RESULT_OK. The device location comes
 * from the last known fix and then a single GPS update, after which the listener removes itself.
 * loadedMyLocation records that the camera has been placed so later fixes leave it alone. When
 * permission is missing it is requested, and onRequestPermissionsResult enables the my-location
 * layer and retries the location.
 */
package com.evleren.jiwstore.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.tools.Tools;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

public class ActivityRequestMap extends AppCompatActivity implements OnMapReadyCallback {

    private GoogleMap mMap;
    private LocationManager lm;
    /**
     * Request code for location permission. onRequestPermissionsResult does not compare it.
     */
    public final static int REQUEST_PERMISSION = 120;
    /**
     * Holds the GPS prompt currently shown, so a new prompt cancels the old one first.
     */
    private Dialog dialogRequestGps = null;
    private String lat, lng;
    /**
     * Becomes true once the camera has been placed from the caller's point or from a GPS update.
     * After that, onLocationChanged and the permission result stop moving the camera.
     */
    private boolean loadedMyLocation = false;
    /**
     * Kept so onDestroy can stop updates that are still running.
     */
    private LocationListener locationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Tools.setLanguage(this);
        setContentView(R.layout.activity_request_map);
        try {
            // getStringExtra returns null for a missing extra, and a null lat leads onMapReady to
            // use the device location.
            lat = getIntent().getStringExtra("lat");
            lng = getIntent().getStringExtra("lng");
        } catch (Exception ignored){}

        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The map loads asynchronously; onMapReady runs once it is available.
        @SuppressLint("ResourceType") SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null)
            mapFragment.getMapAsync(this);

        findViewById(R.id.select).setOnClickListener(v -> {
            // The chosen point is whatever sits at the camera centre at the moment of the tap.
            LatLng latLong = getMapCenterPosition();
            String lat = String.valueOf(latLong.latitude);
            String lng = String.valueOf(latLong.longitude);
            Intent returnIntent = new Intent();
            returnIntent.putExtra("lat",lat);
            returnIntent.putExtra("lng",lng);
            setResult(RESULT_OK,returnIntent);
            finish();
        });
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        // Zoom is limited to between 13 and 17.5, and the 17.3 used for every camera move falls
        // inside that range.
        mMap.setMinZoomPreference(13);
        mMap.setMaxZoomPreference(17.5f);

        try {
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
            // Permission is requested only when both fine and coarse location are denied, and only
            // on Android M and later.
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION);
            }
            else
                mMap.setMyLocationEnabled(true);
        } catch (Exception ignored) {
        }

        // When GPS is off, the prompt appears. Returning false lets the map carry out its default
        // my-location move afterwards.
        mMap.setOnMyLocationButtonClickListener(() -> {
            if (lm != null) {
                if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    showDialogGPSNotEnable();
                } else {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(getMapCenterPosition(), 17.3f));
                }
            }
            return false;
        });

        if (lat != null && !lat.isEmpty()) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)), 17.3f));
            // Marks the camera as placed, so a later GPS fix leaves the caller's point in view.
            loadedMyLocation = true;
        }
        else {
            try {
                goToMyLocation();
            } catch (Exception ignored) {

            }
        }
    }

    @NonNull
    private LatLng getMapCenterPosition() {
        return mMap.getCameraPosition().target;
    }

    /**
     * The GPS prompt does not stop the method; it still tries the best enabled provider. Without
     * permission it requests both location permissions and returns, and onRequestPermissionsResult
     * calls it again once coarse location is granted.
     */
    @SuppressLint("MissingPermission")
    private void goToMyLocation() {
        try {
            if (lm != null) {
                if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    showDialogGPSNotEnable();
                }
            }

            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            // Passing true limits the choice to enabled providers, and the result is null when
            // none is enabled.
            String provider = lm.getBestProvider(criteria, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION);
                return;
            }
            if (provider != null) {
                Location loc = lm.getLastKnownLocation(provider);
                if (loc != null)
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 17.3f));
                // Updates come from GPS at most every 100 ms and every 1 m, whatever provider was
                // picked above.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 1, locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // Only the first fix that differs from the cached one moves the camera, or
                        // any fix when no cached one exists. Cached 35.70 and 51.40 with a fix at
                        // the same values is ignored; a fix at 35.71 moves the camera and ends the
                        // updates.
                        if (!loadedMyLocation && (loc == null || location.getLatitude() != loc.getLatitude()
                                || location.getLongitude() != loc.getLongitude())) {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 17.3f));
                            loadedMyLocation = true;
                            lm.removeUpdates(this);
                        }
                    }

                    @Override
                    public void onStatusChanged(String s, int i, Bundle bundle) {

                    }

                    @Override
                    public void onProviderEnabled(String s) {

                    }

                    @Override
                    public void onProviderDisabled(String s) {

                    }
                });
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Builds a fresh dialog that can't be dismissed by tapping outside; one button opens the
     * system location settings. requestFeature must come before setContentView, because Android
     * rejects feature requests after content is added.
     */
    private void showDialogGPSNotEnable() {
        if (dialogRequestGps != null)
            dialogRequestGps.cancel();
        dialogRequestGps = new Dialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_no_gps, null, false);
        view.findViewById(R.id.dg_on).setOnClickListener(v -> {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            dialogRequestGps.cancel();
        });
        view.findViewById(R.id.dg_cancel).setOnClickListener(v -> dialogRequestGps.cancel());
        dialogRequestGps.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialogRequestGps.setContentView(view);
        dialogRequestGps.setCancelable(false);
        dialogRequestGps.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialogRequestGps.show();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Continues only when coarse location is granted, and then turns on the map's my-location
        // layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
            // A starting point from the caller keeps the camera.
            if (!loadedMyLocation)
                goToMyLocation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops GPS updates still waiting for a fix that differs from the cached one.
        if (locationListener != null)
            lm.removeUpdates(locationListener);
    }
}
