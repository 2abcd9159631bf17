/*
 * Keeps a clustered marker layer in step with a MapViewState. setViewState only stores the state;
 * refreshIfViewStateAvailable replaces the cluster manager's items with its markers and
 * reclusters. The inner renderer builds every icon from the preferences at drawing time, so a
 * recluster repaints with the current settings. The paused flag is set by pauseUpdates or release
 * and cleared only by a refresh, and while it is set the renderer drops cluster changes. step
 * walks the markers in a circle from the focused one, and itemsOf and iconSize serve the info
 * window adapter.
 */
package l7

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import c7.displayCompany
import c7.displayPhoto
import c7.markerSize
import c7.markerType
import c7.setCameraPosition
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import contacts.ContactsRepository
import image.BitmapManager
import model.ContactGroup
import n7.InfoWindowAdapter
import q6.MapMarkerItem
import q6.MapViewState

/**
 * Draws the view state's markers through [clusterManager], with icons that follow the marker
 * settings, and saves the camera to the settings when it moves. Paused, it draws nothing until the
 * next refresh or resume.
 */
class MapController(
    private val context: Context,
    private val preferences: SharedPreferences,
    private val googleMap: GoogleMap,
    private val clusterManager: ClusterManager<MapMarkerItem>,
    contactsRepository: ContactsRepository,
) {
    private val bitmapManager = BitmapManager()
    private val renderer = Renderer()
    private var viewState: MapViewState? = null
    private var paused = false
    private var focused: MapMarkerItem? = null
    /**
     * Read once here; after that only setMarkerSize changes it, so a later edit of the setting
     * reaches the icons only through that call.
     */
    private var markerSize = preferences.markerSize()

    init {
        // Installed before start() can add items and cluster, so the first drawing already uses
        // the icons built below.
        clusterManager.setRenderer(renderer)
    }

    fun start() {
        // Writes the camera on every move; release() removes this listener, so a released
        // controller stores nothing more.
        googleMap.setOnCameraMoveListener { setCameraPosition(preferences, googleMap.cameraPosition) }
        // Draws right away if setViewState came first; otherwise nothing is drawn until a state is
        // set and a refresh is asked for.
        refreshIfViewStateAvailable()
    }

    fun release() {
        paused = true
        googleMap.setOnCameraMoveListener(null)
    }

    fun pauseUpdates() {
        paused = true
    }

    fun resumeUpdates() = refreshIfViewStateAvailable()

    /**
     * Stores only; the map changes at the next refresh or resume.
     */
    fun setViewState(viewState: MapViewState?) {
        this.viewState = viewState
    }

    fun refreshIfViewStateAvailable() {
        // With no state yet this returns early and leaves paused as it was.
        val state = viewState ?: return
        // Cleared before cluster() so that onClustersChanged lets this drawing through.
        paused = false
        clusterManager.clearItems()
        clusterManager.addItems(state.markers)
        clusterManager.cluster()
    }

    fun setMarkerSize(size: Int) {
        markerSize = size
        // Reclusters so that the renderer rebuilds the icons, which read the new size through
        // iconSize().
        clusterManager.cluster()
    }

    fun selectMarker(marker: MapMarkerItem) {
        focused = marker
        // getMarker gives null when the item is not drawn as its own marker, for example inside a
        // cluster; then only the focus moves.
        renderer.getMarker(marker)?.showInfoWindow()
    }

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter) = googleMap.setInfoWindowAdapter(adapter)

    /** Next: the marker after the one last focused, which becomes focused. */
    fun currentPosition() = step(1)

    /** Previous: the marker before the one last focused, which becomes focused. */
    fun lastPosition() = step(-1)

    private fun step(by: Int): LatLng? {
        // A null state or an empty marker list gives null and leaves the focus unchanged.
        val markers = viewState?.markers?.ifEmpty { null } ?: return null
        // i is -1 when nothing is focused or the focused contact is no longer in the list.
        val i = markers.indexOfFirst { it.contact.id == focused?.contact?.id }
        // With 3 markers and i = -1: by 1 gives floorMod(0, 3) = 0, the first marker; by -1 gives
        // floorMod(-1, 3) = 2, the last. From i = 2, by 1 wraps to 0.
        val index = Math.floorMod(if (i < 0 && by < 0) by else i + by, markers.size)
        focused = markers[index]
        return markers[index].position
    }

    /** The contacts that [marker] stands for; null for a marker of another kind. */
    fun itemsOf(marker: Marker): List<MapMarkerItem>? = renderer.getCluster(marker)?.items

    /** The side of the marker icons in pixels. */
    fun iconSize() = (markerSize * context.resources.displayMetrics.density).toInt()

    /**
     * Inner, so it can read paused, preferences, bitmapManager and iconSize().
     */
    private inner class Renderer : DefaultClusterRenderer<MapMarkerItem>(context, googleMap, clusterManager) {
        override fun onBeforeClusterItemRendered(item: MapMarkerItem, options: MarkerOptions) {
            val contact = item.contact
            // With the setting on and a company known, the title reads "Alan (GC&CS)".
            if (displayCompany(preferences) && contact.company != null) {
                options.title("${contact.name} (${contact.company})")
            }
            // Type 1 draws the contact's picture; any other value draws a disc in the group's
            // colour, or the default colour when there is no group.
            val bitmap = if (markerType(preferences) == 1) {
                bitmapManager.createContactBitmap(contact, iconSize(), iconSize(), displayPhoto(preferences))
            } else {
                bitmapManager.createDisc(contact.group?.color ?: ContactGroup.DEFAULT_COLOR, "", iconSize())
            }
            options.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
        }

        override fun onBeforeClusterRendered(cluster: Cluster<MapMarkerItem>, options: MarkerOptions) {
            // A merged marker is a dark grey disc labelled with its number of contacts, the same
            // size as single icons.
            val disc = bitmapManager.createDisc(Color.DKGRAY, "${cluster.size}", iconSize())
            options.icon(BitmapDescriptorFactory.fromBitmap(disc))
        }

        override fun onClustersChanged(clusters: List<Cluster<MapMarkerItem>>) {
            // While paused the new clusters are not applied and the map keeps what it showed; the
            // next refresh clears paused before reclustering, so that drawing goes through.
            if (!paused) super.onClustersChanged(clusters)
        }
    }
}
