package actions

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.net.Uri
import android.provider.ContactsContract
import model.Contact

/** Intents for a contact: open it in the contacts app, share it as text, navigate to its address. */
object ContactActions {
    fun openContact(context: Context, contact: Contact) = context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contact.id))
    )

    fun shareContact(context: Context, contact: Contact) = context.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(
                Intent.EXTRA_TEXT,
                listOfNotNull(contact.name, contact.company, contact.address).joinToString("\n")
            ),
            contact.name
        )
    )

    fun getNavigationIntent(contact: Contact) =
        Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(contact.address)))

    /** The contact's photo as an icon; null when it has none or it cannot be read. */
    fun getShortcutIcon(context: Context, contact: Contact): Icon? = runCatching {
        context.contentResolver
            .openInputStream(Uri.parse(contact.photoUri))!!
            .use { BitmapFactory.decodeStream(it) }
    }.getOrNull()?.let { Icon.createWithBitmap(it) }
}
