package q6

import model.Contact

/** The markers to show, in the phonebook's order. */
class MapViewState(val markers: List<MapMarkerItem>) {
    fun findMarker(contact: Contact) = markers.firstOrNull { it.contact.id == contact.id }
}
