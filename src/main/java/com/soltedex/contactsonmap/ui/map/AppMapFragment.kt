/*
 * Hosts a Google map view in a fragment and connects it to the contact markers, clustering, the
 * location layer and preferences. The fragment forwards the map view's lifecycle to it by hand.
 * When getMapAsync delivers the map, onMapReady builds the cluster manager, then the MapController
 * that uses it, then the location tracker. Only after that does it start observing the
 * activity-scoped view model, whose states are stored and passed to the controller. Preference
 * changes are heard between onViewCreated and onDestroyView and update the map live, while info
 * window actions are logged to analytics and forwarded to the activity's OnMapContactListener.
 */
package com.soltedex.contactsonmap.ui.map

import a6.MapViewModel
import a6.toLatLng
import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import app.OnMapContactListener
import c7.mapType
import c7.markerSize
import c7.mergedMarkerDistance
import c7.position
import c7.toMapType
import c7.zoom
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.crashlytics.FirebaseCrashlytics
import analytics.AnalyticsEvent
import contacts.ContactsRepository
import databinding.FragmentAppMapBinding
import model.Contact
import l7.LocationHelper
import l7.LocationTracker
import l7.MapController
import logging.Logger
import org.koin.android.ext.android.inject
import prefs.AppPreferences
import n7.InfoWindowAdapter
import q6.MapMarkerItem
import q6.MapViewState
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.algo.NonHierarchicalViewBasedAlgorithm

class AppMapFragment :
    Fragment(),
    OnSharedPreferenceChangeListener {
    /**
     * Holds the latest state emitted by the view model. It stays null until the first emission and
     * is read by the info window listener to look up markers.
     */
    private var viewState: MapViewState? =
        null
    private var map: GoogleMap? = null
    private var mapController: MapController? = null
    private var clusterManager: ClusterManager<MapMarkerItem>? = null
    private var locationTracker: LocationTracker? = null
    /**
     * Holds the hosting activity as the callback target. It is set in onAttach only for activity
     * contexts and cleared in onDetach, so every use goes through a null check.
     */
    private var activityApi: OnMapContactListener? = null

    private var binding: FragmentAppMapBinding? = null

    /**
     * Scoped to the activity, so this fragment shares one view model instance with the activity.
     */
    private val viewModel: MapViewModel by activityViewModels()

    // Map updates were paused on low memory and are resumed in onResume
    private var restartOnResume = false

    /**
     * Restored from saved state in onCreate and read once, when onMapReady builds the
     * LocationTracker.
     */
    private var trackMyPosition = false

    private val preferences: SharedPreferences by inject()
    private val contactRepository: ContactsRepository by inject()
    private val analytics: FirebaseAnalytics by inject()

    /**
     * Map updates are paused only when the fragment is not resumed at the time, and the flag makes
     * the next onResume restart them. When the fragment is resumed, only the log entries are
     * written.
     */
    fun handleLowMemory() {
        super.onLowMemory()
        val paused = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED).not()
        Logger.debug("onLowMemory2: $paused")
        if (paused) {
            restartOnResume = true
            pauseMapUpdates()
        }
        FirebaseCrashlytics.getInstance().log("onLowMemory2")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A view made again replaces the binding, so the map view of the old one is destroyed first.
        binding?.mapView?.onDestroy()
        binding = FragmentAppMapBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroy() {
        super.onDestroy()
        binding!!.mapView.onDestroy()
    }

    /**
     * Undoes the setup from onViewCreated and onMapReady. It removes the preference listener and
     * releases the controller and tracker built for this view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        preferences.unregisterOnSharedPreferenceChangeListener(this)
        mapController?.release()
        locationTracker?.stop()
    }

    override fun onDetach() {
        super.onDetach()
        activityApi = null
    }

    override fun onPause() {
        super.onPause()
        binding!!.mapView.onPause()
    }

    override fun onResume() {
        super.onResume()
        binding!!.mapView.onResume()
        // Updates are resumed only if handleLowMemory paused them. The flag is then cleared so a
        // later resume does not repeat this.
        if (restartOnResume) {
            mapController?.resumeUpdates()
            restartOnResume = false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The tracking state is saved under the key that onCreate reads back. Nothing is saved if
        // the map never became ready.
        locationTracker?.let {
            outState.putBoolean("KEY_TRACK_MY_POSITION", it.tracking)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The map view's lifecycle is forwarded by hand: it is created with the saved state and
        // resumed at once, then the map is requested and arrives later in onMapReady.
        binding!!.mapView.onCreate(savedInstanceState)
        binding!!.mapView.onResume()
        binding!!.mapView.getMapAsync { onMapReady(it) }
        // This registration is paired with the unregister call in onDestroyView.
        preferences.registerOnSharedPreferenceChangeListener(this)
    }

    fun moveToCurrentLocation() {
        // Does nothing if the map is not ready yet or the controller has no position.
        val position = mapController?.currentPosition() ?: return
        map?.animateCamera(CameraUpdateFactory.newLatLng(position))
    }

    fun moveToLastLocation() {
        val lastPosition = mapController?.lastPosition() ?: return
        map?.animateCamera(CameraUpdateFactory.newLatLng(lastPosition))
    }

    private fun onMapReady(googleMap: GoogleMap) {
        // An attached activity is needed as the context for permission checks and for
        // LocationHelper. Without one, the delivered map is ignored and nothing is set up.
        val context = activity ?: return

        this.map = googleMap
        activityApi?.onMapReady(googleMap)

        googleMap.uiSettings.isMyLocationButtonEnabled = true

        // The location layer is enabled only when both fine and coarse permissions are granted.
        // Otherwise both permissions are requested with request code 2, the same code the
        // preference handler uses.
        if (AppPreferences.isMyLocationEnabled(preferences)) {
            if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                    context,
                    "android.permission.ACCESS_FINE_LOCATION"
                ) &&
                PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                    context,
                    "android.permission.ACCESS_COARSE_LOCATION"
                )
            ) {
                googleMap.isMyLocationEnabled = true
            } else {
                ActivityCompat.requestPermissions(
                    context,
                    arrayOf(
                        "android.permission.ACCESS_COARSE_LOCATION",
                        "android.permission.ACCESS_FINE_LOCATION"
                    ),
                    2
                )
            }
        }
        googleMap.mapType = preferences.mapType().toMapType()
        // A NaN stored zoom sends the camera to LocationHelper's location and zoom instead of to
        // the stored position and zoom.
        if (zoom(preferences).isNaN()) {
            val locationHelper = LocationHelper(context)
            val lastLocation = locationHelper.location()
            val zoom = locationHelper.zoom()
            googleMap.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    lastLocation.toLatLng(),
                    zoom
                )
            )
        } else {
            Logger.debug("Move according to setting")
            Logger.debug(" Settings.getZoom() " + zoom(preferences))
            googleMap.moveCamera(
                CameraUpdateFactory.newLatLngZoom(position(preferences), zoom(preferences))
            )
        }

        // The cluster manager must exist before MapController, which takes it. It is also set as
        // the camera idle listener, so clusters are recomputed each time the camera stops.
        clusterManager =
            ClusterManager<MapMarkerItem>(context.applicationContext, googleMap)
        configureClusterManager(clusterManager!!)

        mapController =
            MapController(
                context.applicationContext,
                preferences,
                googleMap,
                clusterManager!!,
                contactRepository
            )
        googleMap.setOnCameraIdleListener(clusterManager)

        // The info window adapter is built only when the activity supplies a wrapper layout, and
        // it reports user actions through infoWindowListener.
        activityApi?.getMapWrapperLayout()?.let {
            it.setMap(googleMap)
            val adapter =
                InfoWindowAdapter(it.context, it, mapController!!, infoWindowListener)
            mapController!!.setInfoWindowAdapter(adapter)
        }
        locationTracker = LocationTracker(googleMap, trackMyPosition)
        // The controller gets the stored view state before it starts. On the first map ready this
        // is null, because observation only begins just below.
        mapController!!.setViewState(viewState)
        mapController!!.start()
        // Observation starts last, so every emission finds the controller already in place.
        observeViewState()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            if (context is FragmentActivity) {
                // Only activity contexts are cast. If the activity does not implement
                // OnMapContactListener, the failure is rethrown with a clearer message.
                activityApi = context as OnMapContactListener
            }
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement OnMapContactListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            // Defaults to false when the key is absent.
            trackMyPosition = it.getBoolean("KEY_TRACK_MY_POSITION", false)
        }
    }

    /**
     * Only these four keys have a live effect, and any other key is ignored. Each branch does
     * nothing if the map or its helpers have not been built yet.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when (key) {
            "KEY_MAP_TYPE" -> {
                map?.mapType = sharedPreferences.mapType().toMapType()
            }
            "KEY_MARKER_SIZE" -> {
                mapController?.setMarkerSize(sharedPreferences.markerSize())
            }
            "KEY_DISPLAY_CURRENT_POS" -> {
                val googleMap = map ?: return
                activity?.let { localContext ->
                    if (PackageManager.PERMISSION_GRANTED ==
                        ContextCompat.checkSelfPermission(
                            localContext,
                            "android.permission.ACCESS_FINE_LOCATION"
                        ) &&
                        PackageManager.PERMISSION_GRANTED ==
                        ContextCompat.checkSelfPermission(
                            localContext,
                            "android.permission.ACCESS_COARSE_LOCATION"
                        )
                    ) {
                        // With both permissions granted, the layer simply follows the preference,
                        // on or off. Because let is inline, this return leaves the whole method.
                        googleMap.isMyLocationEnabled =
                            AppPreferences.isMyLocationEnabled(sharedPreferences)
                        return
                    }

                    // Without permission, a request is made only when the layer was switched on,
                    // since switching it off needs no permission.
                    if (AppPreferences.isMyLocationEnabled(sharedPreferences)) {
                        ActivityCompat.requestPermissions(
                            localContext,
                            arrayOf(
                                "android.permission.ACCESS_COARSE_LOCATION",
                                "android.permission.ACCESS_FINE_LOCATION"
                            ),
                            2
                        )
                    }
                }
            }
            "KEY_MERGED_MARKER_DISTANCE" -> {
                // Changes the algorithm already set in configureClusterManager instead of building
                // a new one.
                clusterManager?.algorithm?.apply {
                    setMaxDistanceBetweenClusteredItems(mergedMarkerDistance(sharedPreferences).value)
                }
            }
        }
    }

    private fun observeViewState() {
        // Bound to the view lifecycle, so the observer goes away with the view. Each value is
        // logged, stored and forwarded, and a refresh is requested only when the value is
        // non-null.
        viewModel.viewState.observe(
            viewLifecycleOwner
        ) {
            FirebaseCrashlytics.getInstance().log("observe: $it")
            viewState = it
            Logger.debug("observe: $it")
            mapController?.setViewState(viewState)
            if (viewState != null) {
                mapController?.refreshIfViewStateAvailable()
            }
        }
    }

    fun focusMarker(marker: MapMarkerItem) {
        // Zooms the camera to a fixed level of 14 on the marker and marks it selected in the
        // controller.
        map?.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.position, 14.0f))
        mapController?.selectMarker(marker)
    }

    /**
     * Bridges info window actions to the activity. Most actions first log a user action event with
     * a parameter naming the action and the value 0, but share and unpin are forwarded without
     * logging.
     */
    private val infoWindowListener = object : InfoWindowAdapter.Listener {
        override fun onZoomToContact(contact: Contact) {
            analytics.logEvent(AnalyticsEvent.USER_ACTION.key) {
                param("infowindow_zoom_on_contact", 0L)
            }
            // Does nothing when there is no view state or no marker for the contact.
            val marker = viewState?.findMarker(contact)
            if (marker != null) {
                focusMarker(marker)
            }
        }

        override fun onOpenContact(contact: Contact) {
            analytics.logEvent(AnalyticsEvent.USER_ACTION.key) {
                param("infowindow_open_contact", 0L)
            }
            activityApi?.onOpenContact(contact)
        }

        override fun onShowContactList(contacts: List<Pair<Contact, LatLng>>) {
            analytics.logEvent(AnalyticsEvent.USER_ACTION.key) {
                param("infowindow_show_contact_as_list", 0L)
            }
            activityApi?.onShowContactList(contacts)
        }

        override fun onStartNavigation(contact: Contact) {
            analytics.logEvent(AnalyticsEvent.USER_ACTION.key) {
                param("infowindow_start_navigation", 0L)
            }
            activityApi?.onStartNavigation(contact)
        }

        override fun onPinContact(contact: Contact) {
            analytics.logEvent(AnalyticsEvent.USER_ACTION.key) {
                param("infowindow_pin_contact", 0L)
            }
            activityApi?.onPinContact(contact)
        }

        override fun onShowContactNote(contact: Contact) {
            analytics.logEvent(AnalyticsEvent.USER_ACTION.key) {
                param("infowindow_show_contact_note", 0L)
            }
            activityApi?.onShowContactNote(contact)
        }

        override fun onShareContact(contact: Contact) {
            activityApi?.onShareContact(contact)
        }

        override fun onUnpinContact(contact: Contact) {
            activityApi?.onUnpinContact(contact)
        }
    }

    fun pauseMapUpdates() {
        mapController?.pauseUpdates()
    }

    /**
     * Sizes the clustering view in dp and enlarges each side by the shorter side. For example, a
     * 720 x 1280 px screen at density 2.0 gives 360 x 640 dp and an additionalPart of 360, so the
     * algorithm covers 720 x 1000 dp. The merge distance is read from preferences here and can
     * later change in onSharedPreferenceChanged.
     */
    private fun configureClusterManager(clusterManager: ClusterManager<MapMarkerItem>) {
        val metrics = resources.displayMetrics
        val density = metrics.density
        // toInt truncates toward zero, so fractional dp values are dropped.
        val heightDp = (metrics.heightPixels / density).toInt()
        val widthDp = (metrics.widthPixels / density).toInt()
        val additionalPart = minOf(widthDp, heightDp)

        val clusterAlgorithm =
            NonHierarchicalViewBasedAlgorithm<MapMarkerItem>(
                widthDp + additionalPart,
                heightDp + additionalPart
            ).also {
                it.setMaxDistanceBetweenClusteredItems(mergedMarkerDistance(preferences).value)
            }
        val msg =
            "heightDp $heightDp widthDp $widthDp additionalPart $additionalPart"
        FirebaseCrashlytics.getInstance().log(msg)
        Logger.info(msg)
        clusterManager.setAlgorithm(clusterAlgorithm)
    }
}
