/*
 * Inflates the main layout with no parent and looks up the drawer and the navigation view. It also
 * finds the included app bar, whose own views AppBarMainBinding binds from that included root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.soltedex.contactsonmap.R

class ActivityMainBinding(val root: View) {
    val drawerLayout: DrawerLayout = root.findViewById(R.id.drawerLayout)
    val navView: NavigationView = root.findViewById(R.id.navView)
    val appBarMain = AppBarMainBinding(root.findViewById(R.id.appBarMain))
    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater.inflate(R.layout.activity_main, null))
    }
}
