// Stand-in for Google Maps (a map renderer and service, not rebuilt here): a plain map that keeps
// its camera and markers and draws no tiles.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
