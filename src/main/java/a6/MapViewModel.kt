/*
 * Turns the shared phonebook LiveData into map view state, and converts a platform location into a
 * map coordinate.
 */
package a6

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import com.google.android.gms.maps.model.LatLng
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import phonebook.Phonebook
import q6.MapViewState

/** The markers to show, following the phonebook that MainViewModel publishes. */
class MapViewModel : ViewModel(), KoinComponent {
    /**
     * The mapping runs only while viewState is observed, and viewState holds no value until the
     * first phonebook is set.
     */
    val viewState: LiveData<MapViewState?> =
        get<MutableLiveData<Phonebook>>().map { MapViewState(it.localizedContacts) }
}

fun Location.toLatLng() = LatLng(latitude, longitude)
