/*
 * Shows groups as rows with a name, a count, two check boxes and a colour swatch. The items are
 * the caller's own group objects, so box taps and selectAll change them in place and the caller
 * sees the changes without a callback. Colour taps go to the listener. Every change redraws all
 * rows.
 */
package groups

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soltedex.contactsonmap.R
import model.ContactGroup
import model.ContactGroupUtils

/** Rows of groups; the check boxes change the listed groups themselves, when the listener lets them. */
class GroupAdapter(private val listener: ColorListener) : RecyclerView.Adapter<GroupAdapter.Holder>() {

    interface ColorListener {
        fun onGroupClick(group: ContactGroup)
        fun canSelectGroup(): Boolean
    }

    var items: List<ContactGroup> = emptyList()
        private set

    fun submitList(list: List<ContactGroup>) {
        items = list
        notifyDataSetChanged()
    }

    fun selectAll() {
        // Changes every listed group, not only the rows on screen.
        items.forEach { it.isChecked = true }
        notifyDataSetChanged()
    }

    fun setSortByName(byName: Boolean) {
        ContactGroupUtils.applySort(items, byName)
        notifyDataSetChanged()
    }

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.name)
        val count: TextView = v.findViewById(R.id.count)
        val checked: CheckBox = v.findViewById(R.id.checked)
        val hidden: CheckBox = v.findViewById(R.id.hidden)
        val color: View = v.findViewById(R.id.color)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_group, parent, false))

    override fun getItemCount() = items.size

    /**
     * Listeners are set again on each bind because holders are reused for other positions; each
     * listener captures the group now shown.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) = with(holder) {
        val group = items[position]
        name.text = group.name
        count.text = group.count.toString()
        checked.isChecked = group.isChecked
        // without the listener's consent a box goes back to the group's value
        checked.setOnClickListener {
            // The box has already flipped when the click arrives, so when canSelectGroup is false
            // it is set back to the stored value: ticking an unticked group is undone at once.
            if (listener.canSelectGroup()) group.isChecked = checked.isChecked else checked.isChecked = group.isChecked
        }
        hidden.isChecked = group.isHidden
        hidden.setOnClickListener {
            // The hidden box follows the same rule.
            if (listener.canSelectGroup()) group.isHidden = hidden.isChecked else hidden.isChecked = group.isHidden
        }
        color.setBackgroundColor(group.color)
        color.setOnClickListener { listener.onGroupClick(group) }
    }
}
