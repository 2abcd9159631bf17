package c7

import android.content.SharedPreferences
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

/** The map type setting: 0 normal, 1 satellite, 2 terrain, 3 hybrid. */
fun SharedPreferences.mapType() = getInt("KEY_MAP_TYPE", 0)

fun Int.toMapType() = when (this) {
    1 -> GoogleMap.MAP_TYPE_SATELLITE
    2 -> GoogleMap.MAP_TYPE_TERRAIN
    3 -> GoogleMap.MAP_TYPE_HYBRID
    else -> GoogleMap.MAP_TYPE_NORMAL
}

/** In dp. */
fun SharedPreferences.markerSize() = getInt("KEY_MARKER_SIZE", 40)

/** The marker's title also shows the company. */
fun displayCompany(prefs: SharedPreferences) = prefs.getBoolean("KEY_DISPLAY_COMPANY", false)

/** Bubble markers show the contact's photo where it has one. */
fun displayPhoto(prefs: SharedPreferences) = prefs.getBoolean("KEY_DISPLAY_PHOTO", true)

/** 0 pin, 1 round bubble with the contact's initials or photo. */
fun markerType(prefs: SharedPreferences) = prefs.getInt("KEY_MARKER_TYPE", 0)

/** How close, in dp on screen, markers are merged. */
enum class MergedMarkerDistance(val value: Int) { SMALL(25), MEDIUM(50), LARGE(100) }

fun mergedMarkerDistance(prefs: SharedPreferences) =
    MergedMarkerDistance.values()[prefs.getInt("KEY_MERGED_MARKER_DISTANCE", 1)]

fun position(prefs: SharedPreferences) =
    LatLng(prefs.getFloat("KEY_CAMERA_LAT", 0f).toDouble(), prefs.getFloat("KEY_CAMERA_LNG", 0f).toDouble())

/** NaN until a camera position was saved. */
fun zoom(prefs: SharedPreferences) = prefs.getFloat("KEY_CAMERA_ZOOM", Float.NaN)

fun setCameraPosition(prefs: SharedPreferences, camera: CameraPosition) = prefs.edit()
    .putFloat("KEY_CAMERA_LAT", camera.target.latitude.toFloat())
    .putFloat("KEY_CAMERA_LNG", camera.target.longitude.toFloat())
    .putFloat("KEY_CAMERA_ZOOM", camera.zoom)
    .apply()
