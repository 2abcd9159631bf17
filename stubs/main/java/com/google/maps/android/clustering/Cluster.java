// Stand-in for android-maps-utils' Cluster: items merged at the position of the first.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;
import java.util.List;

public final class Cluster<T extends ClusterItem> {
    private final LatLng position;
    private final List<T> items;

    public Cluster(LatLng position, List<T> items) {
        this.position = position;
        this.items = items;
    }

    public LatLng getPosition() { return position; }

    public List<T> getItems() { return items; }

    public int getSize() { return items.size(); }
}
