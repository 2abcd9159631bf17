/*
 * Builds the about screen in code as one padded TextView showing the app's label and the version
 * name the package manager reports for this package.
 */
package aboutpage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

/** The app's name and version. */
class AboutFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val pm = context.packageManager
        return TextView(context).apply {
            // Flags 0 asks only for the basic package info, which is enough for versionName.
            text = "${context.applicationInfo.loadLabel(pm)} ${pm.getPackageInfo(context.packageName, 0).versionName}"
            // Padding is in raw pixels, not dp, so its visible size varies with screen density.
            setPadding(48, 48, 48, 48)
        }
    }
}
