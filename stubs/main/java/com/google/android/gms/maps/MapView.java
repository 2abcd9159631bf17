// Stand-in for the Maps SDK's MapView: hands its GoogleMap out on the main thread's next turn;
// draws the map type's colour, the markers' icons (anchored at their bottom centre) and the shown
// info window above its marker.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapView extends FrameLayout {
    private static final int[] COLORS = {0, 0xFFF2EFE9, 0xFF3B5E3B, 0xFFE4E2C9, 0xFF55704F};
    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * This and the three lifecycle methods below do nothing here; the library's MapView needs its
     * host's lifecycle calls forwarded to work.
     */
    public void onCreate(Bundle savedInstanceState) {}

    public void onResume() {}

    public void onPause() {}

    public void onDestroy() {}

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(COLORS[map.getMapType()]);
        Projection projection = map.getProjection();
        for (MarkerOptions o : map.markers.values()) {
            Bitmap b = o.getIcon().getBitmap();
            Point p = projection.toScreenLocation(o.getPosition());
            canvas.drawBitmap(b, p.x - b.getWidth() / 2f, p.y - b.getHeight(), null);
        }
        Marker m = map.getInfoWindowMarker();
        View w = map.getInfoWindow();
        if (w == null) return;
        Point p = projection.toScreenLocation(m.getPosition());
        int iconHeight = map.markers.get(m).getIcon().getBitmap().getHeight();
        canvas.translate(p.x - w.getWidth() / 2f, p.y - iconHeight - w.getHeight());
        w.draw(canvas);
    }
}
