/*
 * Binds each contact to a single-text-view row of three lines: name, address, and whatever the
 * given debugInfo function returns for that contact.
 */
package debugtools

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import model.Contact

/** One row per contact: name, address and its debug information. */
class ContactsAdapter(private val contacts: List<Contact>, private val debugInfo: (Contact) -> String) :
        RecyclerView.Adapter<ContactsAdapter.Holder>() {

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * The platform's simple item layout has a TextView as its root, which the holder keeps
     * directly.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_1, parent, false) as TextView)

    override fun getItemCount() = contacts.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val contact = contacts[position]
        holder.text.text = "${contact.name}\n${contact.address}\n${debugInfo(contact)}"
    }
}
