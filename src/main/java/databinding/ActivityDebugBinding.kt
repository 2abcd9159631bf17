/*
 * Inflates the debug layout with no parent and keeps its recycler view, looked up once when the
 * binding is built.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.soltedex.contactsonmap.R

class ActivityDebugBinding(val root: View) {
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityDebugBinding(inflater.inflate(R.layout.activity_debug, null))
    }
}
