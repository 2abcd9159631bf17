/*
 * Holds the app bar's views, each looked up once from the included root when the binding is built,
 * so a missing id fails then rather than at first use.
 */
package databinding

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.soltedex.contactsonmap.R
import com.soltedex.contactsonmap.ui.map.MapWrapperLayout

/** app_bar_main, included in activity_main under the id appBarMain, which is also its root's id. */
class AppBarMainBinding(val root: View) {
    /**
     * The root is itself the coordinator layout, so this cast throws if the included layout's root
     * changes type.
     */
    val coordinatorLayout = root as CoordinatorLayout
    val mapContainer: View = root.findViewById(R.id.mapContainer)
    val mapWrapperLayout: MapWrapperLayout = root.findViewById(R.id.mapWrapperLayout)
    val searchBar: View = root.findViewById(R.id.searchBar)
    val menuButton: View = root.findViewById(R.id.menuButton)
    val edit: EditText = root.findViewById(R.id.edit)
    val clearButton: View = root.findViewById(R.id.clearButton)
    val previousButton: View = root.findViewById(R.id.previousButton)
    val nextButton: View = root.findViewById(R.id.nextButton)
    val contactCount: TextView = root.findViewById(R.id.contactCount)
    val markerSettings: View = root.findViewById(R.id.markerSettings)
}
