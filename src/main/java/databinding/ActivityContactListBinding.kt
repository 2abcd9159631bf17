/*
 * Inflates the contact list layout with no parent and keeps its toolbar; a layout without that id
 * fails when the binding is built.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import com.soltedex.contactsonmap.R
import com.soltedex.contactsonmap.ui.ColorToolbar

internal class ActivityContactListBinding(val root: View) {
    val toolbar: ColorToolbar = root.findViewById(R.id.toolbar)
    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityContactListBinding(inflater.inflate(R.layout.activity_contact_list, null))
    }
}
