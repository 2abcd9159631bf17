// Stand-in for android-maps-utils' NonHierarchicalViewBasedAlgorithm. Of the items inside the view
// (its size in dp around the camera target), each one not yet taken gathers the items within the
// max distance, in dp at the camera's zoom (Web Mercator, a 256 dp world at zoom 0); a taken item
// moves over when the new one is nearer.
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NonHierarchicalViewBasedAlgorithm<T extends ClusterItem> {
    private final int width, height;
    private int maxDistance = 100;

    public NonHierarchicalViewBasedAlgorithm(int viewWidthDp, int viewHeightDp) {
        width = viewWidthDp;
        height = viewHeightDp;
    }

    public void setMaxDistanceBetweenClusteredItems(int dp) { maxDistance = dp; }

    public List<Cluster<T>> getClusters(Collection<T> items, CameraPosition camera) {
        double scale = 256 * Math.pow(2, camera.zoom);
        double[] c = dp(camera.target, scale);
        Map<T, double[]> in = new LinkedHashMap<>();
        for (T t : items) {
            double[] p = dp(t.getPosition(), scale);
            if (Math.abs(p[0] - c[0]) <= width / 2.0 && Math.abs(p[1] - c[1]) <= height / 2.0) in.put(t, p);
        }
        List<Cluster<T>> clusters = new ArrayList<>();
        Map<T, Cluster<T>> owner = new HashMap<>();
        Map<T, Double> best = new HashMap<>();
        for (T seed : in.keySet()) {
            if (owner.containsKey(seed)) continue;
            Cluster<T> cluster = new Cluster<>(seed.getPosition(), new ArrayList<>());
            clusters.add(cluster);
            for (T t : in.keySet()) {
                double d = Math.hypot(in.get(t)[0] - in.get(seed)[0], in.get(t)[1] - in.get(seed)[1]);
                Double old = best.get(t);
                if (d > maxDistance || old != null && old <= d) continue;
                if (old != null) owner.get(t).getItems().remove(t);
                best.put(t, d);
                owner.put(t, cluster);
                cluster.getItems().add(t);
            }
        }
        return clusters;
    }

    private static double[] dp(LatLng p, double scale) {
        return new double[] {Projection.x(p) * scale, Projection.y(p) * scale};
    }
}
