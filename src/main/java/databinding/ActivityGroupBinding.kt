/*
 * Inflates the group screen's layout with no parent and keeps its toolbar, looked up once when the
 * binding is built.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import com.soltedex.contactsonmap.R
import com.soltedex.contactsonmap.ui.ColorToolbar

internal class ActivityGroupBinding(val root: View) {
    val toolbar: ColorToolbar = root.findViewById(R.id.toolbar)
    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityGroupBinding(inflater.inflate(R.layout.activity_group, null))
    }
}
