package contactsview

import android.view.ViewGroup
import android.widget.ListView
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.soltedex.contactsonmap.MainActivity
import com.soltedex.contactsonmap.R
import com.soltedex.contactsonmap.ui.contactlist.ContactListActivity
import host.GeocoderStandIn
import host.Host
import host.HostContact
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import phonebook.Phonebook

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [GeocoderStandIn::class])
class ContactListFragmentTest {
    @After
    fun stop() = stopKoin()

    @Test
    fun aContactChosenFromTheListIsFocusedOnTheMap() {
        Host.install(
            RuntimeEnvironment.getApplication(),
            listOf(HostContact("Ada", "1 A St", 51.5, -0.1), HostContact("Bob", "2 B St", 51.6, -0.1))
        )
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        lateinit var map: GoogleMap
        (main.supportFragmentManager.findFragmentByTag("TAG_MAP_FRAGMENT")!!.requireView() as MapView)
            .getMapAsync { map = it }
        val phonebook = GlobalContext.get().get<MutableLiveData<Phonebook>>()
        Host.waitFor { phonebook.value?.state == Phonebook.State.DONE }
        val items = phonebook.value!!.localizedContacts
        main.onShowContactList(items.map { it.contact to it.position })
        val request = shadowOf(main).nextStartedActivityForResult
        val activity = Robolectric.buildActivity(ContactListActivity::class.java, request.intent).setup().get()
        val list = activity.findViewById<ViewGroup>(R.id.fragment_container).getChildAt(0) as ListView
        list.performItemClick(null, 1, 0)
        shadowOf(main).receiveResult(request.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        assertEquals(items[1].position, map.cameraPosition.target)
    }
}
