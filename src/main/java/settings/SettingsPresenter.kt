/*
 * Binds each control of the settings panel to one preference key. The constructor sets every
 * control from its current value and then installs a listener that writes new values through save,
 * which also logs an analytics event with the key and value. Spinners store the selected position,
 * switches a boolean, and the seek bar stores its progress plus MIN_MARKER_SIZE.
 */
package settings

import analytics.AnalyticsEvent
import android.app.Activity
import android.content.SharedPreferences
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.Spinner
import androidx.core.content.edit
import c7.MergedMarkerDistance
import c7.displayCompany
import c7.displayPhoto
import c7.mapType
import c7.markerSize
import c7.markerType
import c7.mergedMarkerDistance
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent
import com.soltedex.contactsonmap.R
import prefs.AppPreferences
import prefs.DevPreferences

/** The settings panel of the main screen: each control writes its setting, which the map and MainActivity follow. */
class SettingsPresenter(
    activity: Activity,
    private val prefs: SharedPreferences,
    private val panel: View,
    private val analytics: FirebaseAnalytics
) {
    init {
        val res = activity.resources
        spinner(R.id.markerType, "KEY_MARKER_TYPE", markerType(prefs), res.getStringArray(R.array.marker_types).asList())
        spinner(R.id.mapType, "KEY_MAP_TYPE", prefs.mapType(), res.getStringArray(R.array.map_types).asList())
        // Stores the ordinal of the chosen distance; each label shows its value in dp.
        spinner(R.id.mergedMarkerDistance, "KEY_MERGED_MARKER_DISTANCE", mergedMarkerDistance(prefs).ordinal, MergedMarkerDistance.values().map { "${it.value} dp" })
        switch(R.id.displayCompany, "KEY_DISPLAY_COMPANY", displayCompany(prefs))
        switch(R.id.displayPhoto, "KEY_DISPLAY_PHOTO", displayPhoto(prefs))
        switch(R.id.displayCurrentPos, "KEY_DISPLAY_CURRENT_POS", AppPreferences.isMyLocationEnabled(prefs))
        switch(R.id.devMode, "KEY_DEV_MODE", DevPreferences.isDevMode(prefs))
        panel.findViewById<SeekBar>(R.id.markerSize).apply {
            // The bar counts from MIN_MARKER_SIZE: a size of 32 shows as progress 12.
            progress = prefs.markerSize() - MIN_MARKER_SIZE
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}
                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                // Saved only when the finger lifts, so one drag writes once and logs one event.
                override fun onStopTrackingTouch(seekBar: SeekBar?) = save("KEY_MARKER_SIZE", progress + MIN_MARKER_SIZE)
            })
        }
        // Closing only hides the panel; show() makes it visible again with the same controls.
        panel.findViewById<View>(R.id.closeSettings).setOnClickListener { panel.visibility = View.GONE }
    }

    fun show() {
        panel.visibility = View.VISIBLE
    }

    /** [current]: the setting's value as its reader gives it, so the defaults stay in one place. */
    private fun spinner(id: Int, key: String, current: Int, entries: List<String>) = panel.findViewById<Spinner>(id).apply {
        adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, entries)
        setSelection(current)
        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Selecting the stored position again (or current when nothing is stored) writes
                // nothing, so setting the initial selection or reselecting does not save or log.
                if (position != prefs.getInt(key, current)) save(key, position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun switch(id: Int, key: String, current: Boolean) = panel.findViewById<CompoundButton>(id).apply {
        isChecked = current
        // isChecked is set before the listener, so the initial value is not saved; every later
        // change is.
        setOnCheckedChangeListener { _, checked -> save(key, checked) }
    }

    private fun save(key: String, value: Any) {
        // Only Int and Boolean values are written here; any other type fails the cast.
        prefs.edit { if (value is Int) putInt(key, value) else putBoolean(key, value as Boolean) }
        // The parameter is the lowercased key, for example key_marker_size with "32".
        analytics.logEvent(AnalyticsEvent.USER_ACTION.key) { param(key.lowercase(), value.toString()) }
    }

    private companion object {
        const val MIN_MARKER_SIZE = 20
    }
}
