// Stand-in for android-maps-utils' DefaultClusterRenderer: replaces the map's markers by one per
// cluster, an item's own marker when it stands alone.
package com.google.maps.android.clustering.view;

import android.content.Context;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    private final Map<Marker, Cluster<T>> markers = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) { this.map = map; }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions options) {}

    /**
     * This is empty here; the library's version sets an icon showing the cluster's size.
     */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions options) {}

    public void onClustersChanged(List<Cluster<T>> clusters) {
        for (Marker m : markers.keySet()) m.remove();
        markers.clear();
        for (Cluster<T> c : clusters) {
            MarkerOptions o = new MarkerOptions().position(c.getPosition());
            // Two items already make a cluster marker here; by default the library does so only
            // from four.
            if (c.getSize() > 1) onBeforeClusterRendered(c, o);
            else onBeforeClusterItemRendered(c.getItems().get(0), o.title(c.getItems().get(0).getTitle()));
            markers.put(map.addMarker(o), c);
        }
    }

    public Marker getMarker(T item) {
        for (Map.Entry<Marker, Cluster<T>> e : markers.entrySet()) {
            if (e.getValue().getSize() == 1 && e.getValue().getItems().get(0) == item) return e.getKey();
        }
        return null;
    }

    /** The stand-in's own, for a marker that stands for one item or more. */
    public Cluster<T> getCluster(Marker m) { return markers.get(m); }
}
