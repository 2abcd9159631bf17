package prefs

import android.content.SharedPreferences

/** The group list's order: 1 by name, 0 by count. */
object SortPreferences {
    private const val KEY_SORT_MODE = "KEY_SORT_MODE"

    fun getSortMode(prefs: SharedPreferences) = prefs.getInt(KEY_SORT_MODE, 0)

    fun setSortMode(prefs: SharedPreferences, mode: Int) = prefs.edit().putInt(KEY_SORT_MODE, mode).apply()
}
