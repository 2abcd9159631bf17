/*
 * Renders the main screen's Google Map on a fixed screen with native graphics, over three
 * contacts: two close together and one far away. It checks marker merging, the info window's
 * actions, next and previous navigation, and the map settings. camera moves the map directly, and
 * tap sends a down/up pair at pixel coordinates through the map wrapper layout. Settings are
 * written to the SharedPreferences that Koin provides, and the map must follow them, with waitFor
 * where the update comes asynchronously.
 */
package com.soltedex.contactsonmap.ui.map

import android.content.SharedPreferences
import android.view.MotionEvent
import android.view.View
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.soltedex.contactsonmap.MainActivity
import com.soltedex.contactsonmap.R
import com.soltedex.contactsonmap.ui.contactlist.ContactListActivity
import host.Host
import host.HostContact
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The fixed size and density keep the pixel arithmetic of taps and snapshot probes reproducible;
 * native graphics mode lets snapshot draw real pixels.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppMapFragmentTest {
    private val a = HostContact("Ada", "1 A Street", 51.50, -0.13)
    private val b = HostContact("Bob", "2 B Street", 51.51, -0.13)
    private val c = HostContact("Cy", "3 C Street", 38.87, -77.05)
    private lateinit var activity: MainActivity
    private lateinit var map: GoogleMap
    private lateinit var prefs: SharedPreferences
    /**
     * xhdpi gives a density of 2, so 1 dp is 2 px here.
     */
    private val density get() = activity.resources.displayMetrics.density
    private val wrapper get() = activity.findViewById<View>(R.id.mapWrapperLayout)

    @Before
    fun start() {
        activity = Host.start(listOf(a, b, c))
        map = Host.map(activity)
        // This is the same SharedPreferences instance the app gets from Koin, so these writes
        // reach its listeners.
        prefs = GlobalContext.get().get()
    }

    @After
    fun stop() = stopKoin()

    private fun at(contact: HostContact) = LatLng(contact.lat!!, contact.lng!!)

    private fun camera(lat: Double, lng: Double, zoom: Float) =
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), zoom))

    /**
     * The events go through the wrapper layout, not the window's own views, so the tap takes the
     * same route a finger would.
     */
    private fun tap(x: Float, y: Float) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        .forEach { wrapper.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, y, 0)) }

    @Test
    fun mergeDistanceSettingChangesTheMerging() {
        // 1.1 km apart: about 33 dp at zoom 11.5, merged at the default 50 dp, apart at 25 dp.
        camera(51.505, -0.13, 11.5f)
        // One marker only: the close pair is merged, and the far contact, off screen, has none.
        assertEquals(1, map.markers.size)
        // With a merge distance of 0 the pair splits into two markers once the map redraws.
        prefs.edit().putInt("KEY_MERGED_MARKER_DISTANCE", 0).apply()
        Host.waitFor { map.markers.size == 2 }
    }

    @Test
    fun infoWindowActionsReachTheMainScreen() {
        // At zoom 13 the pair lies far enough apart on screen to get separate markers.
        camera(51.505, -0.13, 13f)
        val marker = map.markers.first { it.position == at(a) }
        marker.showInfoWindow()
        val window = map.infoWindow
        // The info window must fit within the screen width.
        assertTrue(window.width <= activity.resources.displayMetrics.widthPixels)
        val open = window.findViewWithTag<View>(R.string.open_contact)
        val row = open.parent as View
        val p = map.projection.toScreenLocation(marker.position)
        // The window is centred on the marker's x, and its bottom sits 40 dp (80 px here) above
        // the marker point; adding the row's and button's offsets, plus 4 px, lands inside the
        // open button.
        tap(
            p.x - window.width / 2f + row.left + open.left + 4,
            p.y - 40 * density - window.height + row.top + open.top + 4
        )
        // Opening a contact must start an intent whose data URI carries the contacts authority.
        assertEquals("com.android.contacts", shadowOf(activity).nextStartedActivity.data?.authority)
        window.findViewWithTag<View>(R.string.start_navigation).performClick()
        // Navigation is handed off as a geo: URI.
        assertEquals("geo", shadowOf(activity).nextStartedActivity.data?.scheme)
        window.findViewWithTag<View>(R.string.zoom_to_contact).performClick()
        // Zoom to contact centres on the contact at zoom 14 and keeps its info window open.
        assertEquals(at(a), map.cameraPosition.target)
        assertEquals(14f, map.cameraPosition.zoom)
        assertEquals(at(a), map.infoWindowMarker.position)

        // At zoom 10 the pair merges into the only marker on screen, whose window offers the list
        // action.
        camera(51.505, -0.13, 10f)
        map.markers.single().showInfoWindow()
        map.infoWindow.findViewWithTag<View>(R.string.show_as_list).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ContactListActivity::class.java.name, started.component?.className)
    }

    @Test
    fun nextAndPreviousWalkTheContacts() {
        // The expected order is the phonebook's localized order.
        val order = Host.phonebook.value!!.localizedContacts.map { it.position }
        val next = activity.findViewById<View>(R.id.nextButton)
        val previous = activity.findViewById<View>(R.id.previousButton)
        // From no selection, next goes to index 0, then 1; previous goes back to 0, then wraps to
        // the last contact, index 2.
        for ((button, i) in listOf(next to 0, next to 1, previous to 0, previous to 2)) {
            button.performClick()
            assertEquals(order[i], map.cameraPosition.target)
        }
    }

    @Test
    fun settingsChangeTheMapTypeAndMarkerSize() {
        // No wait follows, so the map type must be applied as soon as the preference is written.
        prefs.edit().putInt("KEY_MAP_TYPE", 1).apply()
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType)
        camera(51.505, -0.13, 13f)
        val p = map.projection.toScreenLocation(at(a))
        // 60 dp above the marker's foot: off a 40 dp icon, on an 80 dp one.
        fun drawnAboveMarker(): Boolean {
            var drawn = false
            // The corner pixel is taken as background; drawn stays false if the snapshot callback
            // has not run yet, and waitFor simply tries again.
            map.snapshot { drawn = it.getPixel(p.x, (p.y - 60 * density).toInt()) != it.getPixel(0, 0) }
            return drawn
        }
        assertFalse(drawnAboveMarker())
        // At 80 dp (160 px here) the icon reaches the probe, which sits 120 px above its foot.
        prefs.edit().putInt("KEY_MARKER_SIZE", 80).apply()
        Host.waitFor { drawnAboveMarker() }
    }
}
