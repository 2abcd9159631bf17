/*
 * Builds the whole window for a marker the MapController knows. itemsOf tells a single contact
 * from a merged marker: the first gets its title, address and one button per action, the second a
 * count and a button that lists its contacts. Before the view is returned, it is registered with
 * the wrapper layout together with the marker and the icon size.
 */
package n7

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.soltedex.contactsonmap.R
import com.soltedex.contactsonmap.ui.map.MapWrapperLayout
import l7.MapController
import model.Contact

/**
 * A marker's window: the contact's title and address with a button per action (tagged with its
 * label), or for a merged marker the number of its contacts and a button that lists them. The map
 * only draws the window, so [mapWrapperLayout] passes on the taps on its buttons.
 */
class InfoWindowAdapter(
    private val context: Context,
    private val mapWrapperLayout: MapWrapperLayout,
    private val mapController: MapController,
    private val listener: Listener,
) : GoogleMap.InfoWindowAdapter {
    /**
     * Each callback receives the contact of a single marker, except onShowContactList, which gets
     * every merged contact paired with its position.
     */
    interface Listener {
        fun onZoomToContact(contact: Contact)
        fun onOpenContact(contact: Contact)
        fun onShowContactList(contacts: List<Pair<Contact, LatLng>>)
        fun onStartNavigation(contact: Contact)
        fun onPinContact(contact: Contact)
        fun onShowContactNote(contact: Contact)
        fun onShareContact(contact: Contact)
        fun onUnpinContact(contact: Contact)
    }

    /**
     * getInfoWindow supplies the whole window, so no contents are built here.
     */
    override fun getInfoContents(marker: Marker): View? = null

    override fun getInfoWindow(marker: Marker): View? {
        // For a marker the controller does not know, both methods return null and the map shows
        // its default window.
        val items = mapController.itemsOf(marker) ?: return null
        val view = LayoutInflater.from(context).inflate(R.layout.info_window, null)
        val buttons = view.findViewById<ViewGroup>(R.id.buttons)
        // Buttons are appended in call order; the tag holds the label resource id.
        fun button(label: Int, action: () -> Unit) = buttons.addView(
            Button(context).apply { setText(label); tag = label; setOnClickListener { action() } }
        )
        // Only the single-contact branch uses this contact.
        val contact = items[0].contact
        if (items.size == 1) {
            view.findViewById<TextView>(R.id.title).text = marker.title
            view.findViewById<TextView>(R.id.address).apply { text = contact.address; visibility = View.VISIBLE }
            // mapOf keeps insertion order, so the buttons appear in this order; pin and unpin are
            // both offered whatever the contact's state.
            mapOf(
                R.string.zoom_to_contact to listener::onZoomToContact,
                R.string.open_contact to listener::onOpenContact,
                R.string.start_navigation to listener::onStartNavigation,
                R.string.show_note to listener::onShowContactNote,
                R.string.pin_contact to listener::onPinContact,
                R.string.unpin_contact to listener::onUnpinContact,
                R.string.share_contact to listener::onShareContact,
            ).forEach { (label, action) -> button(label) { action(contact) } }
        } else {
            // The title shows how many contacts the marker merges.
            view.findViewById<TextView>(R.id.title).text = context.getString(R.string.contact_count, items.size)
            button(R.string.show_as_list) { listener.onShowContactList(items.map { it.contact to it.position }) }
        }
        // Registered before returning, while the view is still the one the map will draw.
        mapWrapperLayout.setMarkerWithInfoWindow(marker, view, mapController.iconSize())
        return view
    }
}
