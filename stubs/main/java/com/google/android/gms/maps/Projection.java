// Stand-in for the Maps SDK's Projection: Web Mercator, a 256 dp wide world at zoom 0, the camera
// target at the centre of the padded view.
package com.google.android.gms.maps;

import android.graphics.Point;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final GoogleMap map;

    Projection(GoogleMap map) { this.map = map; }

    public Point toScreenLocation(LatLng p) {
        CameraPosition c = map.getCameraPosition();
        MapView v = map.view;
        int[] pad = map.padding;
        double scale = 256 * v.getResources().getDisplayMetrics().density * Math.pow(2, c.zoom);
        return new Point(
                (int) Math.round((x(p) - x(c.target)) * scale + (pad[0] + v.getWidth() - pad[2]) / 2.0),
                (int) Math.round((y(p) - y(c.target)) * scale + (pad[1] + v.getHeight() - pad[3]) / 2.0));
    }

    public static double x(LatLng p) { return p.longitude / 360 + 0.5; }

    public static double y(LatLng p) {
        double s = Math.sin(Math.toRadians(p.latitude));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }
}
