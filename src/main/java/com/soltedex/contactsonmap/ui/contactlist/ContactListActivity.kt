/*
 * Shows ContactListFragment for a chosen subset of contacts. createIntent reduces each (contact,
 * position) pair to the contact's index and sends the indexes as an integer ArrayList extra.
 * onCreate passes that list to the fragment. It adds the fragment only when no tagged fragment
 * exists yet and the extra is present. Back finishes the activity instead of popping the
 * fragment's back-stack entry.
 */
package com.soltedex.contactsonmap.ui.contactlist

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import com.soltedex.contactsonmap.R
import contactsview.ContactListFragment
import databinding.ActivityContactListBinding
import model.Contact

internal class ContactListActivity : AppCompatActivity() {
    private lateinit var binding: ActivityContactListBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityContactListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Null when the activity was started without the extra; then no fragment is created.
        val indexList = intent.getIntegerArrayListExtra(EXTRA_CONTACT_INDEX_LIST)

        setSupportActionBar(binding.toolbar)
        binding.toolbar.setItemColor(Color.WHITE)
        binding.toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))

        supportActionBar?.apply {
            // Leading spaces keep the title text apart from the logo set on the next line.
            title = "   " + getString(R.string.list)
            setLogo(R.drawable.ic_view_list)
        }

        // Found after recreation, when the fragment manager has already restored the fragment;
        // adding again would duplicate it.
        val oldFragment = supportFragmentManager.findFragmentByTag(TAG_CONTACT_LIST_FRAGMENT) as ContactListFragment?
        if (oldFragment == null && indexList != null) {
            val fragment = ContactListFragment.newInstance(indexList)

            supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, fragment, TAG_CONTACT_LIST_FRAGMENT)
                .addToBackStack(TAG_CONTACT_LIST_FRAGMENT)
                .commit()
        }
    }

    override fun onBackPressed() {
        finish()
    }

    companion object {
        const val EXTRA_CONTACT_INDEX_LIST = "EXTRA_CONTACT_INDEX_LIST"
        const val TAG_CONTACT_LIST_FRAGMENT = "TAG_CONTACT_LIST_FRAGMENT"

        fun createIntent(context: Context, contacts: List<Pair<Contact, LatLng>>): Intent {
            val intent = Intent(context, ContactListActivity::class.java)
            val indexList = ArrayList<Int>()
            for (item in contacts) {
                // Only the index travels in the intent and each LatLng is dropped. For example,
                // pairs for contacts with indexes 3 and 7 become the list [3, 7], and duplicates
                // are kept.
                indexList.add(item.first.index)
            }
            intent.putIntegerArrayListExtra(EXTRA_CONTACT_INDEX_LIST, indexList)
            return intent
        }
    }
}
