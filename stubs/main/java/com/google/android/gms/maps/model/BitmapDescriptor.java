// Stand-in for the Maps SDK's BitmapDescriptor: the icon's bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) { this.bitmap = bitmap; }

    /** The stand-in's own, for its MapView. */
    public Bitmap getBitmap() { return bitmap; }
}
