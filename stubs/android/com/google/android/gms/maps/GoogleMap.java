// Stand-in for Google Maps (a map renderer and service, not rebuilt here): a plain map that keeps
// its camera and markers and draws no tiles.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    private final UiSettings uiSettings = new UiSettings();
    private final View myLocationButton;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private float minZoom = 2, maxZoom = 21;
    private OnMyLocationButtonClickListener myLocationListener;

    GoogleMap(View myLocationButton) {
        this.myLocationButton = myLocationButton;
        myLocationButton.setOnClickListener(v -> {
            if (myLocationListener != null)
                myLocationListener.onMyLocationButtonClick();
        });
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // This stub has no location-permission check, unlike Google Maps, which throws
        // SecurityException without it; here the button shows only if
        // setMyLocationButtonEnabled(true) came first, whereas the real button is on by default.
        myLocationButton.setVisibility(enabled && uiSettings.myLocationButtonEnabled ? View.VISIBLE : View.GONE);
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.position.target, Math.max(minZoom, Math.min(maxZoom, update.position.zoom)));
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }
}
