// Stands in for the device the app runs on: puts the host stand-ins in place (contacts provider,
// geocoder, a Play services package, the READ_CONTACTS grant).
package host

import android.Manifest
import android.app.Application
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.ContactsContract
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A contact of the device; [lat]/[lng] null: the geocoder can't place its address. */
data class HostContact(
    val name: String, val address: String, val lat: Double?, val lng: Double?,
    val company: String? = null, val note: String? = null, val group: String? = null, val account: String? = null,
)

object Host {
    lateinit var provider: ContactsProviderStandIn

    fun install(app: Application, contacts: List<HostContact>) {
        provider = Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
        contacts.forEach(provider::add)
        GeocoderStandIn.places.clear()
        GeocoderStandIn.calls.set(0)
        for (c in contacts) if (c.lat != null && c.lng != null) GeocoderStandIn.places[c.address] = c.lat to c.lng
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // a fresh device: FileProvider's cached roots may still name an earlier run's data folder
        (FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
    }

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
