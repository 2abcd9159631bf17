package model

import accountdao.Account

/** What a data source read: the contacts with an address, their groups and accounts. */
data class ContactsResult(
    val contacts: List<Contact>,
    val groups: List<ContactGroup> = emptyList(),
    val accounts: List<Account> = emptyList(),
)
