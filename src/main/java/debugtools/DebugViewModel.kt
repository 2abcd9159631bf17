/*
 * Loads the contacts for the debug screen and exposes the locations of the log files.
 */
package debugtools

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import contacts.ContactsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger
import model.Contact
import model.ContactsResult
import java.io.File

class DebugViewModel(private val contactsRepository: ContactsRepository) : ViewModel() {

    val contactsResult = MutableLiveData<ContactsResult>()
    /**
     * One line per contact: its id, group ids and account type.
     */
    val debugInfo: (Contact) -> String = { "${it.id} groups ${it.groupIds} ${it.accountType}" }
    val errorLogFile: File get() = Logger.errorLogFile
    /** System events, then the log. */
    val logFiles: Pair<File, File> get() = Logger.sysEventsFile to Logger.logFile

    fun loadContacts() {
        // The blocking read runs on the IO dispatcher and posts from there; after two quick loads,
        // observers may see only the later value.
        viewModelScope.launch(Dispatchers.IO) { contactsResult.postValue(contactsRepository.getContacts()) }
    }
}
