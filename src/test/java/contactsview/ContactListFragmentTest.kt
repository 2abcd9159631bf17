/*
 * Checks the round trip from the contact list back to the map. The main screen is asked to show
 * two contacts as a list, and the ContactListActivity it starts for a result is built from that
 * intent. Its second row is clicked, the result is fed back to the main screen, and the map must
 * then centre on that contact's position.
 */
package contactsview

import android.view.ViewGroup
import android.widget.ListView
import com.soltedex.contactsonmap.R
import com.soltedex.contactsonmap.ui.contactlist.ContactListActivity
import host.Host
import host.HostContact
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactListFragmentTest {
    @After
    fun stop() = stopKoin()

    @Test
    fun aContactChosenFromTheListIsFocusedOnTheMap() {
        val main = Host.start(
            listOf(HostContact("Ada", "1 A St", 51.5, -0.1), HostContact("Bob", "2 B St", 51.6, -0.1))
        )
        val items = Host.phonebook.value!!.localizedContacts
        main.onShowContactList(items.map { it.contact to it.position })
        val request = shadowOf(main).nextStartedActivityForResult
        val activity = Robolectric.buildActivity(ContactListActivity::class.java, request.intent).setup().get()
        val list = activity.findViewById<ViewGroup>(R.id.fragment_container).getChildAt(0) as ListView
        // Position 1 is the second contact of the published order.
        list.performItemClick(null, 1, 0)
        // The result is passed back to the main screen by hand, which then handles it as the
        // return from that request.
        shadowOf(main).receiveResult(request.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        assertEquals(items[1].position, Host.map(main).cameraPosition.target)
    }
}
