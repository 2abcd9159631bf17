/*
 * Lays out a four-column grid of fixed colour swatches in code. A tap previews the colour through
 * the hosting ChooseColorActivity. It then reads the group's current row from GroupDatabase and
 * writes it back with only the colour changed. The group is taken from the id that newInstance
 * stores in the arguments, so the fragment has to be created through newInstance.
 */
package colorpicker

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.soltedex.contactsonmap.persistence.group.GroupDatabase
import com.soltedex.contactsonmap.ui.color.ChooseColorActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/** A grid of colours; a tap previews the colour on the toolbar and stores it as the group's. */
class ChooseColorFragment : Fragment() {
    private val groupDatabase: GroupDatabase by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // 64 dp in pixels, for example 128 px at density 2.0; each margin is an eighth of this.
        val size = (64 * resources.displayMetrics.density).toInt()
        return GridLayout(requireContext()).apply {
            columnCount = 4
            COLORS.map(Color::parseColor).forEach { color ->
                addView(View(context).apply {
                    setBackgroundColor(color)
                    setOnClickListener { choose(color) }
                }, GridLayout.LayoutParams().apply {
                    width = size
                    height = size
                    setMargins(size / 8, size / 8, size / 8, size / 8)
                })
            }
        }
    }

    private fun choose(color: Int) {
        (activity as ChooseColorActivity).setContainerColor(color)
        val groupId = requireArguments().getInt(ARG_GROUP_ID)
        lifecycleScope.launch {
            // first() takes a single snapshot of the groups; if no group has this id, nothing is
            // written.
            groupDatabase.getAllGroups().first().find { it.id == groupId }?.let {
                // Writing the row back makes the groups Flow emit again, so its collectors see the
                // new colour.
                groupDatabase.insertGroups(listOf(it.copy(color = color)))
            }
        }
    }

    companion object {
        private const val ARG_GROUP_ID = "ARG_GROUP_ID"
        private val COLORS = listOf(
            "#1E6FD9", "#D32F2F", "#388E3C", "#F57C00", "#7B1FA2", "#0097A7",
            "#FBC02D", "#5D4037", "#C2185B", "#455A64", "#689F38", "#000000"
        )

        fun newInstance(groupId: Int) = ChooseColorFragment().apply { arguments = bundleOf(ARG_GROUP_ID to groupId) }
    }
}
