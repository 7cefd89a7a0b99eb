// Stand-in for Google Maps (a map renderer and service, not rebuilt here): a plain map that keeps
// its camera and markers and draws no tiles.
package com.google.android.gms.maps.model;

public class Marker {
    final LatLng position;

    public Marker(MarkerOptions options) {
        this.position = options.position;
    }
}
