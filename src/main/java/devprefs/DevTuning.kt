package devprefs

import android.content.SharedPreferences
import logging.Logger
import prefs.DevPreferences

/** In dev mode the log also keeps the debug messages. */
fun SharedPreferences.applyDevTuning() {
    Logger.debugEnabled = DevPreferences.isDevMode(this)
}
