package q6

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import model.Contact

/** A placed contact: one clustering item on the map. */
class MapMarkerItem(val contact: Contact, override val position: LatLng) : ClusterItem {
    override val title: String get() = contact.name
    override val snippet: String get() = contact.address
}
