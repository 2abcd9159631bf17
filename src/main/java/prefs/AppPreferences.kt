/*
 * Reads and writes the app-start counter, the first-open time and the show-my-position flag, each
 * under its own preferences key.
 */
package prefs

import android.content.SharedPreferences
import androidx.core.content.edit

object AppPreferences {
    fun appStartedCount(prefs: SharedPreferences) = prefs.getInt("KEY_APP_STARTED_COUNT", 0)

    fun firstOpenTime(prefs: SharedPreferences) = prefs.getLong("KEY_FIRST_OPEN_TIME", 0)

    /** Counts one more start; the first one also records the time. */
    fun countAppStart(prefs: SharedPreferences) = prefs.edit {
        putInt("KEY_APP_STARTED_COUNT", appStartedCount(prefs) + 1)
        // The read happens before this edit is applied, so 0 means no start was recorded yet; the
        // first call stores count 1 and the time together.
        if (firstOpenTime(prefs) == 0L) putLong("KEY_FIRST_OPEN_TIME", System.currentTimeMillis())
    }

    fun isMyLocationEnabled(prefs: SharedPreferences) = prefs.getBoolean("KEY_DISPLAY_CURRENT_POS", false)

    fun setMyLocationEnabled(prefs: SharedPreferences, enabled: Boolean) =
        prefs.edit { putBoolean("KEY_DISPLAY_CURRENT_POS", enabled) }
}
