/*
 * Inflates the map fragment's layout and keeps its MapView; with attach true, inflate returns the
 * parent, which then becomes root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.maps.MapView
import com.soltedex.contactsonmap.R

class FragmentAppMapBinding(val root: View) {
    val mapView: MapView = root.findViewById(R.id.mapView)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            FragmentAppMapBinding(inflater.inflate(R.layout.fragment_app_map, parent, attach))
    }
}
