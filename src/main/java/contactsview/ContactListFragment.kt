/*
 * Shows the contacts whose phonebook indices arrive in the arguments as a two-line list of name
 * and address. A tap sets the chosen contact's index as the hosting activity's result and finishes
 * that activity. The phonebook is the shared LiveData from Koin, and it is read once, when the
 * view is built.
 */
package contactsview

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.SimpleAdapter
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import com.soltedex.contactsonmap.MainActivity
import org.koin.android.ext.android.inject
import phonebook.Phonebook

/** The contacts of a cluster (by index in the published phonebook); a chosen one is the result. */
class ContactListFragment : Fragment() {
    private val phonebook: MutableLiveData<Phonebook> by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The argument list must be present. Indices the phonebook lacks are dropped, and so are
        // all of them while no phonebook is published, so row positions index this filtered list.
        val contacts = requireArguments().getIntegerArrayList(ARG_INDEX_LIST)!!
            .mapNotNull { phonebook.value?.getContact(it)?.contact }
        return ListView(requireContext()).apply {
            adapter = SimpleAdapter(
                context,
                contacts.map { mapOf("n" to it.name, "a" to it.address) },
                android.R.layout.simple_list_item_2,
                arrayOf("n", "a"),
                intArrayOf(android.R.id.text1, android.R.id.text2)
            )
            setOnItemClickListener { _, _, position, _ ->
                requireActivity().run {
                    // The result carries the contact's own phonebook index, not the row position.
                    setResult(Activity.RESULT_OK, MainActivity.createContactResultIntent(contacts[position].index))
                    finish()
                }
            }
        }
    }

    companion object {
        private const val ARG_INDEX_LIST = "ARG_INDEX_LIST"

        fun newInstance(indexList: ArrayList<Int>) =
            ContactListFragment().apply { arguments = bundleOf(ARG_INDEX_LIST to indexList) }
    }
}
