package phonebook

import model.Contact
import model.ContactGroup
import q6.MapMarkerItem

/**
 * The contacts as the main screen shows them, after the search, group and account filters.
 * Contacts whose address waits for the geocoder are counted in [localizedCount] and in
 * [Stats.pendingCount], so localizedCount - pendingCount is the number placed so far.
 */
class Phonebook(
    val state: State,
    val localizedContacts: List<MapMarkerItem> = emptyList(),
    val unlocalizedContacts: List<Contact> = emptyList(),
    val groups: List<ContactGroup> = emptyList(),
    val stats: Stats = Stats(0, 0, 0),
) {
    enum class State { IDLE, FETCHING_CONTACT, FETCHING_GPS_COORD, DONE }

    /**
     * [contactCount] contacts with an address, [pendingCount] of them not placed yet, and
     * [remainingCount] distinct addresses still to ask the geocoder for.
     */
    data class Stats(val contactCount: Int, val pendingCount: Int, val remainingCount: Int)

    val localizedCount: Int get() = stats.contactCount - unlocalizedContacts.size

    fun getContact(index: Int): MapMarkerItem? = localizedContacts.firstOrNull { it.contact.index == index }

    override fun toString() =
        "Phonebook($state, localized=${localizedContacts.size}, unlocalized=${unlocalizedContacts.size}, $stats)"
}
