// Stand-in for the Maps SDK's Marker: a handle on a marker that the stand-in GoogleMap keeps.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final MarkerOptions options;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getPosition() { return options.getPosition(); }

    public String getTitle() { return options.getTitle(); }

    public void showInfoWindow() { map.showInfoWindow(this); }

    public boolean isInfoWindowShown() { return map.getInfoWindowMarker() == this; }

    public void remove() { map.removeMarker(this); }
}
