/*
 * Pushes phonebook sizes and settings to analytics as user properties, and shares files through a
 * chooser. Shared files are exposed as content URIs from the app's FileProvider. Every share
 * intent carries a read-URI grant so that the receiving app can open them.
 */
package app

import analytics.AnalyticsEvent
import analytics.EventTracker
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import androidx.core.content.FileProvider
import phonebook.Phonebook
import java.io.File

/** Analytics properties of the phonebook and settings, and sharing through the app's FileProvider. */
object ShareHelper {
    fun trackPhonebook(tracker: EventTracker, phonebook: Phonebook) {
        tracker.setIntProperty(AnalyticsEvent.CONTACT_COUNT, phonebook.stats.contactCount)
        tracker.setIntProperty(AnalyticsEvent.UNLOCALIZED_COUNT, phonebook.unlocalizedContacts.size)
        tracker.setIntProperty(AnalyticsEvent.GROUP_COUNT, phonebook.groups.size)
    }

    /** Tracks each Int or Boolean setting that is set and whose key, less "KEY_", names an event. */
    fun trackPreferences(tracker: EventTracker, prefs: SharedPreferences) = prefs.all.forEach { (key, value) ->
        val event = AnalyticsEvent.values().find { "KEY_${it.name}" == key }
        // A setting stored under a key such as KEY_MAP_TYPE maps to the event MAP_TYPE; values of
        // other types and keys with no matching event are skipped.
        if (event != null && value is Int) tracker.setIntProperty(event, value)
        if (event != null && value is Boolean) tracker.setBooleanProperty(event, value)
    }

    fun shareSnapshot(context: Context, bitmap: Bitmap?) {
        val file = File(context.cacheDir, "snapshot.png")
        // Each snapshot overwrites the same cache file; with a null bitmap the method returns here
        // and nothing is shared.
        file.outputStream().use { bitmap?.compress(Bitmap.CompressFormat.PNG, 100, it) ?: return }
        val intent = Intent(Intent.ACTION_SEND)
            .setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, uri(context, file))
        share(context, intent, null)
    }

    /**
     * Sends all the files in one ACTION_SEND_MULTIPLE intent; the subject serves as both the
     * subject extra and the chooser title.
     */
    fun shareFiles(context: Context, subject: String, files: List<File>) = share(
        context,
        Intent(Intent.ACTION_SEND_MULTIPLE)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, files.mapTo(ArrayList()) { uri(context, it) }),
        subject
    )

    /**
     * The grant flag on the target intent lets the chosen app read the FileProvider URIs in
     * EXTRA_STREAM.
     */
    private fun share(context: Context, intent: Intent, title: String?) =
        context.startActivity(Intent.createChooser(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), title))

    /**
     * The authority must match the provider's declared authority, and the file must lie under a
     * path that provider exposes, or getUriForFile throws.
     */
    private fun uri(context: Context, file: File) =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}
