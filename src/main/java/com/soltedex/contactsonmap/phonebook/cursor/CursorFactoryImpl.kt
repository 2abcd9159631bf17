/*
 * Queries the Android contacts provider for postal addresses, group memberships, organizations,
 * notes, groups and photos, and wraps each result in its own typed cursor. Every query except the
 * group list sorts case-insensitively by lookup key, so one contact's rows appear in the same
 * relative order in each cursor. A method returns null when the resolver hands back no cursor.
 * Otherwise it moves to the first row before wrapping. The group-membership query also returns
 * null for an empty group list or an SQLite error.
 */
package com.soltedex.contactsonmap.phonebook.cursor

import android.content.ContentResolver
import android.database.sqlite.SQLiteException
import android.provider.ContactsContract
import com.google.firebase.crashlytics.FirebaseCrashlytics
import model.ContactGroup
import cursors.AddressCursor
import cursors.CursorFactory
import cursors.GroupCursor
import cursors.GroupMembershipCursor
import cursors.NoteCursor
import cursors.OrganizationCursor
import cursors.PhotoCursor

class CursorFactoryImpl(private val contentResolver: ContentResolver) : CursorFactory {

    /**
     * These columns are read from the data view, which carries the raw contact's account type and
     * account name next to each postal row.
     */
    private val projection = arrayOf(
        ContactsContract.CommonDataKinds.StructuredPostal._ID,
        ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID,
        ContactsContract.CommonDataKinds.StructuredPostal.LOOKUP_KEY,
        ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
        ContactsContract.CommonDataKinds.StructuredPostal.PHOTO_THUMBNAIL_URI,
        ContactsContract.CommonDataKinds.StructuredPostal.PHOTO_URI,
        ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
        ContactsContract.RawContacts.ACCOUNT_TYPE,
        ContactsContract.RawContacts.ACCOUNT_NAME
    )

    override fun getAddressCursor(): AddressCursor? {
        // The sort is case-insensitive and ascending by lookup key, the same order the membership,
        // organization, note and photo queries use.
        val sortOrder =
            ContactsContract.CommonDataKinds.StructuredPostal.LOOKUP_KEY + " COLLATE NOCASE ASC"

        // There is no selection, so every postal address row of every contact comes back.
        val cursor = contentResolver.query(
            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
            projection,
            null,
            null,
            sortOrder
        )

        if (cursor == null) {
            return null
        }

        // The wrapper gets a cursor that is already on its first row. For an empty result,
        // moveToFirst returns false, but the cursor is still wrapped and returned.
        cursor.moveToFirst()
        return AddressCursor(cursor)
    }

    override fun getGroupMembershipCursor(groups: List<ContactGroup>): GroupMembershipCursor? {
        // This local projection shadows the address projection field and asks only for the lookup
        // key and group row id.
        val projection = arrayOf(
            ContactsContract.Data.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
        )

        val sb = StringBuilder(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID)
        val size = groups.size

        // With no groups there is nothing to match, so no query runs. For one group the clause is
        // GROUP_ROW_ID = ?. For three groups it becomes GROUP_ROW_ID in (?,?,?).
        if (size == 0) {
            return null
        } else if (size == 1) {
            sb.append(" = ?")
        } else {
            // one placeholder per group id
            sb.append(" in (?")
            for (i in 1 until size) {
                sb.append(",?")
            }
            sb.append(")")
        }
        // The mimetype test keeps only group-membership rows, so rows of other data kinds whose
        // shared column happens to hold a group id are not matched.
        val selection = sb
            .append(" AND ")
            .append("mimetype='")
            .append(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
            .append("'")
            .toString()

        // There is one argument per placeholder, in the same order as the groups list, so the
        // count always equals the placeholders built above.
        val selectionArgs = groups.map { it.id.toString() }.toTypedArray()

        try {

            val sortOrder =
                ContactsContract.Data.LOOKUP_KEY + " COLLATE NOCASE ASC"

            val cursor = contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder
            )

            if (cursor == null) {
                return null
            }

            cursor.moveToFirst()
            return GroupMembershipCursor(cursor)
        } catch (e: SQLiteException) {
            FirebaseCrashlytics.getInstance().log("groups.size " + groups.size)

            FirebaseCrashlytics.getInstance().recordException(e)
        }

        return null


    }

    override fun getOrganizationCursor(): OrganizationCursor? {
        val dataProjection = arrayOf(
            ContactsContract.Data.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Organization.COMPANY,
            ContactsContract.CommonDataKinds.Organization.TITLE
        )
        // MIMETYPE is the common data mimetype column. Bound to the organization item type, it
        // keeps only the company and title rows.
        val dataSelection =
            ContactsContract.CommonDataKinds.Organization.MIMETYPE + " = ?"
        val dataSelectionArgs = arrayOf(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
        val sortOrder = ContactsContract.Data.LOOKUP_KEY + " COLLATE NOCASE ASC"

        val cursor = contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            dataProjection,
            dataSelection,
            dataSelectionArgs,
            sortOrder
        )

        if (cursor == null) {
            return null
        }

        cursor.moveToFirst()
        return OrganizationCursor(cursor)
    }

    override fun getNoteCursor(): NoteCursor? {
        val projection = arrayOf(
            ContactsContract.Data.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Note.NOTE
        )
        // The mimetype constant names the same column for every data kind, so binding the note
        // item type selects only note rows.
        val selection =
            ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE + " = ?"

        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)

        val sortOrder = ContactsContract.Data.LOOKUP_KEY + " COLLATE NOCASE ASC"

        val cursor = contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )

        if (cursor == null) {
            return null
        }

        cursor.moveToFirst()
        return NoteCursor(cursor)
    }

    /**
     * Unlike the other queries, the group rows are neither filtered nor sorted, so their order is
     * whatever the provider returns.
     */
    override fun getGroupCursor(): GroupCursor? {
        val projection = arrayOf(
            ContactsContract.Groups._ID,
            ContactsContract.Groups.TITLE
        )

        val cursor = contentResolver.query(
            ContactsContract.Groups.CONTENT_URI,
            projection,
            null,
            null,
            null
        )

        if (cursor == null) {
            return null
        }

        cursor.moveToFirst()
        return GroupCursor(cursor)
    }

    class TestEmptyCursorException : RuntimeException()

    /**
     * This queries the aggregated contacts table rather than data rows, so it gets one row per
     * contact with its thumbnail URI and full photo URI.
     */
    override fun getPhotoCursor(): PhotoCursor? {
        val projection = arrayOf(
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
            ContactsContract.Contacts.PHOTO_URI
        )
        val sortOrder =
            ContactsContract.Contacts.LOOKUP_KEY + " COLLATE NOCASE ASC"

        val cursor = contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            projection,
            null,
            null,
            sortOrder
        )

        if (cursor == null) {
            return null
        }

        cursor.moveToFirst()
        return PhotoCursor(cursor)
    }
}
