/*
 * Walks the address cursor row by row; for each non-blank address it reads the same contact's
 * organization, note, photo and group ids from keyed cursors advanced in step by lookup key. All
 * these cursors must be sorted the same way for that lockstep to find the rows. resultOf then
 * counts the groups, drops those with no contacts and collects the accounts. Contacts in no group
 * get the NO_GROUP_ID pseudo group.
 */
package datasource

import accountdao.Account
import contacts.ContactsDataSource
import cursors.CursorFactory
import model.Contact
import model.ContactGroup
import model.ContactsResult

/** The device's contacts with a postal address, one [Contact] per address. */
class ProviderContactsDataSource(private val cursors: CursorFactory) : ContactsDataSource {

    override fun getContacts(): ContactsResult {
        val titles = cursors.getGroupCursor()?.use { it.titles() }.orEmpty()
        val contacts = mutableListOf<Contact>()
        // Without an address cursor the result has no contacts, and so no groups or accounts.
        val addresses = cursors.getAddressCursor() ?: return resultOf(contacts, titles)
        val organizations = cursors.getOrganizationCursor()
        val notes = cursors.getNoteCursor()
        val photos = cursors.getPhotoCursor()
        val memberships = cursors.getGroupMembershipCursor(titles.map { (id, name) -> ContactGroup(id, name) })
        try {
            while (!addresses.isAfterLast) {
                val key = addresses.lookupKey
                val address = addresses.address
                if (!address.isNullOrBlank()) {
                    val organization = organizations?.rowsOf(key)?.firstOrNull()
                    // The index is the count kept so far, so skipped blank addresses leave no
                    // gaps: the kept rows are numbered 0, 1, 2 and so on.
                    contacts += Contact(
                        key, contacts.size, addresses.name, address,
                        organization?.first, organization?.second,
                        notes?.rowsOf(key)?.firstOrNull(),
                        photos?.rowsOf(key)?.firstOrNull(),
                        memberships?.rowsOf(key)?.distinct()?.ifEmpty { null } ?: listOf(NO_GROUP_ID),
                        addresses.accountName, addresses.accountType,
                    )
                }
                addresses.moveToNext()
            }
        } finally {
            // These cursors are closed even when reading throws; the group cursor was already
            // closed by use.
            listOfNotNull(addresses, organizations, notes, photos, memberships).forEach { it.close() }
        }
        return resultOf(contacts, titles)
    }
}

/** The pseudo group of the contacts in no group. */
const val NO_GROUP_ID = 0

/** [contacts] with the groups they are in (counted; [titles] by id) and their accounts, all on. */
fun resultOf(contacts: List<Contact>, titles: Map<Int, String>) = ContactsResult(
    contacts,
    (titles + (NO_GROUP_ID to "NO_GROUP_DEFAULT_NAME")).mapNotNull { (id, name) ->
        contacts.count { id in it.groupIds }.takeIf { it > 0 }?.let { ContactGroup(id, name, it) }
    },
    contacts.map { Account(it.accountName.orEmpty(), it.accountType.orEmpty()) }.distinct(),
)
