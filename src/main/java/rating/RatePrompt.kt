package rating

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.soltedex.contactsonmap.R

/**
 * Asks for a store rating once the app was installed [setInstallDays] days ago and launched
 * [setLaunchTimes] times. "Later" starts the launch count again; "Rate" ends the asking.
 */
object RatePrompt {
    private lateinit var prefs: SharedPreferences
    private var installDays = 10
    private var launchTimes = 10

    fun with(context: Context) = apply { prefs = context.getSharedPreferences("rate_prompt", Context.MODE_PRIVATE) }

    fun setInstallDays(days: Int) = apply { installDays = days }

    fun setLaunchTimes(times: Int) = apply { launchTimes = times }

    /** Counts this launch and keeps the time of the first one. */
    fun monitor() = prefs.edit()
        .putLong("install_time", prefs.getLong("install_time", System.currentTimeMillis()))
        .putInt("launches", prefs.getInt("launches", 0) + 1)
        .apply()

    fun showRateDialogIfMeetsConditions(activity: Activity) {
        if (prefs.getBoolean("rated", false) || prefs.getInt("launches", 0) < launchTimes ||
            System.currentTimeMillis() - prefs.getLong("install_time", 0) < installDays * 86_400_000L
        ) return
        AlertDialog.Builder(activity)
            .setMessage(R.string.rate_message)
            .setPositiveButton(R.string.rate) { _, _ ->
                prefs.edit().putBoolean("rated", true).apply()
                val uri = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName)
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
            .setNegativeButton(R.string.later) { _, _ -> prefs.edit().putInt("launches", 0).apply() }
            .show()
    }
}
