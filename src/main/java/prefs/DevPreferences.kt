/*
 * Reads the developer-mode flag and reads and writes the fake-contacts flag, both false by
 * default.
 */
package prefs

import android.content.SharedPreferences
import androidx.core.content.edit

object DevPreferences {
    fun isDevMode(prefs: SharedPreferences) = prefs.getBoolean("KEY_DEV_MODE", false)

    fun useFakeContacts(prefs: SharedPreferences) = prefs.getBoolean("KEY_DEV_USE_FAKE_CONTACT", false)

    fun setUseFakeContacts(prefs: SharedPreferences, on: Boolean) = prefs.edit { putBoolean("KEY_DEV_USE_FAKE_CONTACT", on) }
}
