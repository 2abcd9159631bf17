// Stands in for starting the app on a device: the host's part only. Run with
// mvn -q test -Dtest=host.Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dcontacts=file.tsv
package host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.maps.GoogleMap
import com.google.android.material.navigation.NavigationView
import com.soltedex.contactsonmap.MainActivity
import com.soltedex.contactsonmap.R
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import phonebook.Phonebook
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [GeocoderStandIn::class], qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val file = File(System.getProperty("contacts") ?: "stubs/host/contacts.tsv")
        Host.install(RuntimeEnvironment.getApplication(), Host.read(file))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val phonebook = GlobalContext.get().get<MutableLiveData<Phonebook>>()
        Host.waitFor { phonebook.value?.state == Phonebook.State.DONE }

        println("contacts file: $file")
        println("phonebook: ${phonebook.value}")
        println("contact count: ${activity.findViewById<TextView>(R.id.contactCount).text}")
        val snack = activity.window.decorView.findViewById<TextView>(R.id.snackbar_text)
        println("snackbar: ${snack?.takeIf { it.isShown }?.text ?: "(none)"}")
        val warning = activity.findViewById<NavigationView>(R.id.navView).menu.findItem(R.id.nav_warning)
        println("warning item: " + if (warning.isVisible) "shown, \"${warning.title}\"" else "hidden")
        val map = MainActivity::class.java.getDeclaredField("googleMap")
            .apply { isAccessible = true }
            .get(activity) as GoogleMap?
        val markers = map?.markers.orEmpty()
        println("markers: ${markers.size}")
        for (m in markers) println("  ${m.title ?: "(no title)"} at ${m.position.latitude}, ${m.position.longitude}")

        val root: View = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screen.png (${root.width}x${root.height})")
    }
}
