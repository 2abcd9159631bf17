package datasource

import android.content.Context
import android.preference.PreferenceManager
import android.provider.Settings
import com.soltedex.contactsonmap.phonebook.cursor.CursorFactoryImpl
import contacts.ContactsDataSource
import prefs.DevPreferences

class ContactsDataSourceFactory(private val context: Context) {
    /** The fake set in dev mode's fake-contacts setting and on a test lab run (as ComApplication decides), else the device's contacts. */
    fun create(): ContactsDataSource =
        if (DevPreferences.useFakeContacts(PreferenceManager.getDefaultSharedPreferences(context)) ||
            Settings.System.getString(context.contentResolver, "firebase.test.lab") == "true"
        ) FakeContactsDataSource()
        else ProviderContactsDataSource(CursorFactoryImpl(context.contentResolver))
}
