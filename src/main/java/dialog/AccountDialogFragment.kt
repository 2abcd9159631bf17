/*
 * Shows the stored accounts as a multi-choice list and writes each tap's on/off state straight
 * back to the account database. The list is filled after the dialog is built, from one snapshot of
 * the accounts, so database changes while it is open do not refresh it.
 */
package dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.soltedex.contactsonmap.R
import com.soltedex.contactsonmap.persistence.account.AccountDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/** The accounts the contacts come from, each on or off; the map shows the contacts of those on. */
class AccountDialogFragment : DialogFragment() {
    private val accountDatabase: AccountDatabase by inject()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val list = ListView(requireContext()).apply { choiceMode = ListView.CHOICE_MODE_MULTIPLE }
        lifecycleScope.launch {
            // Only the first emission is taken, and the flow is not kept.
            val accounts = accountDatabase.getAllAccounts().first()
            // a local contact's account has no name
            val labels = accounts.map { it.name.ifEmpty { getString(R.string.this_device) } }
            list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_multiple_choice, labels)
            accounts.forEachIndexed { i, account -> list.setItemChecked(i, account.isChecked) }
            list.setOnItemClickListener { _, _, i, _ ->
                val account = accounts[i].copy(isChecked = list.isItemChecked(i))
                lifecycleScope.launch { accountDatabase.accountDao.updateAccount(account) }
            }
        }
        return AlertDialog.Builder(requireContext()).setTitle(R.string.accounts).setView(list).create()
    }

    companion object {
        fun newInstance() = AccountDialogFragment()
    }
}
