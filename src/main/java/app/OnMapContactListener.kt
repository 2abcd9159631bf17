/*
 * Declares the callbacks the hosting screen implements, so the map fragment and dialogs can report
 * map readiness, focus changes, per-contact actions and purchase requests to it without depending
 * on the activity itself.
 */
package app

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.soltedex.contactsonmap.ui.map.MapWrapperLayout
import model.Contact

/** What the map fragment and the dialogs ask of the main screen. */
interface OnMapContactListener {
    fun onMapReady(googleMap: GoogleMap)
    fun getMapWrapperLayout(): MapWrapperLayout
    fun onPinContact(contact: Contact)
    fun onUnpinContact(contact: Contact)
    fun onStartNavigation(contact: Contact)
    fun onContactFocused(contact: Contact)
    fun onContactUnfocused(contact: Contact)
    fun onShowContactNote(contact: Contact)
    fun onOpenContact(contact: Contact)
    fun onShareContact(contact: Contact)
    /**
     * Each contact arrives paired with the map position it is shown at.
     */
    fun onShowContactList(contacts: List<Pair<Contact, LatLng>>)
    fun onPurchase(skuId: String)
    fun onShowDonationDialog()
}
