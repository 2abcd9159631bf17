package l7

import com.google.android.gms.maps.GoogleMap

/** Whether the camera follows the device on [googleMap]; AppMapFragment keeps the flag across recreation. */
class LocationTracker(googleMap: GoogleMap, var tracking: Boolean) {
    fun stop() {
        tracking = false
    }
}
