/*
 * Serves the contacts by passing each request straight to its data source.
 */
package repository

import contacts.ContactsDataSource
import contacts.ContactsRepository

class DefaultContactsRepository(private val dataSource: ContactsDataSource) : ContactsRepository {
    override fun getContacts() = dataSource.getContacts()
}
