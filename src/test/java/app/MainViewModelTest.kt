/*
 * Runs MainViewModel under Robolectric against Host, which installs a contacts provider and
 * geocoder holding three contacts: Ada and Alan with coordinates, Ned without. setUp starts a
 * load, and each test polls Host.phonebook through await until a condition holds, then checks
 * names, stats, geocoder calls, unchecked groups and accounts, provider changes or the
 * fake-contacts switch. Koin is stopped after each test so the next install starts again.
 */
package app

import com.google.android.gms.maps.model.LatLng
import com.soltedex.contactsonmap.persistence.account.AccountDatabase
import com.soltedex.contactsonmap.persistence.group.GroupDatabase
import host.GeocoderStandIn
import host.Host
import host.HostContact
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import phonebook.Phonebook
import phonebook.Phonebook.State.DONE
import prefs.DevPreferences

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val koin get() = GlobalContext.get()
    private lateinit var viewModel: MainViewModel

    @Before
    fun setUp() {
        Host.install(
            listOf(
                HostContact(
                    "Ada", "12 St James's Square, London", 51.5, -0.13, group = "Friends", account = "ada@gmail.com"
                ),
                HostContact("Alan", "Bletchley Park", 52.0, -0.74, "GC&CS", group = "Work", account = "alan@work"),
                HostContact("Ned", "1 Nowhere Lane, Atlantis", null, null, group = "Work", account = "alan@work"),
            )
        )
        // Taken from the Koin container that Host.install set up.
        viewModel = koin.get()
        viewModel.loadPhonebook()
    }

    @After
    fun tearDown() = stopKoin()

    private val phonebook get() = Host.phonebook.value
    /**
     * Polls until ok holds on a non-null phonebook, then returns that phonebook.
     */
    private fun await(ok: (Phonebook) -> Boolean) = Host.waitFor { phonebook?.let(ok) == true }.let { phonebook!! }

    /**
     * Pairs the placed names with the names that could not be placed.
     */
    private fun Phonebook.names() = localizedContacts.map { it.contact.name } to unlocalizedContacts.map { it.name }

    @Test
    fun loadPlacesEachAddressAndASecondAsksTheGeocoderNothing() {
        val phonebook = await { it.state == DONE }
        assertEquals(listOf("Ada", "Alan") to listOf("Ned"), phonebook.names())
        assertEquals(LatLng(51.5, -0.13), phonebook.getContact(phonebook.localizedContacts[0].contact.index)!!.position)
        // Three contacts with an address, none still pending and no address left to ask.
        assertEquals(Phonebook.Stats(3, 0, 0), phonebook.stats)
        // One call per distinct address, the one that could not be placed included.
        assertEquals(3, GeocoderStandIn.calls.get())
        viewModel.resetPhonebook()
        viewModel.loadPhonebook()
        assertEquals(listOf("Ada", "Alan") to listOf("Ned"), await { it.state == DONE }.names())
        // Still 3: the second load answered every address from stored results, the not-found one
        // included.
        assertEquals(3, GeocoderStandIn.calls.get())
    }

    @Test
    fun aNewLoadKeepsTheUncheckedGroupAndAccount() {
        await { it.state == DONE }
        val groups = koin.get<GroupDatabase>()
        val accounts = koin.get<AccountDatabase>()
        runBlocking {
            val friends = groups.getAllGroups().first().first { it.name == "Friends" }
            // Unchecking Friends hides Ada; unchecking the alan@work account below hides Alan and
            // Ned, leaving no contact.
            groups.insertGroups(listOf(friends.copy(isChecked = false)))
            val work = accounts.getAllAccounts().first().first { it.name == "alan@work" }
            accounts.accountDao.updateAccount(work.copy(isChecked = false))
        }
        // Waits until the unchecked flags have taken effect before reloading.
        await { it.stats.contactCount == 0 }
        viewModel.resetPhonebook()
        viewModel.loadPhonebook()
        // A fresh load keeps both flags, so still no contact is counted.
        assertEquals(0, await { it.state == DONE }.stats.contactCount)
    }

    @Test
    fun providerChangeReloadsWithTheUngroupedInTheNoGroupGroup() {
        // Auto-refresh on, so the provider's change notice triggers a reload.
        viewModel.setAutoRefresh(true)
        await { it.state == DONE }
        Host.provider.add(HostContact("Lin", "2 Unknown Road", null, null))
        Host.provider.changed()
        val phonebook = await { it.state == DONE && it.stats.contactCount == 4 }
        // A contact in no group is given the group with this name.
        assertEquals("NO_GROUP_DEFAULT_NAME", phonebook.unlocalizedContacts.first { it.name == "Lin" }.group?.name)
    }

    @Test
    fun theFakeSwitchBothWays() {
        await { it.state == DONE }
        DevPreferences.setUseFakeContacts(koin.get(), true)
        viewModel.updatePhonebook(false)
        // The fake set has 5 contacts, Sherlock Holmes among those not placed.
        val fake = await { it.state == DONE && it.stats.contactCount == 5 }
        assertTrue("Sherlock Holmes" in fake.unlocalizedContacts.map { it.name })
        DevPreferences.setUseFakeContacts(koin.get(), false)
        viewModel.updatePhonebook(false)
        // Switching back returns to the provider's 3 contacts.
        await { it.state == DONE && it.stats.contactCount == 3 }
    }
}
