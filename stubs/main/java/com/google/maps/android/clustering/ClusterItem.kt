// Stand-in for android-maps-utils' ClusterItem (Kotlin, so that items override its properties).
package com.google.maps.android.clustering

import com.google.android.gms.maps.model.LatLng

interface ClusterItem {
    val position: LatLng
    val title: String?
    val snippet: String?
}
