// Stands in for starting the app on a device: the host's part only. Run with
// mvn -q test -Dtest=host.Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dcontacts=file.tsv
package host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.soltedex.contactsonmap.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Runs the app under Robolectric on a 360x640 dp xhdpi screen with contacts from the file in the
 * contacts property, prints what it shows, and saves a PNG screenshot of the window.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val file = File(System.getProperty("contacts") ?: "stubs/host/contacts.tsv")
        val activity = Host.start(Host.read(file))

        println("contacts file: $file")
        println("phonebook: ${Host.phonebook.value}")
        println("contact count: ${activity.findViewById<TextView>(R.id.contactCount).text}")
        val snack = activity.window.decorView.findViewById<TextView>(R.id.snackbar_text)
        println("snackbar: ${snack?.takeIf { it.isShown }?.text ?: "(none)"}")
        val warning = activity.findViewById<NavigationView>(R.id.navView).menu.findItem(R.id.nav_warning)
        println("warning item: " + if (warning.isVisible) "shown, \"${warning.title}\"" else "hidden")
        val markers = Host.map(activity).markers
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
