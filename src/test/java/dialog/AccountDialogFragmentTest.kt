/*
 * Opens the accounts dialog from the drawer over three contacts, two with accounts and one
 * without. It checks that every account and the device label are listed and checked, and that
 * unchecking one account removes its contacts from the published phonebook.
 */
package dialog

import android.os.Looper
import android.widget.ListView
import com.google.android.material.navigation.NavigationView
import com.soltedex.contactsonmap.R
import host.Host
import host.HostContact
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AccountDialogFragmentTest {
    @After
    fun stop() = stopKoin()

    @Test
    fun turningAnAccountOffTakesItsContactsOffTheMap() {
        val main = Host.start(
            listOf(
                HostContact("Ada", "1 A St", 51.5, -0.1, account = "ada@gmail.com"),
                HostContact("Bob", "2 B St", 51.6, -0.1, account = "bob@work"),
                HostContact("Cy", "3 C St", 51.7, -0.1),
            )
        )
        main.findViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(R.id.nav_accounts, 0)
        // Idling lets the dialog fragment's transaction run, so the dialog exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val list = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as ListView
        // The rows arrive asynchronously, and each must start checked.
        Host.waitFor { list.count == 3 && (0 until 3).all { list.isItemChecked(it) } }
        val labels = (0 until 3).map { list.adapter.getItem(it) }
        // The labels are compared as a set, so row order is not relied on; the contact without an
        // account is listed under the this_device string.
        assertEquals(setOf("ada@gmail.com", "bob@work", main.getString(R.string.this_device)), labels.toSet())
        list.performItemClick(null, labels.indexOf("bob@work"), 0)
        Host.waitFor { Host.phonebook.value!!.localizedContacts.map { it.contact.name } == listOf("Ada", "Cy") }
    }
}
