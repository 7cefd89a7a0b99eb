// Stand-in for Google Maps (a map renderer and service, not rebuilt here): a plain map that keeps
// its camera and markers and draws no tiles.
package com.google.android.gms.maps;

public class UiSettings {
    /**
     * False by default here, unlike Google Maps, where the button starts enabled.
     */
    boolean myLocationButtonEnabled;

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
