// Stand-in for the Maps SDK's GoogleMap: camera, padding, type, my-location flag and markers are
// kept in memory and drawn by its MapView; camera updates apply at once, then call the move and
// idle listeners.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1, MAP_TYPE_SATELLITE = 2, MAP_TYPE_TERRAIN = 3, MAP_TYPE_HYBRID = 4;

    public interface OnCameraIdleListener { void onCameraIdle(); }

    public interface OnCameraMoveListener { void onCameraMove(); }

    public interface SnapshotReadyCallback { void onSnapshotReady(Bitmap snapshot); }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    final MapView view;
    final Map<Marker, MarkerOptions> markers = new LinkedHashMap<>();
    final int[] padding = new int[4];
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocation;
    private OnCameraIdleListener idleListener;
    private OnCameraMoveListener moveListener;
    private InfoWindowAdapter adapter;
    private Marker infoMarker;
    private View infoWindow;

    GoogleMap(MapView view) { this.view = view; }

    public CameraPosition getCameraPosition() { return camera; }

    public void moveCamera(CameraUpdate u) {
        // The zoom is kept as given, where the library clamps it to the map's zoom range, and the
        // move and idle listeners run inside this call rather than later.
        camera = new CameraPosition(u.target, Float.isNaN(u.zoom) ? camera.zoom : u.zoom);
        view.invalidate();
        if (moveListener != null) moveListener.onCameraMove();
        if (idleListener != null) idleListener.onCameraIdle();
    }

    /**
     * This jumps at once; the library animates over time and calls the move listener repeatedly.
     */
    public void animateCamera(CameraUpdate u) { moveCamera(u); }

    public void setPadding(int left, int top, int right, int bottom) {
        System.arraycopy(new int[] {left, top, right, bottom}, 0, padding, 0, 4);
        view.invalidate();
    }

    public Projection getProjection() { return new Projection(this); }

    public int getMapType() { return mapType; }

    public void setMapType(int type) { mapType = type; view.invalidate(); }

    public boolean isMyLocationEnabled() { return myLocation; }

    /**
     * This only sets a flag; the library throws SecurityException when no location permission is
     * granted.
     */
    public void setMyLocationEnabled(boolean enabled) { myLocation = enabled; }

    public UiSettings getUiSettings() { return uiSettings; }

    public Marker addMarker(MarkerOptions o) {
        Marker m = new Marker(this, o);
        markers.put(m, o);
        view.invalidate();
        return m;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener l) { idleListener = l; }

    public void setOnCameraMoveListener(OnCameraMoveListener l) { moveListener = l; }

    public void setInfoWindowAdapter(InfoWindowAdapter a) { adapter = a; }

    /**
     * This calls back before returning; the library delivers the snapshot later.
     */
    public void snapshot(SnapshotReadyCallback callback) {
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        callback.onSnapshotReady(b);
    }

    // The stand-in's own members, for its Marker, its MapView and the tests.

    public List<Marker> getMarkers() { return new ArrayList<>(markers.keySet()); }

    public Marker getInfoWindowMarker() { return infoMarker; }

    public View getInfoWindow() { return infoWindow; }

    /** Lays the adapter's window out for the marker, as the renderer would to draw it; null hides it. */
    public void showInfoWindow(Marker m) {
        View w = m == null || adapter == null ? null : adapter.getInfoWindow(m);
        if (w == null && m != null && adapter != null) w = adapter.getInfoContents(m);
        if (w != null) {
            w.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            w.layout(0, 0, w.getMeasuredWidth(), w.getMeasuredHeight());
        }
        infoMarker = w == null ? null : m;
        infoWindow = w;
        view.invalidate();
    }

    public void removeMarker(Marker m) {
        markers.remove(m);
        if (m == infoMarker) showInfoWindow(null);
        view.invalidate();
    }
}
