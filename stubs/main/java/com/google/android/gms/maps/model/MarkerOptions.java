// Stand-in for the Maps SDK's MarkerOptions.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;

    /**
     * Takes null here, unlike the Maps SDK, which throws.
     */
    public MarkerOptions position(LatLng p) { position = p; return this; }

    public MarkerOptions title(String t) { title = t; return this; }

    public MarkerOptions icon(BitmapDescriptor i) { icon = i; return this; }

    public LatLng getPosition() { return position; }

    public String getTitle() { return title; }

    public BitmapDescriptor getIcon() { return icon; }
}
