/*
 * Exposes the stored groups as LiveData and writes edited groups back in the view model's scope. A
 * write still running is cancelled when the view model is cleared.
 */
package groups

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.soltedex.contactsonmap.persistence.group.GroupDatabase
import kotlinx.coroutines.launch
import model.ContactGroup

class GroupViewModel(private val groupDatabase: GroupDatabase) : ViewModel() {
    private val loads = MutableLiveData<Unit>()

    /** The stored groups, again after each change once [load] was called. */
    val groups: LiveData<List<ContactGroup>> = loads.switchMap { groupDatabase.getAllGroups().asLiveData() }

    fun load() {
        // Each call switches to a new database flow; before the first call, groups emits nothing.
        loads.value = Unit
    }

    fun updateGroups(groups: List<ContactGroup>) {
        viewModelScope.launch { groupDatabase.insertGroups(groups) }
    }
}
