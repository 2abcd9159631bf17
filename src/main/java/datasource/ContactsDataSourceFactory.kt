package datasource

import android.content.Context
import android.preference.PreferenceManager
import com.soltedex.contactsonmap.ComApplication
import com.soltedex.contactsonmap.phonebook.cursor.CursorFactoryImpl
import contacts.ContactsDataSource
import prefs.DevPreferences

class ContactsDataSourceFactory(private val context: Context) {
    /**
     * The fake set in dev mode's fake-contacts setting and on ComApplication's test lab run, else the
     * device's contacts.
     */
    fun create(): ContactsDataSource =
        if (DevPreferences.useFakeContacts(PreferenceManager.getDefaultSharedPreferences(context)) ||
            (context.applicationContext as ComApplication).testLab
        ) FakeContactsDataSource()
        else ProviderContactsDataSource(CursorFactoryImpl(context.contentResolver))
}
