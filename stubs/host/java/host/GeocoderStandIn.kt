// Stands in for the device's geocoder (android.location.Geocoder, as a Robolectric shadow in place
// of ShadowGeocoder): places the addresses of a table that the host fills.
package host

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

@Implements(Geocoder::class)
class GeocoderStandIn {
    /** Every form of getFromLocationName ends here. An unknown address gives an empty list. */
    @Implementation
    fun getFromLocationName(
        name: String, max: Int, a: Double, b: Double, c: Double, d: Double, listener: Geocoder.GeocodeListener,
    ) {
        calls.incrementAndGet()
        listener.onGeocode(listOfNotNull(places[name]?.let { (lat, lng) ->
            Address(Locale.getDefault()).apply {
                latitude = lat
                longitude = lng
                setAddressLine(0, name)
            }
        }))
    }

    companion object {
        val places = mutableMapOf<String, Pair<Double, Double>>()
        val calls = AtomicInteger()

        @JvmStatic @Implementation
        fun isPresent() = true
    }
}
