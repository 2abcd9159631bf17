package contacts

import model.ContactsResult

interface ContactsRepository {
    /** Reads the contacts of the current data source (blocking: call it off the main thread). */
    fun getContacts(): ContactsResult
}
