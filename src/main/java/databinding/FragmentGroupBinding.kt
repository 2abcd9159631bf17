/*
 * Inflates the group fragment's layout under parent and keeps its recycler view; with attach true,
 * the returned root is the parent rather than the layout's own root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.soltedex.contactsonmap.R

class FragmentGroupBinding(val root: View) {
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            FragmentGroupBinding(inflater.inflate(R.layout.fragment_group, parent, attach))
    }
}
