package model

/**
 * A contact with a postal address. [index] is its place in the loaded contact list and stays the
 * same for one load; [id] is the provider's lookup key.
 */
data class Contact(
    val id: String,
    val index: Int,
    val name: String,
    val address: String,
    val company: String? = null,
    val title: String? = null,
    val note: String? = null,
    val photoUri: String? = null,
    val groupIds: List<Int> = emptyList(),
    val accountName: String? = null,
    val accountType: String? = null,
) {
    /** The first checked group the contact belongs to; its colour paints the marker. */
    var group: ContactGroup? = null
}
