/*
 * Inflates the choose-colour layout with no parent and looks up its toolbar once, when the binding
 * is built.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import com.soltedex.contactsonmap.R
import com.soltedex.contactsonmap.ui.ColorToolbar

internal class ActivityChooseColorBinding(val root: View) {
    val toolbar: ColorToolbar = root.findViewById(R.id.toolbar)
    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityChooseColorBinding(inflater.inflate(R.layout.activity_choose_color, null))
    }
}
