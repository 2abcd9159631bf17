/*
 * Declares the Koin definitions: singletons built on first request and shared afterwards, and view
 * models created per owner. The phonebook LiveData is one such singleton, so every screen that
 * injects it sees the same published phonebook.
 */
package di

import analytics.EventTracker
import android.preference.PreferenceManager
import androidx.lifecycle.MutableLiveData
import app.MainViewModel
import billing.BillingViewModel
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.soltedex.contactsonmap.persistence.account.AccountDatabase
import com.soltedex.contactsonmap.persistence.group.GroupDatabase
import com.soltedex.contactsonmap.persistence.location.LocationDatabase
import contacts.ContactsDataSource
import contacts.ContactsRepository
import datasource.ContactsDataSourceFactory
import debugtools.DebugViewModel
import groups.GroupViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import phonebook.Phonebook
import repository.DefaultContactsRepository

/** Everything the app injects. The contacts' definitions are swapped by ComApplication. */
val contactsModule = module {
    single<ContactsRepository> { DefaultContactsRepository(get()) }
    // The data source is chosen once, at first request; changing the fake-contacts setting later
    // does not replace this instance.
    single<ContactsDataSource> { ContactsDataSourceFactory(get()).create() }
}

val appModules = listOf(contactsModule, module {
    single { PreferenceManager.getDefaultSharedPreferences(androidContext()) }
    single { FirebaseCrashlytics.getInstance() }
    single { FirebaseAnalytics.getInstance(androidContext()) }
    single { EventTracker(get()) }
    single { AccountDatabase.buildDatabase(androidContext()) }
    single { GroupDatabase.buildDatabase(androidContext()) }
    single { LocationDatabase.buildDatabase(androidContext()) }
    // Its value stays null until something sets a phonebook.
    single { MutableLiveData<Phonebook>() }
    // Each get() is resolved by the type of the matching MainViewModel constructor parameter.
    viewModel { MainViewModel(androidApplication(), get(), get(), get(), get()) }
    viewModel { BillingViewModel(androidApplication()) }
    viewModel { GroupViewModel(get()) }
    // Receives the ContactsRepository singleton declared in contactsModule.
    viewModel { DebugViewModel(get()) }
})
