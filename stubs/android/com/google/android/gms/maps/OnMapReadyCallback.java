// Stand-in for Google Maps (a map renderer and service, not rebuilt here): a plain map that keeps
// its camera and markers and draws no tiles.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
