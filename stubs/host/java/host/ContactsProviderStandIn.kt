// Stands in for the device's contacts provider (ContactsContract): SQLite tables answering the
// queries of CursorFactoryImpl.
package host

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.GroupMembership
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.Contacts

class ContactsProviderStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "create table data(_id integer primary key, contact_id, lookup, display_name, mimetype, data1 text, " +
                "data2, data4, photo_thumb_uri, photo_uri, account_type, account_name)"
        )
        db.execSQL("create table groups(_id integer primary key, title)")
        db.execSQL("create table contacts(_id integer primary key, lookup, display_name, photo_thumb_uri, photo_uri)")
        return true
    }

    /** Adds [c] as a new contact: its postal row, and organization, note and membership rows. */
    fun add(c: HostContact) {
        val lookup = "key" + (db.compileStatement("select count(*) from contacts").simpleQueryForLong() + 1)
        val id = db.insert("contacts", null, ContentValues().apply {
            put("lookup", lookup)
            put("display_name", c.name)
        })
        fun row(mime: String, data1: Any?, data2: Int? = null) = db.insert("data", null, ContentValues().apply {
            put("contact_id", id)
            put("lookup", lookup)
            put("display_name", c.name)
            put("mimetype", mime)
            put("data1", data1?.toString())
            put("data2", data2)
            if (c.account != null) {
                put("account_name", c.account)
                put("account_type", "com.google")
            }
        })
        row(StructuredPostal.CONTENT_ITEM_TYPE, c.address, StructuredPostal.TYPE_HOME)
        c.company?.let { row(Organization.CONTENT_ITEM_TYPE, it) }
        c.note?.let { row(Note.CONTENT_ITEM_TYPE, it) }
        c.group?.let { g ->
            val gid = db.rawQuery("select _id from groups where title = ?", arrayOf(g)).use {
                if (it.moveToFirst()) it.getLong(0)
                else db.insert("groups", null, ContentValues().apply { put("title", g) })
            }
            row(GroupMembership.CONTENT_ITEM_TYPE, gid)
        }
    }

    /** Tells the observers of the contacts that they changed. */
    fun changed() = context!!.contentResolver.notifyChange(Contacts.CONTENT_URI, null)

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?,
    ): Cursor =
        if (uri == StructuredPostal.CONTENT_URI)
            /**
             * Queries on StructuredPostal's URI drop the caller's selection and arguments here and
             * return every postal row, where the real contacts provider applies them.
             */
            db.query("data", projection, "mimetype = ?", arrayOf(StructuredPostal.CONTENT_ITEM_TYPE), null, null,
                sortOrder)
        else db.query(uri.lastPathSegment, projection, selection, args, null, null, sortOrder)

    /**
     * Every URI gets a null type here, and insert, delete and update write nothing, whereas the
     * real contacts provider reports MIME types and changes its tables.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
