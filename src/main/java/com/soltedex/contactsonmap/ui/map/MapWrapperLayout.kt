/*
 * Intercepts every touch before the map gets it. When a marker's info window is shown, the touch
 * is mapped into the stored window view's coordinates. A touch that lands on a clickable
 * descendant is consumed there; any other touch goes to the map as usual. Forwarding needs both
 * setMap and setMarkerWithInfoWindow to have been called.
 */
package com.soltedex.contactsonmap.ui.map

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

/**
 * Holds the map and passes taps on the shown info window, which the map only draws above its
 * marker's icon, to the clickable view of the window under them.
 */
class MapWrapperLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var map: GoogleMap? = null
    private var marker: Marker? = null
    private var window: View? = null
    private var iconHeight = 0

    fun setMap(map: GoogleMap) {
        this.map = map
    }

    fun setMarkerWithInfoWindow(marker: Marker, window: View, iconHeight: Int) {
        this.marker = marker
        this.window = window
        this.iconHeight = iconHeight
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val window = window
        val point = marker
            ?.takeIf { it.isInfoWindowShown }
            ?.let { map?.projection?.toScreenLocation(it.position) }
        if (window != null && point != null) {
            // The window is centred above the marker's screen point and raised by the icon height.
            // Example: a 200x100 window, a 40 px icon and the marker at (500, 800) put a touch at
            // (520, 700) at (120, 40) in the window.
            val hit = hit(window, ev.x - point.x + window.width / 2f, ev.y - point.y + iconHeight + window.height)
            if (hit != null) {
                // Every event of the gesture is consumed so the map does not pan, but the click
                // fires only on ACTION_UP.
                if (ev.action == MotionEvent.ACTION_UP) hit.performClick()
                return true
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun hit(view: View, x: Float, y: Float): View? {
        // An invisible view, or a point outside the view's bounds in its parent's coordinates,
        // ends the search in this branch.
        if (view.visibility != VISIBLE || x < view.left || x >= view.right || y < view.top || y >= view.bottom) {
            return null
        }
        if (view is ViewGroup) {
            // Children are tried in index order and the first hit wins; each child gets the point
            // shifted into this view's own coordinates.
            for (i in 0 until view.childCount) hit(view.getChildAt(i), x - view.left, y - view.top)?.let { return it }
        }
        // A hit on a non-clickable view with no clickable child returns null, so the touch falls
        // through to the map.
        return view.takeIf { it.isClickable }
    }
}
