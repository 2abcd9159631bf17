/*
 * Sets up the app process: logging, crash reporting and Koin start first, then the contacts source
 * is chosen and kept in step with a developer preference. At start, Firebase Test Lab or the
 * fake-contacts dev preference loads a module built from DefaultContactsRepository and
 * ContactsDataSourceFactory. A preference listener later swaps between that module and
 * contactsModule. Koin has to be running before inject() or any module swap.
 */
package com.soltedex.contactsonmap

import android.app.Application
import android.content.SharedPreferences
import com.google.firebase.crashlytics.FirebaseCrashlytics
import contacts.ContactsDataSource
import contacts.ContactsRepository
import datasource.ContactsDataSourceFactory
import devprefs.applyDevTuning
import prefs.DevPreferences
import di.appModules
import di.contactsModule
import logging.Logger
import prefs.AppPreferences
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.core.context.unloadKoinModules
import org.koin.dsl.module
import repository.DefaultContactsRepository

class ComApplication : Application() {

    companion object {

        var firstStartDone: Boolean = false

        /**
         * Acts only on "KEY_DEV_USE_FAKE_CONTACT" and reads its current value through the lazy
         * delegate; any other key gives null and changes nothing.
         */
        private fun onDevPreferenceChanged(
            app: ComApplication,
            sp: Lazy<SharedPreferences>,
            pref: SharedPreferences,
            key: String?,
        ) = when (key) {
            "KEY_DEV_USE_FAKE_CONTACT" -> if (DevPreferences.useFakeContacts(resolvePreferences(sp))) {
                app.switchToFakeContacts()
            } else {
                app.switchToRealContacts()
            }

            else -> null
        }

        /**
         * The first read of value runs the lazy Koin lookup, so this needs startKoin to have
         * finished.
         */
        private fun resolvePreferences(
            sharedPreferencesDelegate: Lazy<SharedPreferences>,
        ): SharedPreferences {
            return sharedPreferencesDelegate.value
        }
    }

    /**
     * Set once in onCreate: true only when the system setting "firebase.test.lab" is exactly
     * "true", so a missing setting gives false.
     */
    var testLab: Boolean = false
        private set

    // SharedPreferences only keeps weak references to its listeners
    private var devPreferenceListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    override fun onCreate() {
        super.onCreate()
        Logger.init(this)
        FirebaseCrashlytics.getInstance().apply { setCrashlyticsCollectionEnabled(true) }
        // Must come before inject() and loadKoinModules below, which both use the started Koin
        // context.
        startKoin {
            androidContext(this@ComApplication)
            modules(appModules)
        }

        testLab = android.provider.Settings.System.getString(
            applicationContext.contentResolver,
            "firebase.test.lab",
        ) == "true"

        // Initial contacts selection: testLab ignores dev pref
        val sharedPreferencesDelegate: Lazy<SharedPreferences> = inject()

        // Test Lab takes precedence, so fake contacts load even when the preference is off.
        if (testLab || DevPreferences.useFakeContacts(resolvePreferences(sharedPreferencesDelegate))) {
            switchToFakeContacts()
        }

        // react dev prefs
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, k ->
            onDevPreferenceChanged(this, sharedPreferencesDelegate, p, k)
        }
        // Holding the listener in a field keeps it reachable for the application's lifetime.
        devPreferenceListener = listener
        resolvePreferences(sharedPreferencesDelegate).registerOnSharedPreferenceChangeListener(listener)

        // apply dev tuning once
        resolvePreferences(sharedPreferencesDelegate).applyDevTuning()
        // Runs once for each process creation, after the contacts choice.
        AppPreferences.countAppStart(resolvePreferences(sharedPreferencesDelegate))
    }

    private fun switchToFakeContacts() = loadKoinModules(
        module {
            single<ContactsRepository> { DefaultContactsRepository(get()) }
            single<ContactsDataSource> { ContactsDataSourceFactory(get()).create() }
        },
    )

    // Removes the definitions added by switchToFakeContacts; that drops every definition of those
    // types, so the real ones are loaded again
    private fun switchToRealContacts() = unloadKoinModules(
        module {
            single<ContactsRepository> { DefaultContactsRepository(get()) }
            single<ContactsDataSource> { ContactsDataSourceFactory(get()).create() }
        },
    ).also { loadKoinModules(contactsModule) }
}
