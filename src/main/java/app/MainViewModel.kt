package app

import accountdao.Account
import android.app.Application
import android.database.ContentObserver
import android.location.Geocoder
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.soltedex.contactsonmap.persistence.account.AccountDatabase
import com.soltedex.contactsonmap.persistence.group.GroupDatabase
import com.soltedex.contactsonmap.persistence.location.LocationDatabase
import contacts.ContactsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import locationdao.ContactLocation
import logging.Logger
import model.Contact
import model.ContactGroup
import model.ContactsResult
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import phonebook.Phonebook
import phonebook.Phonebook.State
import q6.MapMarkerItem
import java.io.IOException

/**
 * Loads the contacts, places their addresses and publishes the [Phonebook] the main screen and the
 * map show. State is only touched on the main thread; provider, databases and geocoder are used
 * on the IO dispatcher.
 */
class MainViewModel(
    private val app: Application,
    private val phonebook: MutableLiveData<Phonebook>,
    private val accountDatabase: AccountDatabase,
    private val groupDatabase: GroupDatabase,
    private val locationDatabase: LocationDatabase,
) : ViewModel(), KoinComponent {

    val uiPhonebook: LiveData<Phonebook> get() = phonebook

    /** Where the loaded (or loading) contacts come from; null: nothing loaded. */
    private var repository: ContactsRepository? = null
    private var load: Job? = null
    private var state = State.IDLE
    private var contacts = emptyList<Contact>()
    /** The answers for the addresses placed so far in this load. */
    private val locations = mutableMapOf<String, ContactLocation>()
    private var groups = emptyList<ContactGroup>()
    private var accounts = emptyList<Account>()
    private var query = ""
    private var observer: ContentObserver? = null

    init {
        // the group screen and the accounts dialog write there: the map follows
        viewModelScope.launch {
            groupDatabase.getAllGroups().collect {
                if (it != groups) {
                    groups = it
                    refresh()
                }
            }
        }
        viewModelScope.launch {
            accountDatabase.getAllAccounts().collect {
                if (it != accounts) {
                    accounts = it
                    refresh()
                }
            }
        }
    }

    fun instanceInfo() = "MainViewModel@${hashCode()} $state contacts ${contacts.size} located ${locations.size}"

    /** Loads the contacts of the current repository, unless they are loaded or loading already. */
    fun loadPhonebook() {
        val repo = get<ContactsRepository>()
        if (repo === repository) return
        repository = repo
        load?.cancel()
        load = viewModelScope.launch {
            contacts = emptyList()
            locations.clear()
            state = State.FETCHING_CONTACT
            publish()
            val result = withContext(Dispatchers.IO) { repo.getContacts() }
            val (savedGroups, savedAccounts) = withContext(Dispatchers.IO) { save(result) }
            groups = savedGroups
            accounts = savedAccounts
            contacts = result.contacts
            state = State.FETCHING_GPS_COORD
            publish()
            for (address in contacts.map { it.address }.distinct()) {
                val cached = withContext(Dispatchers.IO) { locationDatabase.locationDao.getLocation(address) }
                locations[address] = cached ?: withContext(Dispatchers.IO) { geocode(address) }
                if (cached == null) publish()
            }
            state = State.DONE
            publish()
        }
    }

    /**
     * Republishes with the current filters; loads again when the repository in Koin is no longer
     * the loaded one (the fake-contacts switch). [fromStart]: the screen starts or refreshes, right
     * after loadPhonebook. Otherwise the change comes from elsewhere (search, a setting, a new
     * screen) and the check waits for the end of this main-thread turn, since the setting
     * listener that swaps the repository (ComApplication's) may run after the caller's.
     */
    fun updatePhonebook(fromStart: Boolean) {
        if (fromStart) update() else viewModelScope.launch(Dispatchers.Main) { update() }
    }

    /** On: a change in the contacts provider loads the phonebook again. */
    fun setAutoRefresh(on: Boolean) {
        observer?.let { app.contentResolver.unregisterContentObserver(it) }
        observer = if (!on) null else object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                if (repository != null) reload()
            }
        }.also { app.contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, it) }
    }

    fun search(query: String) {
        this.query = query
    }

    fun resetPhonebook() {
        load?.cancel()
        repository = null
        contacts = emptyList()
        locations.clear()
        state = State.IDLE
        publish()
    }

    /** Forgets the geocoder's answers: the next load asks again. */
    fun clearCache() {
        viewModelScope.launch(Dispatchers.IO) { locationDatabase.clearLocations() }
    }

    override fun onCleared() = setAutoRefresh(false)

    private fun update() = if (repository != null && get<ContactsRepository>() !== repository) reload() else refresh()

    private fun reload() {
        repository = null
        loadPhonebook()
    }

    /** Saves the accounts and groups; known groups keep the user's check, hide and colour, gone ones are deleted. */
    private suspend fun save(result: ContactsResult): Pair<List<ContactGroup>, List<Account>> {
        accountDatabase.saveAccounts(result.accounts)
        val known = groupDatabase.getAllGroups().first().associateBy { it.id }
        val merged = result.groups.map { g ->
            known[g.id]?.let { g.copy(isChecked = it.isChecked, isHidden = it.isHidden, color = it.color) } ?: g
        }
        val gone = known - merged.map { it.id }.toSet()
        gone.values.forEach { groupDatabase.deleteGroup(it) }
        groupDatabase.insertGroups(merged)
        return merged to accountDatabase.getAllAccounts().first()
    }

    /** Places [address] and keeps the answer, placed or not; a failed request is asked again next load. */
    @Suppress("DEPRECATION")
    private suspend fun geocode(address: String): ContactLocation {
        val place = try {
            Geocoder(app).getFromLocationName(address, 1)?.firstOrNull()
        } catch (e: IOException) {
            Logger.log("geocode: $e")
            return ContactLocation(address, 0.0, 0.0, false)
        }
        return ContactLocation(address, place?.latitude ?: 0.0, place?.longitude ?: 0.0, place != null)
            .also { locationDatabase.insertLocations(listOf(it)) }
    }

    private fun refresh() {
        if (repository != null) publish()
    }

    /**
     * Publishes the contacts shown: account on, in a checked group and no hidden one, matching the
     * search. Set, not posted: this runs on the main thread, and the screen must see every state.
     */
    private fun publish() {
        val byId = groups.associateBy { it.id }
        val shown = contacts.filter { c ->
            val inGroups = c.groupIds.mapNotNull { byId[it] }
            inGroups.any { it.isChecked } && inGroups.none { it.isHidden } &&
                accounts.none {
                    !it.isChecked && it.name == c.accountName.orEmpty() && it.type == c.accountType.orEmpty()
                } &&
                listOfNotNull(c.name, c.address, c.company).any { it.contains(query, ignoreCase = true) }
        }
        shown.forEach { c ->
            c.group = c.groupIds.firstNotNullOfOrNull { id -> byId[id]?.takeIf { it.isChecked } }
        }
        val localized = shown.mapNotNull { c ->
            locations[c.address]
                ?.takeIf { it.found }
                ?.let { MapMarkerItem(c, LatLng(it.lat, it.lng)) }
        }
        val addresses = contacts.map { it.address }.distinct()
        phonebook.value = Phonebook(
            state,
            localized,
            shown.filter { locations[it.address]?.found == false },
            groups,
            Phonebook.Stats(
                shown.size,
                shown.count { it.address !in locations },
                addresses.count { it !in locations },
            ),
        )
    }
}
