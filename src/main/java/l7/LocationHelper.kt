package l7

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager

/** Where the camera starts when no position was saved: the device's last known location, else a view of the world. */
class LocationHelper(private val context: Context) {
    private var known = false

    @SuppressLint("MissingPermission")
    fun location(): Location {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Without a location permission the providers throw, and the default is used.
        val last = manager.getProviders(true)
            .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
        known = last != null
        return last ?: Location("default").apply { latitude = 30.0 }
    }

    /** The zoom for the last [location]. */
    fun zoom() = if (known) 12f else 2f
}
