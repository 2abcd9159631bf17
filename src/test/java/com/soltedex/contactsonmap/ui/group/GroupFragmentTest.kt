/*
 * Drives the groups screen, opened from the main screen's drawer, over three contacts in two
 * groups. It checks sort order, which contacts the map shows after edits, the pro-version gate on
 * editing, and up navigation. The helpers read state straight off the screen: items from the
 * GroupAdapter, row by binding a view holder after idling the looper, and shown by waiting until
 * the published phonebook lists exactly the given names in order. Pro is bought by handing the
 * fragment's BillingViewModel a successful purchase update, reached through reflection. Map checks
 * always follow controller.pause(), where the test expects the edits to reach the phonebook.
 */
package com.soltedex.contactsonmap.ui.group

import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import androidx.recyclerview.widget.RecyclerView
import billing.BillingViewModel
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.material.navigation.NavigationView
import com.soltedex.contactsonmap.MainActivity
import com.soltedex.contactsonmap.R
import com.soltedex.contactsonmap.ui.color.ChooseColorActivity
import groups.GroupAdapter
import host.GeocoderStandIn
import host.Host
import host.HostContact
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class GroupFragmentTest {
    private lateinit var main: MainActivity
    private lateinit var controller: ActivityController<GroupActivity>
    /**
     * controller is replaced on every openGroups call, so these getters always look at the screen
     * opened most recently.
     */
    private val groups get() = controller.get()
    private val list get() = groups.findViewById<RecyclerView>(R.id.recyclerView)
    private val items get() = (list.adapter as GroupAdapter).items

    @Before
    fun start() {
        main = Host.start(
            listOf(
                HostContact("Ada", "1 A St", 51.5, -0.1, group = "Friends"),
                HostContact("Bob", "2 B St", 51.6, -0.1, group = "Work"),
                HostContact("Cy", "3 C St", 38.9, -77.0, group = "Work"),
            )
        )
        openGroups()
    }

    @After
    fun stop() = stopKoin()

    private fun openGroups() {
        main.findViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(R.id.nav_groups, 0)
        // The screen is built from the intent that the drawer action started, so it gets the same
        // extras the app passes.
        controller = Robolectric.buildActivity(GroupActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        // Groups load asynchronously, and the helpers below assume items is already filled.
        Host.waitFor { items.isNotEmpty() }
    }

    private fun names() = items.map { it.name }
    /**
     * Idling first lets pending binds run; a group missing from items gives index -1, a null
     * holder, and a failure on !!.
     */
    private fun row(group: String) = shadowOf(Looper.getMainLooper()).idle().let {
        list.findViewHolderForAdapterPosition(names().indexOf(group))!!.itemView
    }
    private fun click(group: String, view: Int) = row(group).findViewById<View>(view).performClick()
    private fun menu(id: Int) = shadowOf(groups).clickMenuItem(id)
    /**
     * The comparison is ordered, so the expected names must follow the phonebook's own order of
     * localized contacts.
     */
    private fun shown(vararg names: String) =
        Host.waitFor { Host.phonebook.value!!.localizedContacts.map { it.contact.name } == names.toList() }

    /**
     * The billingManager$delegate field holds the Lazy behind the property, so callers can test
     * isInitialized without creating the view model themselves.
     */
    private fun billing() = GroupFragment::class.java.getDeclaredField("billingManager\$delegate")
        .apply { isAccessible = true }
        .get(groups.supportFragmentManager.fragments[0]) as Lazy<*>

    /** Paid, as Play's purchase callback reports it to this screen. */
    private fun buyPro() {
        // Reading value creates the view model if the fragment has not done so yet.
        val billing = billing().value as BillingViewModel
        // Response code 0 is BillingResponseCode.OK; the JSON names the pro_version product, and
        // the second argument is the empty signature.
        billing.onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(0).build(),
            listOf(Purchase("""{"productId":"pro_version","purchaseToken":"t","purchaseState":0}""", ""))
        )
        // The update is handled asynchronously; waiting here keeps the clicks that follow from
        // meeting the pro gate.
        Host.waitFor { billing.hasProVersion() }
    }

    @Test
    fun sortingIsRememberedAndEditsAfterItTakeTheirContactsOffTheMap() {
        buyPro()
        // With pro, unchecking Work takes both of its contacts off the map, leaving only the
        // Friends contact.
        click("Work", R.id.checked)
        controller.pause()
        shown("Ada")
        openGroups()
        // The && reads value only once the new fragment has created its own view model, and then
        // waits until that view model sees the purchase.
        Host.waitFor { billing().isInitialized() && (billing().value as BillingViewModel).hasProVersion() }
        // With no sort chosen, the unchecked Work group is listed before the checked Friends
        // group.
        assertEquals(listOf("Work", "Friends"), names())
        menu(R.id.menu_sort_alphabetic)
        assertEquals(listOf("Friends", "Work"), names())
        // Work goes back on and Friends off, so the map should hold only the two Work contacts.
        click("Work", R.id.checked)
        click("Friends", R.id.checked)
        controller.pause()
        shown("Bob", "Cy")
        openGroups()
        // The alphabetic choice is still in force after a reopen.
        assertEquals(listOf("Friends", "Work"), names())
        // a favourite's label sorts apart from its stored name
        Host.provider.add(HostContact("Di", "4 D St", 48.9, 2.3, group = "Starred in Android"))
        // Host.install filled the geocoder table only for the first contacts, so the new address
        // is registered by hand.
        GeocoderStandIn.places["4 D St"] = 48.9 to 2.3
        // This notifies observers of Contacts.CONTENT_URI, so the app reloads the provider.
        Host.provider.changed()
        // items.size == 3 waits until the reload reaches the screen.
        Host.waitFor { items.size == 3 && (billing().value as BillingViewModel).hasProVersion() }
        assertEquals(listOf("Favorites", "Friends", "Work"), names())
        // Clicks toggle: Favorites goes off and Friends back on, so the map shows the first three
        // contacts but not the starred one.
        click("Favorites", R.id.checked)
        click("Friends", R.id.checked)
        controller.pause()
        shown("Ada", "Bob", "Cy")
    }

    @Test
    fun boxesCheckAllAndColoursNeedPro() {
        // Without pro, each of these controls must open the offer dialog instead of acting; the
        // menu item is clicked on the activity, the others on the Friends row.
        for (id in listOf(R.id.checked, R.id.hidden, R.id.menu_check_all, R.id.color)) {
            if (id == R.id.menu_check_all) menu(id) else click("Friends", id)
            val offer = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(main.getString(R.string.group_features_not_available), shadowOf(offer).message)
            assertTrue(offer.isShowing)
            offer.dismiss()
        }
        // In particular, the colour control must not have started ChooseColorActivity.
        assertNull(shadowOf(groups).nextStartedActivity)
        val boxes = listOf(R.id.checked, R.id.hidden).map { row("Friends").findViewById<CompoundButton>(it) }
        // The refused clicks leave the boxes as they were: checked on, hidden off.
        assertEquals(listOf(true, false), boxes.map { it.isChecked })
        // No group was changed by any of the refused clicks.
        assertTrue(items.all { it.isChecked && !it.isHidden })

        buyPro()
        // With pro, unchecking Friends and then choosing Check all leaves both groups checked.
        click("Friends", R.id.checked)
        menu(R.id.menu_check_all)
        assertEquals(listOf(true, true), items.map { it.isChecked })
    }

    @Test
    fun theUpArrowLeavesGroupsAndColours() {
        buyPro()
        // The colour screen is built from the intent that this click started, so the up arrow can
        // be tried on it.
        click("Work", R.id.color)
        val colours = Robolectric.buildActivity(ChooseColorActivity::class.java, shadowOf(groups).nextStartedActivity)
        // Up (android.R.id.home) must finish the colour screen, then the groups screen itself.
        for (screen in listOf(colours.setup().get(), groups)) {
            shadowOf(screen).clickMenuItem(android.R.id.home)
            assertTrue(screen.isFinishing)
        }
    }
}
