// Stand-in for the Maps SDK's UiSettings: the my-location button flag.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButton;

    public boolean isMyLocationButtonEnabled() { return myLocationButton; }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
}
