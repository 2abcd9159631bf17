// Stands in for the device the app runs on: puts the host stand-ins in place (contacts provider,
// geocoder, a Play services package, the READ_CONTACTS grant).
package host

import android.Manifest
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.ContactsContract
import androidx.core.content.FileProvider
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.maps.GoogleMap
import com.soltedex.contactsonmap.MainActivity
import com.soltedex.contactsonmap.billing.localdb.LocalBillingDb
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import phonebook.Phonebook
import java.io.File
import kotlin.concurrent.thread

/** A contact of the device; [lat]/[lng] null: the geocoder can't place its address. */
data class HostContact(
    val name: String, val address: String, val lat: Double?, val lng: Double?,
    val company: String? = null, val note: String? = null, val group: String? = null, val account: String? = null,
)

object Host {
    lateinit var provider: ContactsProviderStandIn

    /** The phonebook that the app publishes. */
    val phonebook get() = GlobalContext.get().get<MutableLiveData<Phonebook>>()

    fun install(contacts: List<HostContact>) {
        val app = RuntimeEnvironment.getApplication()
        provider = Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
        contacts.forEach(provider::add)
        GeocoderStandIn.places.clear()
        GeocoderStandIn.calls.set(0)
        for (c in contacts) if (c.lat != null && c.lng != null) GeocoderStandIn.places[c.address] = c.lat to c.lng
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // a fresh device: the billing database and FileProvider's cached roots outlive an earlier run
        thread { LocalBillingDb.getInstance(app).clearAllTables() }.join()
        (FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
    }

    /** Starts the main screen on [contacts] and waits until its phonebook is done. */
    fun start(contacts: List<HostContact>): MainActivity {
        install(contacts)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .also { waitFor { phonebook.value?.state == Phonebook.State.DONE } }
    }

    /** The map that [activity] shows. */
    fun map(activity: MainActivity) = MainActivity::class.java.getDeclaredField("googleMap")
        .apply { isAccessible = true }
        .get(activity) as GoogleMap

    /** Runs the main looper until [condition] holds; fails after 20 s. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "not so after 20 s" }
            Thread.sleep(10)
        }
    }

    /**
     * One contact a line, tab-separated: name, address, lat, lng, [company, note, group, account];
     * # starts a comment.
     */
    fun read(file: File) = file.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { line ->
        val f = line.split('\t').map { it.trim().ifEmpty { null } }
        HostContact(
            f[0]!!, f[1]!!, f.getOrNull(2)?.toDouble(), f.getOrNull(3)?.toDouble(),
            f.getOrNull(4), f.getOrNull(5), f.getOrNull(6), f.getOrNull(7),
        )
    }
}
