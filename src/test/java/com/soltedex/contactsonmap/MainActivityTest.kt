/*
 * Drives MainActivity under Robolectric on Host's three contacts, Ada and Alan with coordinates
 * and Ned without. The tests cover refusing and granting the contacts permission, search, the
 * warning item and its dialogs, each drawer item, and pinning without pro. click runs a drawer
 * menu item and idles the main looper, started reads the next started intent, and await polls
 * Host.phonebook. Koin is stopped after each test.
 */
package com.soltedex.contactsonmap

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_CONTACTS
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.navigation.NavigationView
import com.soltedex.contactsonmap.ui.about.AboutActivity
import com.soltedex.contactsonmap.ui.debug.DebugActivity
import com.soltedex.contactsonmap.ui.group.GroupActivity
import host.Host
import host.HostContact
import model.Contact
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import phonebook.Phonebook
import phonebook.Phonebook.State.DONE

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    /**
     * Looked up on each use, so it always reads the current activity's menu.
     */
    private val menu get() = activity.findViewById<NavigationView>(R.id.navView).menu

    @After
    fun tearDown() = stopKoin()

    private val contacts = listOf(
        HostContact("Ada", "12 St James's Square, London", 51.5, -0.13, group = "Friends"),
        HostContact("Alan", "Bletchley Park", 52.0, -0.74, group = "Work"),
        HostContact("Ned", "1 Nowhere Lane, Atlantis", null, null, group = "Work"),
    )

    private fun start() {
        activity = Host.start(contacts)
    }

    private fun await(ok: (Phonebook) -> Boolean) = Host.waitFor { Host.phonebook.value?.let(ok) == true }

    private fun click(id: Int) {
        menu.performIdentifierAction(id, 0)
        // Idling runs the posted work, such as showing dialogs and fragments, before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each call consumes one intent, so a check sees the activity started by the step just before
     * it.
     */
    private fun started() = shadowOf(activity.application).nextStartedActivity

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun refusalOffersTheSettingsAndGrantStartsTheMainFlow() {
        Host.install(contacts)
        // Denied before the activity is built, so the permission is missing when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_CONTACTS)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Request code 1 stands for the contacts permission; this reports a refusal.
        activity.onRequestPermissionsResult(1, arrayOf(READ_CONTACTS), intArrayOf(PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        // The refusal shows a snackbar whose action opens the app's details in the system
        // settings.
        assertEquals(activity.getString(R.string.permission_not_granted), text(R.id.snackbar_text))
        activity.findViewById<View>(R.id.snackbar_action).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().action)

        // Granting and reporting again starts the load.
        shadowOf(activity.application).grantPermissions(READ_CONTACTS)
        activity.onRequestPermissionsResult(1, arrayOf(READ_CONTACTS), intArrayOf(PERMISSION_GRANTED))
        await { it.state == DONE }
        // The count covers all three contacts, Ned included.
        assertEquals("3 contacts", text(R.id.contactCount))
    }

    @Test
    fun searchWithOneMatchCentresTheMap() {
        start()
        val edit = activity.findViewById<EditText>(R.id.edit)
        edit.setText("bletchley")
        // The editor action comes without a key event, so EditTextController runs the search.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE)
        await { it.localizedContacts.size == 1 }
        // With one match, the camera is centred on its position.
        assertEquals(LatLng(52.0, -0.74), Host.map(activity).cameraPosition.target)
    }

    @Test
    fun warningItemFollowsThePhonebook() {
        start()
        val warning = menu.findItem(R.id.nav_warning)
        // Visible because Ned could not be placed.
        assertTrue(warning.isVisible)
        assertEquals(activity.getString(R.string.unlocalized_address), warning.title)
        click(R.id.nav_warning)
        val dialog = activity.supportFragmentManager
            .findFragmentByTag("TAG_UNLOCALIZED_ADDRESS_DIALOG_FRAGMENT") as DialogFragment
        val list = (dialog.dialog as AlertDialog).listView.adapter
        // The dialog lists each unplaced contact as its name, a line break and its address.
        assertEquals(listOf("Ned\n1 Nowhere Lane, Atlantis"), List(list.count) { list.getItem(it).toString() })
    }

    @Test
    fun noPlacedAddressWarnsThatNoneCouldBePlaced() {
        // Only Ned: with nothing placed, the item changes its title and the dialog is already
        // shown.
        activity = Host.start(contacts.takeLast(1))
        assertEquals(activity.getString(R.string.no_gps_coordinate_found), menu.findItem(R.id.nav_warning).title)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("TAG_NO_GPS_COORDINATE_FOUND_DIALOG_FRAGMENT"))
    }

    @Test
    fun drawerItemsReachTheirResults() {
        start()
        click(R.id.nav_settings)
        assertTrue(activity.findViewById<View>(R.id.markerSettings).isShown)
        val position = activity.findViewById<CompoundButton>(R.id.displayCurrentPos)
        position.performClick()
        // Turning the switch on asks for the location permission with request code 2; a refusal
        // turns it off again.
        activity.onRequestPermissionsResult(2, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PERMISSION_DENIED))
        assertFalse(position.isChecked)
        click(R.id.nav_groups)
        assertEquals(GroupActivity::class.java.name, started().component?.className)
        click(R.id.nav_about)
        assertEquals(AboutActivity::class.java.name, started().component?.className)
        click(R.id.action_share)
        // Sharing goes through a chooser, whose wrapped intent is ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.action)
        click(R.id.nav_survey)
        click(R.id.action_do_you_like_the_app)
        // Both drawer items open their dialog fragments.
        for (tag in listOf("TAG_SURVEY_DIALOG_FRAGMENT", "TAG_LIKE_THE_APP_DIALOG_FRAGMENT")) {
            assertTrue(tag, activity.supportFragmentManager.findFragmentByTag(tag) != null)
        }
        // no Play Store: billing is unavailable, the purchase ends unpaid and the item stays
        click(R.id.action_buy_pro_version)
        assertTrue(menu.findItem(R.id.action_buy_pro_version).isVisible)

        assertFalse(menu.findItem(R.id.action_debug_open_debug).isVisible)
        // The dev-mode switch shows the debug item at once, without a reload.
        activity.findViewById<CompoundButton>(R.id.devMode).performClick()
        assertTrue(menu.findItem(R.id.action_debug_open_debug).isVisible)
        click(R.id.action_debug_open_debug)
        assertEquals(DebugActivity::class.java.name, started().component?.className)

        Host.provider.add(HostContact("Bob", "10 Downing Street, London", 51.5, -0.12, group = "Friends"))
        // Refresh reloads from the provider, which now also holds Bob.
        click(R.id.action_refresh)
        await { it.state == DONE && it.stats.contactCount == 4 }
        assertEquals("4 contacts", text(R.id.contactCount))
    }

    @Test
    fun pinningWithoutProOffersIt() {
        start()
        // A contact is built directly with index 0 instead of being taken from the map.
        activity.onPinContact(Contact("key1", 0, "Ada", "12 St James's Square, London"))
        // Without pro, pinning shows a dialog saying it is not available.
        assertEquals(
            activity.getString(R.string.pin_contact_not_available),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message
        )
    }
}
