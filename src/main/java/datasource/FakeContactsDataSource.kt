/*
 * Builds a fixed contact set and passes it through the same resultOf as the device source, so
 * groups, counts and accounts are derived the same way.
 */
package datasource

import contacts.ContactsDataSource
import model.Contact

/** A fixed set of contacts at real-world addresses, for development and test lab runs. */
class FakeContactsDataSource : ContactsDataSource {

    /**
     * After the copy, ids run from fake0 to fake4 and indices from 0 to 4. The counted groups are
     * Starred 2 and Landmarks 2, plus the no-group pseudo group 2 (Sydney and Berlin), all under
     * one account.
     */
    override fun getContacts() = resultOf(
        listOf(
            fake(
                "Sherlock Holmes",
                "221B Baker Street, London NW1 6XE, UK",
                note = "Consulting detective",
                groups = listOf(1),
            ),
            fake("Musée du Louvre", "Rue de Rivoli, 75001 Paris, France", "Louvre", groups = listOf(1, 2)),
            fake("Empire State Building", "20 W 34th St, New York, NY 10001, USA", "ESBC", groups = listOf(2)),
            fake("Sydney Opera House", "Bennelong Point, Sydney NSW 2000, Australia"),
            fake("Brandenburger Tor", "Pariser Platz, 10117 Berlin, Germany"),
        ).mapIndexed { i, c -> c.copy(id = "fake$i", index = i) },
        mapOf(1 to "Starred in Android", 2 to "Landmarks"),
    )

    /**
     * The third positional argument is the company, as with the Louvre's "Louvre".
     */
    private fun fake(
        name: String,
        address: String,
        company: String? = null,
        note: String? = null,
        groups: List<Int> = listOf(NO_GROUP_ID),
    ) = Contact(
        "", 0, name, address, company,
        note = note, groupIds = groups, accountName = "fake@example.com", accountType = "com.google",
    )
}
