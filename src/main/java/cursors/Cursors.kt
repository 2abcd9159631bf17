package cursors

import android.database.Cursor
import android.provider.ContactsContract.CommonDataKinds.GroupMembership
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.Groups
import android.provider.ContactsContract.RawContacts
import model.ContactGroup

interface CursorFactory {
    fun getAddressCursor(): AddressCursor?
    fun getGroupMembershipCursor(groups: List<ContactGroup>): GroupMembershipCursor?
    fun getOrganizationCursor(): OrganizationCursor?
    fun getNoteCursor(): NoteCursor?
    fun getGroupCursor(): GroupCursor?
    fun getPhotoCursor(): PhotoCursor?
}

private fun Cursor.str(column: String): String? = getString(getColumnIndexOrThrow(column))

/** One postal address a row, sorted by lookup key. */
class AddressCursor(cursor: Cursor) : Cursor by cursor {
    val lookupKey get() = str(StructuredPostal.LOOKUP_KEY)!!
    val name get() = str(StructuredPostal.DISPLAY_NAME).orEmpty()
    val address get() = str(StructuredPostal.FORMATTED_ADDRESS)
    val accountName get() = str(RawContacts.ACCOUNT_NAME)
    val accountType get() = str(RawContacts.ACCOUNT_TYPE)
}

/**
 * A cursor sorted by lookup key like the address cursor, read in step with it: [rowsOf] takes the
 * keys in the address cursor's order and skips the rows of contacts that have no address.
 */
abstract class KeyedCursor<T>(cursor: Cursor, private val keyColumn: String = Data.LOOKUP_KEY) : Cursor by cursor {
    private var key: String? = null
    private var rows = emptyList<T>()

    protected abstract fun row(): T

    fun rowsOf(lookupKey: String): List<T> {
        // A contact with several addresses asks for the same key again.
        if (lookupKey != key) {
            key = lookupKey
            rows = buildList {
                while (!isAfterLast) {
                    // the provider sorts with COLLATE NOCASE
                    val order = str(keyColumn)!!.compareTo(lookupKey, ignoreCase = true)
                    if (order > 0) break
                    if (order == 0) add(row())
                    moveToNext()
                }
            }
        }
        return rows
    }
}

/** Company and title. */
class OrganizationCursor(cursor: Cursor) : KeyedCursor<Pair<String?, String?>>(cursor) {
    override fun row() = str(Organization.COMPANY) to str(Organization.TITLE)
}

class NoteCursor(cursor: Cursor) : KeyedCursor<String?>(cursor) {
    override fun row() = str(Note.NOTE)
}

/** The thumbnail, else the full photo. */
class PhotoCursor(cursor: Cursor) : KeyedCursor<String?>(cursor, Contacts.LOOKUP_KEY) {
    override fun row() = str(Contacts.PHOTO_THUMBNAIL_URI) ?: str(Contacts.PHOTO_URI)
}

/** The ids of the groups a contact belongs to. */
class GroupMembershipCursor(cursor: Cursor) : KeyedCursor<Int>(cursor) {
    override fun row() = getInt(getColumnIndexOrThrow(GroupMembership.GROUP_ROW_ID))
}

class GroupCursor(cursor: Cursor) : Cursor by cursor {
    /** Every group's title by its id. */
    fun titles() = buildMap {
        while (!isAfterLast) {
            put(getInt(getColumnIndexOrThrow(Groups._ID)), str(Groups.TITLE).orEmpty())
            moveToNext()
        }
    }
}
