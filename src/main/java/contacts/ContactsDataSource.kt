package contacts

import model.ContactsResult

/** Where the contacts come from: the device's contacts provider, or the fake set. */
interface ContactsDataSource {
    fun getContacts(): ContactsResult
}
