/*
 * Receives the donation products as a serializable list in its arguments and lists each one as its
 * title and price. The tapped product's sku goes to the hosting activity, which must implement
 * OnMapContactListener.
 */
package dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import app.OnMapContactListener
import com.soltedex.contactsonmap.R
import sku.SkuItem

/** Lists the donation products; choosing one starts its purchase. */
class DonationDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val items = requireArguments().getSerializable(KEY_SKUS) as ArrayList<SkuItem>
        // Tapping an item also dismisses the dialog.
        return AlertDialog.Builder(requireContext())
                .setTitle(R.string.donation_title)
                .setItems(items.map { "${it.title} ${it.price}" }.toTypedArray()) { _, i ->
                    (activity as OnMapContactListener).onPurchase(items[i].sku)
                }
                .create()
    }

    companion object {
        private const val KEY_SKUS = "KEY_SKUS"

        /**
         * The list is stored in the arguments, so the dialog rebuilds its items after recreation.
         */
        fun newInstance(list: ArrayList<SkuItem>) =
                DonationDialogFragment().apply { arguments = bundleOf(KEY_SKUS to list) }
    }
}
