// Stand-in for android-maps-utils' ClusterManager: keeps the items; on cluster() and each time the
// camera comes to rest, at once, the algorithm merges them at the camera's zoom and the renderer
// draws the result.
package com.google.maps.android.clustering;

import android.content.Context;
import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.algo.NonHierarchicalViewBasedAlgorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener {
    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private NonHierarchicalViewBasedAlgorithm<T> algorithm;
    private DefaultClusterRenderer<T> renderer;

    public ClusterManager(Context context, GoogleMap map) { this.map = map; }

    public void setAlgorithm(NonHierarchicalViewBasedAlgorithm<T> algorithm) { this.algorithm = algorithm; }

    public NonHierarchicalViewBasedAlgorithm<T> getAlgorithm() { return algorithm; }

    public void setRenderer(DefaultClusterRenderer<T> renderer) { this.renderer = renderer; }

    public void addItems(Collection<T> c) { items.addAll(c); }

    public void clearItems() { items.clear(); }

    public void cluster() { renderer.onClustersChanged(algorithm.getClusters(items, map.getCameraPosition())); }

    @Override
    public void onCameraIdle() { cluster(); }
}
