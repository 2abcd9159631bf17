/*
 * Hosts the main map screen that plots the user's contacts. Startup runs in this order: verify
 * Play services, inflate views and wire the insets, search, drawer and keyboard listeners, then
 * obtain READ_CONTACTS before startMainFlow subscribes to the view models. Phonebook emissions
 * drive the state fields currentPhonebookState, warningDialogType and snackbarType, which in turn
 * choose the snackbar, warning dialog and drawer menu. Map callbacks come in through
 * OnMapContactListener, and preference changes come in through the SharedPreferences listener
 * registered at the end of onCreate. Both kinds of callback turn into view model refreshes,
 * dialogs or intents.
 */
package com.soltedex.contactsonmap

import actions.ContactActions
import analytics.AnalyticsEvent
import analytics.EventTracker
import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import app.CrashHandler
import app.MainViewModel
import app.OnMapContactListener
import app.ShareHelper
import app.UpdateManager
import billing.BillingConstants
import billing.BillingViewModel
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.soltedex.contactsonmap.ui.about.AboutActivity
import com.soltedex.contactsonmap.ui.contactlist.ContactListActivity
import com.soltedex.contactsonmap.ui.debug.DebugActivity
import com.soltedex.contactsonmap.ui.group.GroupActivity
import com.soltedex.contactsonmap.ui.map.AppMapFragment
import com.soltedex.contactsonmap.ui.map.MapWrapperLayout
import databinding.ActivityMainBinding
import dialog.AccountDialogFragment
import dialog.ContactNoteDialogFragment
import dialog.DonationDialogFragment
import dialog.LikeTheAppDialogFragment
import dialog.NoContactFoundDialogFragment
import dialog.NoGpsCoordinateFoundDialogFragment
import dialog.RunningOutOfMemoryDialogFragment
import dialog.SurveyDialogFragment
import dialog.UnlocalizedAddressDialogFragment
import errors.NoGpsCoordinateFoundException
import image.BitmapManager
import logging.Logger
import model.Contact
import model.ContactGroup
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import phonebook.Phonebook
import prefs.AppPreferences
import prefs.DevPreferences
import rating.RatePrompt
import settings.SettingsPresenter
import sku.SkuItem
import widget.EditTextController

/**
 * The activity acts as the map fragment's listener and also watches shared preferences. onCreate
 * registers the preference listener and onDestroy unregisters it.
 */
class MainActivity : AppCompatActivity(),
    OnMapContactListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Inflated in onCreate before checkPlayServices runs. It is only attached with setContentView
     * once that check passes.
     */
    private lateinit var binding: ActivityMainBinding

    /**
     * Created near the end of onCreate. The remote-config callback in startMainFlow and the
     * onActivityResult branch for request code 3 both use a safe call, so a null value simply
     * skips the update work.
     */
    private var updateManager: UpdateManager? = null
    /**
     * Looked up by the tag "TAG_MAP_FRAGMENT" in onCreate and cleared in onDestroy. Every use goes
     * through a safe call, so map actions are skipped while it is null.
     */
    private var mapFragment: AppMapFragment? = null
    /**
     * Stays null until onMapReady runs. Padding, camera moves, the snapshot share and the
     * my-location toggle all do nothing before then.
     */
    private var googleMap: GoogleMap? = null
    /**
     * Holds the latest value emitted by uiPhonebook, including null. The menu actions, the
     * previous/next buttons and onActivityResult read contacts from it.
     */
    private var phonebook: Phonebook? = null
    /**
     * Constructed in onCreate. Its Runnable reads editTextController.query, so the field must be
     * assigned before the user can submit a search.
     */
    private lateinit var editTextController: EditTextController
    /**
     * Set when a search is submitted and consumed by the next DONE emission that follows an
     * earlier DONE. When that emission holds exactly one localized contact, the camera pans to it.
     */
    private var searchPending = false
    /**
     * Created at the end of startMainFlow. Until then, choosing the settings menu entry does
     * nothing.
     */
    private var settingsPresenter: SettingsPresenter? = null

    // Map padding related variables
    private var windowInsets: WindowInsetsCompat? = null
    /**
     * Guards startMainFlow against running twice. onCreate resets it to false, startMainFlow sets
     * it to true, and onResume only starts the flow while it is still false.
     */
    private var startupDone = false
    /**
     * Filled by the insets listener on API 30 and later. On older versions windowInsets is filled
     * instead, and updateMapPadding reads whichever one matches the running version.
     */
    private var systemBarInsets: Insets? = null

    /**
     * Must be looked up again after each refreshMenu, because clearing and re-inflating the menu
     * replaces its MenuItem objects.
     */
    private var warningMenuItem: MenuItem? = null
    /**
     * Set to true only when showWarningDialog gets past its isShown check. onResume retries the
     * dialog while this is still false.
     */
    private var warningDialogShown = false
    /**
     * The snackbar currently owned by displaySnackbar. Setting the type to NO_SNACKBAR dismisses
     * it and sets this field back to null.
     */
    private var snackbar: Snackbar? = null

    /* ViewModel */
    private val mainViewModel by viewModel<MainViewModel>()
    /**
     * Its LiveData observers are attached in setupBillingObservers. It also answers hasProVersion
     * and canPinContact and handles purchase requests.
     */
    private val billingViewModel by viewModel<BillingViewModel>()

    /* Injected dependencies */
    private val eventTracker: EventTracker by inject()
    /**
     * Receives breadcrumb logs and non-fatal exceptions, such as the Play services failure and
     * NoGpsCoordinateFoundException.
     */
    private val crashlytics: FirebaseCrashlytics by inject()
    /**
     * Used for per-action USER_ACTION events. Each event has a single parameter whose value is
     * always 0L; the parameter name identifies the action.
     */
    private val firebaseAnalytics: FirebaseAnalytics by inject()
    /**
     * Shared by AppPreferences, DevPreferences and SettingsPresenter. This activity listens on it
     * for marker and dev-mode keys.
     */
    private val sharedPreferences: SharedPreferences by inject()

    /**
     * Read from resources on every access rather than cached. It is added to the top inset in
     * updateMapPadding so the map content clears the search bar.
     */
    private val  mapTopPadding: Int
        get() = resources.getDimension(R.dimen.mapTopPadding).toInt()

    /**
     * Added to the top, left and right margins of the search bar in the insets listener. The
     * bottom margin uses the raw inset only.
     */
    private val  searchBarMargin: Int
        get() = resources.getDimension(R.dimen.searchBarMargin).toInt()

    /* UI data */
    private var currentPhonebookState = Phonebook.State.DONE
    /**
     * Chosen by updateWarningType and restored after recreation from the saved ordinal. It decides
     * which dialog and which drawer warning title are shown.
     */
    private var warningDialogType = WarningDialogType.NONE

    /* Snackbars */
    private var snackbarType = SnackbarType.NO_SNACKBAR

    /* INSETS */
    private fun updateMapPadding() {
        // API 30 and later read the Insets object saved by the listener; older versions read the
        // deprecated systemWindowInset getters. Either the insets or the map may arrive first, so
        // both the insets listener and onMapReady call this method, and padding is applied once
        // both exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            systemBarInsets?.let { systemBarInsetsTmp ->
                googleMap?.setPadding(
                        systemBarInsetsTmp.left,
                        systemBarInsetsTmp.top + mapTopPadding,
                        systemBarInsetsTmp.right,
                        systemBarInsetsTmp.bottom
                )
            }
        } else {
            windowInsets?.let { windowInsetsTmp ->
                googleMap?.setPadding(
                        windowInsetsTmp.systemWindowInsetLeft,
                        windowInsetsTmp.systemWindowInsetTop + mapTopPadding,
                        windowInsetsTmp.systemWindowInsetRight,
                        windowInsetsTmp.systemWindowInsetBottom
                )
            }
        }
    }

    /* ACTIONS */
    private fun checkPlayServices(): Boolean {
        // Records the client library's Play services version as a user property on every launch,
        // before it knows whether the services are available.
        val googleAvailability = GoogleApiAvailability.getInstance()
        val result: Int = googleAvailability.isGooglePlayServicesAvailable(this)
        eventTracker.setIntProperty(
                AnalyticsEvent.GOOGLE_PLAY_SERVICES_VERSION_CODE,
                GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE
        )
        // Any result other than SUCCESS is recorded in Crashlytics. A resolution dialog is only
        // offered for user-resolvable errors. A false return makes onCreate stop before
        // setContentView.
        if (result != ConnectionResult.SUCCESS) {
            crashlytics.recordException(
                    GooglePlayServicesNotAvailableException(
                            result
                    )
            )
            if (googleAvailability.isUserResolvableError(
                    result
            )
            ) {
                val dialog = googleAvailability.getErrorDialog(
                        this,
                        result,
                        10
                )
                // getErrorDialog can return null, so a plain AlertDialog with the same guidance
                // stands in for it in that case.
                if (dialog != null) {
                    dialog.show()
                } else {
                    val errorDialog = AlertDialog.Builder(this)
                    errorDialog.setMessage("Something went wrong. Please make sure that you have the Play Store installed and that you are connected to the internet. Contact developer with details if this persists.")
                    errorDialog.setCancelable(true)
                    errorDialog.setPositiveButton("OK", null)
                    val alert = errorDialog.create()
                    alert.show()
                }
            }
            return false
        }
        return true
    }

    /**
     * startupDone is set first so that an onResume arriving during this call does not start the
     * flow again. On the first start, where ComApplication.firstStartDone is false, the phonebook
     * is refreshed with true and remote config, the rate prompt and the survey are set up; later
     * starts pass false. setupPhonebookObserver has already requested updatePhonebook(true) before
     * either branch runs.
     */
    private fun startMainFlow() {
        startupDone = true
        setupPhonebookObserver()
        setupBillingObservers()
        if (!ComApplication.firstStartDone) {
            ComApplication.firstStartDone = true
            mainViewModel.loadPhonebook()
            mainViewModel.updatePhonebook(true)
            val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            // When fetchAndActivate succeeds, the remote flag "immediateUpdate" is passed to the
            // update manager. On failure the manager keeps its current setting.
            mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val immediateUpdate = mFirebaseRemoteConfig.getBoolean("immediateUpdate")
                    updateManager?.setImmediateUpdate(immediateUpdate)
                }
            }
            // Configures RatePrompt with 15 install days and 10 launches, then asks it to show the
            // rate dialog straight away if those conditions are already met.
            RatePrompt
                    .with(this)
                    .setInstallDays(15)
                    .setLaunchTimes(10)
                    .monitor()
            RatePrompt.showRateDialogIfMeetsConditions(this)
            scheduleSurveyIfDue()
        } else {
            mainViewModel.loadPhonebook()
            mainViewModel.updatePhonebook(false)
        }
        settingsPresenter = SettingsPresenter(
                this,
                sharedPreferences,
                binding.appBarMain.markerSettings,
                firebaseAnalytics
        )
    }

    /**
     * Shows the survey only when both thresholds are met. For example, 12 app starts and a first
     * open eight days ago passes both checks; 9 starts returns at the first check no matter how
     * much time has passed.
     */
    private fun scheduleSurveyIfDue() {
        val appStartedCount = AppPreferences.appStartedCount(sharedPreferences)
        if (appStartedCount < 10) {
            // Haven't bugged the user enough yet
            return
        }
        val firstRecordedTime = AppPreferences.firstOpenTime(sharedPreferences)
        val nowTime = System.currentTimeMillis()
        // The product is 604,800,000 milliseconds, which fits in an Int.
        val oneWeekInMilliSeconds = 7 * 24 * 60 * 60 * 1000
        if (nowTime <= firstRecordedTime + oneWeekInMilliSeconds) {
            // One week hasn't passed since first open
            return
        }
        showSurveyDialog()
    }

    /**
     * Runs for every emission from the billing observers and for the debug toggle. Rebuilding the
     * menu lets updateOptionsMenu hide the buy entry once hasProVersion is true.
     */
    private fun onProVersionUnlocked() {
        eventTracker.setBooleanProperty(AnalyticsEvent.HAS_PRO_VERSION, true)
        refreshMenu()
    }

    /**
     * The order of these constants matters. onSaveInstanceState stores an ordinal, and
     * showWarningTypeDialog maps list positions back to values(). Reordering them changes what a
     * restored or selected index means.
     */
    private enum class WarningDialogType {
        WARNING_NO_CONTACT_FOUND,
        WARNING_NO_GPS_COORDINATE_FOUND,
        WARNING_UNLOCALIZED_ADDRESSES,
        WARNING_RUNNING_OUT_OF_MEMORY,
        NONE
    }

    /**
     * A debug picker. The adapter is filled in values() order, so the tapped index `which` maps
     * straight back to the same enum constant.
     */
    private fun showSnackbarTypeDialog() {
        val dialog = AlertDialog.Builder(this)
        val arrayAdapter = ArrayAdapter<String>(this, R.layout.item_list_dialog)
        for (type in SnackbarType.values()) {
            arrayAdapter.add(type.name)
        }
        dialog.setAdapter(arrayAdapter) { _, which -> displaySnackbar(SnackbarType.values()[which], "test") }
        dialog.show()
    }

    /**
     * Maps the two flags to a warning type. true and true gives UNLOCALIZED_ADDRESSES, false and
     * false gives NO_CONTACT_FOUND, false and true gives NO_GPS_COORDINATE_FOUND, and true and
     * false gives NONE. RUNNING_OUT_OF_MEMORY is never produced here.
     */
    private fun updateWarningType(
            hasContacts: Boolean,
            hasUnlocalizedContacts: Boolean
    ) {
        warningDialogType = if (hasContacts && hasUnlocalizedContacts) {
            WarningDialogType.WARNING_UNLOCALIZED_ADDRESSES
        } else if (!hasContacts && !hasUnlocalizedContacts) {
            WarningDialogType.WARNING_NO_CONTACT_FOUND
        } else if (!hasContacts) {
            WarningDialogType.WARNING_NO_GPS_COORDINATE_FOUND
        } else {
            WarningDialogType.NONE
        }
    }

    /**
     * Logs a SHOW_DIALOG analytics event with the type name each time it runs with a non-NONE
     * type. It runs on every menu rebuild, so one warning can be logged many times. The drawer
     * item's title matches the warning, and the item is hidden for NONE.
     */
    private fun updateWarningMenuItem(
            dialog: WarningDialogType
    ) {
        warningMenuItem?.setVisible(true)
        if (dialog != WarningDialogType.NONE) {
            firebaseAnalytics.logEvent(AnalyticsEvent.SHOW_DIALOG.key) {
                param("type", dialog.toString())
            }
        }
        when (dialog) {
            WarningDialogType.WARNING_NO_CONTACT_FOUND -> {
                warningMenuItem?.setVisible(true)
                warningMenuItem?.setTitle(R.string.no_contact_found)
            }
            WarningDialogType.WARNING_NO_GPS_COORDINATE_FOUND -> {
                warningMenuItem?.setVisible(true)
                warningMenuItem?.setTitle(R.string.no_gps_coordinate_found)
            }
            WarningDialogType.WARNING_UNLOCALIZED_ADDRESSES -> {
                warningMenuItem?.setVisible(true)
                warningMenuItem?.setTitle(R.string.unlocalized_address)
            }
            WarningDialogType.WARNING_RUNNING_OUT_OF_MEMORY -> {
                warningMenuItem?.setVisible(true)
                warningMenuItem?.setTitle(R.string.out_of_memory)
            }
            WarningDialogType.NONE -> warningMenuItem?.setVisible(false)
        }
    }

    /**
     * A debug entry that shows any warning dialog as if it were requested from the menu. The true
     * flag lets UNLOCALIZED_ADDRESSES show its dialog as well.
     */
    private fun showWarningTypeDialog() {
        val dialog = AlertDialog.Builder(this)
        val arrayAdapter = ArrayAdapter<String>(this, R.layout.item_list_dialog)
        for (type in WarningDialogType.values()) {
            arrayAdapter.add(type.name)
        }
        dialog.setAdapter(arrayAdapter) { _, which ->
            showWarningDialog(
                    WarningDialogType.values()[which],
                    true
            )
        }
        dialog.show()
    }

    /**
     * Progress updates go through this method because displaySnackbar ignores a request for the
     * type already showing. When a FETCHING_GPS_COORD snackbar exists, its text and duration are
     * changed in place. The three counts fill the fetching_gps_one_by_one format string in the
     * order localized, unlocalized, remaining.
     */
    private fun showFetchGpsSnackbar(
            localized: Int,
            unlocalized: Int,
            remaining: Int,
            isLarge: Boolean
    ) {
        Logger.debug("displayFetchGpsCoordSnackbar: localized $localized unlocalized $unlocalized remaining $remaining + infinite $isLarge")
        val message = getString(
                R.string.fetching_gps_one_by_one,
                localized,
                unlocalized,
                remaining
        )
        if (snackbarType == SnackbarType.FETCHING_GPS_COORD) {
            val textView =
                    snackbar?.view
                            ?.findViewById<TextView>(R.id.snackbar_text)
            textView?.text = message
            snackbar?.setDuration(if (isLarge) Snackbar.LENGTH_INDEFINITE else Snackbar.LENGTH_LONG)
            snackbar?.show()
        } else {
            displaySnackbar(
                    SnackbarType.FETCHING_GPS_COORD,
                    message,
                    isLarge
            )
        }
    }

    /**
     * Uses request code 1. onActivityResult handles codes 1 and 2 by reading EXTRA_CONTACT_RESULT
     * and focusing that contact's marker.
     */
    private fun openContactList(contacts: List<Pair<Contact, LatLng>>) {
        startActivityForResult(
                ContactListActivity.createIntent(
                        this,
                        contacts
                ),
                1
        )
    }

    /**
     * Opens the group screen only when the phonebook has a non-null, non-empty group list. It
     * passes no groups in the intent.
     */
    private fun openGroups(groups: List<ContactGroup>?) {
        groups?.let {
            if (it.size > 0) {
                startActivity(GroupActivity.createIntent(this))
            }
        }
    }

    enum class SnackbarType {
        TEST,
        NO_SNACKBAR,
        NO_CONTACT_PERMISSION,
        CONTACT_PERMISSION_NEEDED,
        FETCHING_CONTACT,
        FETCHING_GPS_COORD,
        IN_APP_UPDATE_RESTART
    }

    /**
     * snackbarType records the last type requested and changes only here, so a second call with
     * the same type returns early. That holds even after a timed snackbar has disappeared. isLarge
     * picks an indefinite duration over the long one, and action is only wired up for
     * IN_APP_UPDATE_RESTART. text is only used for FETCHING_GPS_COORD.
     */
    fun displaySnackbar(
            type: SnackbarType,
            text: String = "",
            isLarge: Boolean = true,
            action: (View) -> Unit = {}
    ) {
        Logger.debug("displaySnackbar: type $type snackbarType $snackbarType")
        if (snackbarType == type) {
            return
        }
        snackbarType = type

        val duration = if (isLarge) Snackbar.LENGTH_INDEFINITE else Snackbar.LENGTH_LONG
        val contentView = binding.appBarMain.coordinatorLayout

        when (type) {
            SnackbarType.TEST -> snackbar = Snackbar.make(
                    contentView,
                    "Test",
                    duration
            )
            SnackbarType.NO_SNACKBAR -> {
                snackbar?.dismiss()
                snackbar = null
            }
            // The OK action requests READ_CONTACTS with request code 1, and
            // onRequestPermissionsResult handles the answer.
            SnackbarType.CONTACT_PERMISSION_NEEDED -> {
                var rationaleSnackbar = Snackbar.make(
                        contentView,
                        R.string.permission_contact_rationale,
                        duration
                )
                rationaleSnackbar = rationaleSnackbar.setAction(android.R.string.ok) {
                    ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.READ_CONTACTS),
                            1
                    )
                }
                snackbar = rationaleSnackbar
            }
            // After a denial, the OK action opens this app's system details page so the user can
            // grant the permission there. When the activity resumes with the permission granted,
            // onResume starts the main flow.
            SnackbarType.NO_CONTACT_PERMISSION -> {
                var permissionDeniedSnackbar = Snackbar.make(
                        contentView,
                        R.string.permission_not_granted,
                        duration
                )
                permissionDeniedSnackbar = permissionDeniedSnackbar.setAction(android.R.string.ok) {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.data = Uri.parse("package:$packageName")
                    startActivity(intent)
                }
                snackbar = permissionDeniedSnackbar
            }
            SnackbarType.FETCHING_CONTACT -> snackbar = Snackbar.make(
                    contentView,
                    R.string.fetching_contact,
                    duration
            )
            SnackbarType.FETCHING_GPS_COORD -> snackbar = Snackbar.make(
                    contentView,
                    text,
                    duration
            )
            SnackbarType.IN_APP_UPDATE_RESTART -> {
                snackbar = Snackbar.make(
                        contentView,
                        getString(R.string.update_downloaded),
                        duration
                )
                snackbar?.setAction(
                        R.string.restart,
                        action
                )
            }
        }
        snackbar?.show()
    }

    /**
     * When Android says a rationale should be shown, the user only gets the rationale snackbar,
     * and its action asks for the permission. Otherwise the permission is requested straight away,
     * both times with request code 1.
     */
    private fun requestContactsPermissionIfNeeded() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.READ_CONTACTS)) {
            Logger.info("Displaying contacts permission rationale to " + "provide additional context.")
            displaySnackbar(
                    SnackbarType.CONTACT_PERMISSION_NEEDED
            )
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.READ_CONTACTS),
                    1
            )
        }
    }

    /**
     * Every SKU LiveData, whatever value it emits, calls onProVersionUnlocked, which updates the
     * pro-version user property and rebuilds the menu. Observers are bound to this activity's
     * lifecycle.
     */
    private fun setupBillingObservers() {
        billingViewModel.proVersionSku.observe(
                this,
                { skuDetails ->
                    Logger.debug("initBillingViewModel: proVersion")
                    onProVersionUnlocked()
                }
        )
        billingViewModel.test1Sku.observe(
                this,
                { skuDetails ->
                    Logger.debug("initBillingViewModel: test1")
                    onProVersionUnlocked()
                }
        )
        billingViewModel.test2Sku.observe(
                this,
                { skuDetails ->
                    Logger.debug("initBillingViewModel: test2")
                    onProVersionUnlocked()
                }
        )
        billingViewModel.test3Sku.observe(
                this,
                { skuDetails ->
                    Logger.debug("initBillingViewModel: test3")
                    onProVersionUnlocked()
                }
        )
        billingViewModel.inappSkuDetails.observe(
                this,
                { skuDetails ->
                    Logger.debug("initBillingViewModel: inappSkuDetails + $skuDetails")
                    onProVersionUnlocked()
                }
        )
        billingViewModel.donation.observe(
                this,
                { showDonation ->
                    Logger.debug("initBillingViewModel: donation + $showDonation")
                    // A true donation flag is reset to false as soon as it is seen. That new value
                    // is emitted again but takes no further action.
                    if (showDonation == true) {
                        billingViewModel.donation.value = false
                    }
                }
        )
    }

    /**
     * Auto-refresh is turned on and an update requested before observing. Each emission stores the
     * phonebook, updates the contact-count label and reacts to its state. currentPhonebookState is
     * assigned last, so every branch compares against the state from the previous emission.
     */
    private fun setupPhonebookObserver() {
        mainViewModel.setAutoRefresh(true)
        mainViewModel.updatePhonebook(true)
        mainViewModel.uiPhonebook.observe(
                this,
                { value ->
                    phonebook = value
                    value?.let {
                        Logger.debug("uiPhonebook update: phonebook $it")
                        Logger.debug("uiPhonebook update: currentPhonebookState $currentPhonebookState")
                        Logger.debug("uiPhonebook update: phonebook.state ${it.state}")
                        crashlytics.log("uiPhonebook update: phonebook $it")
                        crashlytics.log("uiPhonebook update: currentPhonebookState $currentPhonebookState")
                        crashlytics.log("uiPhonebook update: phonebook.state ${it.state}")
                        val count: Int = it.stats.contactCount
                        binding.appBarMain.contactCount.text = resources
                                .getQuantityString(
                                    R.plurals.contact_plural,
                                    count,
                                    count
                                )
                        when (it.state) {
                            Phonebook.State.FETCHING_CONTACT -> {
                                displaySnackbar(
                                        SnackbarType.FETCHING_CONTACT
                                )
                            }
                            // The localized figure subtracts the contacts still pending from
                            // localizedCount. For example, 50 localized with 5 pending and 20
                            // unlocalized shows 45 and 20, plus the remaining count.
                            Phonebook.State.FETCHING_GPS_COORD -> {
                                showFetchGpsSnackbar(
                                        it.localizedCount - it.stats.pendingCount,
                                        it.unlocalizedContacts.size,
                                        it.stats.remainingCount,
                                        true
                                )
                            }
                            Phonebook.State.DONE -> {
                                ShareHelper.trackPhonebook(
                                        eventTracker, it
                                )
                                // Only a transition into DONE runs onContactsLoaded. Because the
                                // field starts out as DONE, the first emission after startup only
                                // counts as a transition if some non-DONE state arrived before it.
                                // A DONE that follows a DONE instead settles a pending search.
                                if (currentPhonebookState != Phonebook.State.DONE) {
                                    onContactsLoaded(it)
                                } else if (searchPending) {
                                    searchPending = false
                                    if (it.localizedContacts.size == 1
                                    ) {
                                        googleMap?.animateCamera(
                                                CameraUpdateFactory.newLatLng(
                                                        it.localizedContacts[0].position))
                                    }
                                }
                            }
                            // Stops marker updates on the map while the phonebook is idle. Other
                            // states fall through without any UI change.
                            Phonebook.State.IDLE -> {
                                mapFragment?.pauseMapUpdates()
                            }
                            else -> {
                            }
                        }
                        currentPhonebookState = it.state
                    }
                }
        )
    }

    /**
     * Runs once in onCreate and again after each refreshMenu. The IAP debug group is always
     * hidden, while the other debug group follows dev mode. The switch's initial checked state is
     * set before its listener is attached, so loading the stored value does not write it back.
     */
    private fun updateOptionsMenu() {
        warningMenuItem = binding.navView.menu.findItem(R.id.nav_warning)
        updateWarningMenuItem(warningDialogType)
        val actionBuyProVersion =
                binding.navView.menu.findItem(R.id.action_buy_pro_version)
        actionBuyProVersion?.setVisible(!billingViewModel.hasProVersion())
        Logger.debug("warningMenuItem " + warningMenuItem?.isVisible)
        binding.navView.menu.setGroupVisible(
                R.id.group_debug,
                DevPreferences.isDevMode(sharedPreferences)
        )

        binding.navView.menu.setGroupVisible(R.id.group_debug_iap, false)
        val debugUseFakeContacts =
                binding.navView.menu.findItem(R.id.action_debug_use_fake_contacts)
        val debugUseFakeContactsSwitch =
                debugUseFakeContacts?.actionView as CompoundButton?
        debugUseFakeContactsSwitch?.setChecked(
                DevPreferences.useFakeContacts(
                        sharedPreferences
                )
        )
        debugUseFakeContactsSwitch?.setOnCheckedChangeListener { _, isChecked ->
            DevPreferences.setUseFakeContacts(
                    sharedPreferences,
                    isChecked
            )
        }
    }

    /**
     * Once loading finishes: show a progress snackbar if some contacts still lack coordinates and
     * clear it otherwise, pick the warning type, show its dialog (UNLOCALIZED_ADDRESSES stays
     * quiet because requestFromMenu is false), then rebuild the menu so the warning entry matches.
     */
    private fun onContactsLoaded(phonebook: Phonebook) {
        Logger.debug("onContactLoadedFinish: $phonebook")
        // Counts only the localized contacts, so a phonebook whose contacts all lack coordinates
        // reports that none could be placed.
        val hasContacts = phonebook.localizedContacts.size > 0
        val hasUnlocalizedContacts = phonebook.unlocalizedContacts.size > 0
        val localizedAddressCount = phonebook.localizedCount
        crashlytics.log("onContactLoadedFinish hasContact $hasContacts")
        crashlytics.log("onContactLoadedFinish hasUnlocalizedContact $hasUnlocalizedContacts")
        crashlytics.log("onContactLoadedFinish localized $localizedAddressCount")
        crashlytics.log("onContactLoadedFinish unlocalizedContacts.size " + phonebook.unlocalizedContacts.size)
        runOnUiThread {
            if (phonebook.unlocalizedContacts.size > 0) {
                showFetchGpsSnackbar(
                        localizedAddressCount,
                        phonebook.unlocalizedContacts.size,
                        0,
                        false
                )
            } else {
                displaySnackbar(
                        SnackbarType.NO_SNACKBAR
                )
            }
            updateWarningType(
                    hasContacts,
                    hasUnlocalizedContacts
            )
            Logger.debug("onContactLoadedFinish: $warningDialogType")
            if (warningDialogType == WarningDialogType.WARNING_NO_GPS_COORDINATE_FOUND) {
                crashlytics.recordException(
                        NoGpsCoordinateFoundException()
                )
            }
            showWarningDialog(
                    warningDialogType,
                    false
            )
            refreshMenu()
        }
    }

    /**
     * Handles drawer selections. The drawer listener in onCreate closes the drawer after this
     * returns.
     */
    private fun handleMenuItem(item: MenuItem) {
        when (item.itemId) {
            R.id.nav_settings -> {
                firebaseAnalytics.logEvent(AnalyticsEvent.USER_ACTION.key) {
                    param("main_show_settings_click", 0L)
                }
                settingsPresenter?.show()
            }
            R.id.nav_groups -> {
                phonebook?.let {
                    firebaseAnalytics.logEvent(AnalyticsEvent.USER_ACTION.key) {
                        param("main_groups_click", 0L)
                    }
                    openGroups(it.groups)
                }
            }
            R.id.nav_accounts -> {
                firebaseAnalytics.logEvent(AnalyticsEvent.USER_ACTION.key) {
                    param("main_accounts_click", 0L)
                }
                if (phonebook != null) {
                    AccountDialogFragment.newInstance().show(
                            supportFragmentManager,
                            "TAG_ACCOUNT_DIALOG_FRAGMENT"
                    )
                }
            }
            R.id.nav_about -> {
                firebaseAnalytics.logEvent(AnalyticsEvent.USER_ACTION.key) {
                    param("main_show_about_click", 0L)
                }
                startActivity(
                        Intent(
                                this,
                                AboutActivity::class.java
                        )
                )
            }
            R.id.nav_survey -> {
                firebaseAnalytics.logEvent(AnalyticsEvent.USER_ACTION.key) {
                    param("main_show_survey", 0L)
                }
                showSurveyDialog()
            }
            R.id.nav_warning -> showWarningDialog(
                    warningDialogType,
                    true
            )
            R.id.action_share -> {
                // Returns without logging when the map is not ready yet. Otherwise the snapshot is
                // taken asynchronously and passed to ShareHelper in the callback.
                val map = googleMap ?: return
                firebaseAnalytics.logEvent(AnalyticsEvent.USER_ACTION.key) {
                    param("main_snapshot_click", 0L)
                }
                map.snapshot { takenSnapshot ->
                    ShareHelper.shareSnapshot(
                            this@MainActivity,
                            takenSnapshot
                    )
                }
            }
            R.id.action_buy_pro_version -> {
                firebaseAnalytics.logEvent(AnalyticsEvent.USER_ACTION.key) {
                    param("main_buy_pro_version_click", 0L)
                }
                billingViewModel.purchase(
                        this,
                        "pro_version"
                )
            }
            R.id.action_refresh -> {
                firebaseAnalytics.logEvent(AnalyticsEvent.USER_ACTION.key) {
                    param("main_refresh", 0L)
                }
                crashlytics.log("refresh request by user")
                // A full reload in this order: rebuild the menu, pause map updates, reset the
                // phonebook, load it again, then request a refreshed update.
                refreshMenu()
                mapFragment?.pauseMapUpdates()
                mainViewModel.resetPhonebook()
                mainViewModel.loadPhonebook()
                mainViewModel.updatePhonebook(true)
            }
            R.id.action_do_you_like_the_app ->
                LikeTheAppDialogFragment.newInstance().show(
                        supportFragmentManager,
                        "TAG_LIKE_THE_APP_DIALOG_FRAGMENT"
                )
            // Debug items that throw on purpose. Nothing here catches the errors, so they leave
            // the listener uncaught.
            R.id.action_debug_test_out_of_memory -> throw OutOfMemoryError("test")
            R.id.action_debug_test_exception -> throw IllegalStateException("test")
            R.id.action_debug_use_fake_contacts ->
                DevPreferences.setUseFakeContacts(
                        sharedPreferences,
                        !DevPreferences.useFakeContacts(sharedPreferences)
                )
            R.id.action_debug_test_snackbar -> {
                // Acts as a toggle. With no snackbar present it opens the type picker; otherwise
                // it clears the current snackbar.
                if (snackbar == null) {
                    showSnackbarTypeDialog()
                } else {
                    displaySnackbar(
                            SnackbarType.NO_SNACKBAR
                    )
                }
            }
            R.id.action_debug_clear_cache -> {
                mainViewModel.clearCache()
                mapFragment?.pauseMapUpdates()
            }
            R.id.action_debug_toogle_pro_version -> {
                // Flips the debug pro flag and reports the resulting hasProVersion in a toast. It
                // then calls onProVersionUnlocked so the buy entry reflects the new value.
                billingViewModel.setDebugProVersion(!billingViewModel.isDebugProVersion())
                Toast.makeText(
                        this,
                        "Pro version: " + billingViewModel.hasProVersion(),
                        Toast.LENGTH_SHORT
                )
                        .show()
                binding.drawerLayout.closeDrawers()
                onProVersionUnlocked()
            }
            R.id.action_debug_test_warning_dialog -> showWarningTypeDialog()
            R.id.action_debug_open_debug -> startActivity(Intent(this, DebugActivity::class.java))
            R.id.action_debug_test_low_memory -> onLowMemory()
            // The four IAP debug items share one confirmation dialog. The button's lambda reads
            // the captured item id again to choose the SKU string passed to purchase.
            R.id.action_debug_iap_test1, R.id.action_debug_iap_test2, R.id.action_debug_iap_test3, R.id.action_debug_iap_donation -> {
                val iapTestDialog = AlertDialog.Builder(this)
                iapTestDialog.setMessage("Test Iap ")
                iapTestDialog.setCancelable(true)
                iapTestDialog.setPositiveButton(
                        "Test iap"
                ) { dialog, which ->
                    when (item.itemId) {
                        R.id.action_debug_iap_test1 -> billingViewModel.purchase(
                                this,
                                "test1"
                        )
                        R.id.action_debug_iap_test2 -> billingViewModel.purchase(
                                this,
                                "test2"
                        )
                        R.id.action_debug_iap_test3 -> billingViewModel.purchase(
                                this,
                                "test3"
                        )
                        R.id.action_debug_iap_donation -> billingViewModel.purchase(
                                this,
                                "donation1"
                        )
                        else -> {
                        }
                    }
                }
                iapTestDialog.create().show()
            }
        }
    }

    /**
     * The flag is reset first and only set back to true after the decor view check passes. A
     * warning that arrives while the window is not shown is therefore shown again from onResume.
     * UNLOCALIZED_ADDRESSES only opens its dialog when requestFromMenu is true; NONE shows
     * nothing.
     */
    private fun showWarningDialog(
            type: WarningDialogType,
            requestFromMenu: Boolean
    ) {
        warningDialogShown = false
        if (!window.decorView.rootView.isShown) {
            return
        }
        warningDialogShown = true
        when (type) {
            WarningDialogType.WARNING_NO_CONTACT_FOUND -> NoContactFoundDialogFragment.newInstance().show(
                    supportFragmentManager,
                    "TAG_NO_CONTACT_FOUND_DIALOG_FRAGMENT"
            )
            WarningDialogType.WARNING_NO_GPS_COORDINATE_FOUND -> NoGpsCoordinateFoundDialogFragment.newInstance().show(
                    supportFragmentManager,
                    "TAG_NO_GPS_COORDINATE_FOUND_DIALOG_FRAGMENT"
            )
            WarningDialogType.WARNING_UNLOCALIZED_ADDRESSES -> {
                if (requestFromMenu) {
                    UnlocalizedAddressDialogFragment.newInstance().show(
                            supportFragmentManager,
                            "TAG_UNLOCALIZED_ADDRESS_DIALOG_FRAGMENT"
                    )
                }
            }
            WarningDialogType.WARNING_RUNNING_OUT_OF_MEMORY -> {
                RunningOutOfMemoryDialogFragment
                        .newInstance()
                        .show(
                                supportFragmentManager,
                                "TAG_RUNNING_OUT_OF_MEMORY_DIALOG_FRAGMENT"
                        )
            }
            else -> {
            }
        }
    }

    /**
     * Hides the soft keyboard for whichever view currently has focus. With no focused view, the
     * window token passed is null.
     */
    private fun hideKeyboard() {
        val inputManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(
                currentFocus?.windowToken,
                0
        )
    }

    /**
     * launchWhenResumed delays the fragment transaction until the activity is resumed. A call made
     * during onCreate through startMainFlow therefore waits until the screen is actually in front.
     */
    private fun showSurveyDialog() {
        lifecycleScope.launchWhenResumed {
            SurveyDialogFragment.newInstance()
                    .show(
                            supportFragmentManager,
                            "TAG_SURVEY_DIALOG_FRAGMENT"
                    )
        }
    }

    /* EVENTS */
    private fun refreshMenu() {
        // The drawer menu is rebuilt from XML rather than edited in place. updateOptionsMenu then
        // re-applies visibility and titles and re-fetches warningMenuItem.
        binding.navView.menu.clear()
        binding.navView.inflateMenu(R.menu.activity_main_drawer)
        updateOptionsMenu()
    }

    /* CALLBACKS */
    override fun onMapReady(googleMap: GoogleMap) {
        // Stores the map for later camera, padding and location calls, and applies any insets
        // already captured.
        crashlytics.log("onMapReady $googleMap")
        this.googleMap = googleMap
        updateMapPadding()
    }

    override fun getMapWrapperLayout(): MapWrapperLayout {
        return binding.appBarMain.mapWrapperLayout
    }

    /**
     * The API 26 annotation and the runtime check both limit pinned shortcuts to Android O and
     * later. On older versions the method does nothing.
     */
    @TargetApi(26)
    override fun onPinContact(contact: Contact) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without pin rights the user gets a dialog offering to buy the pro version, and no
            // shortcut is requested.
            if (!billingViewModel.canPinContact()) {
                val builder = AlertDialog.Builder(this)
                builder.setMessage(R.string.pin_contact_not_available)
                builder.setCancelable(true)
                builder.setPositiveButton(R.string.buy_pro_version) { _, which -> billingViewModel.purchase(
                        this@MainActivity,
                        "pro_version"
                ) }
                builder.create().show()
                return
            }
            val shortcutManager = getSystemService(Context.SHORTCUT_SERVICE) as ShortcutManager
            val bitmapManager = BitmapManager()
            // The shortcut id is contact.id. onUnpinContact disables shortcuts by that same id, so
            // both must keep using it. Tapping the shortcut launches the contact's navigation
            // intent.
            val pinShortcutInfo = ShortcutInfo.Builder(
                    this@MainActivity,
                    contact.id
            )
                    .setShortLabel(contact.name)
                    .setIntent(ContactActions.getNavigationIntent(contact))
            val icon = ContactActions.getShortcutIcon(
                    this@MainActivity,
                    contact
            )
            // Falls back to a 240 by 240 bitmap drawn by BitmapManager when ContactActions has no
            // icon for the contact.
            if (icon != null) {
                pinShortcutInfo.setIcon(icon)
            } else {
                val bitmap = bitmapManager.createContactBitmap(contact, 240, 240, false)
                pinShortcutInfo.setIcon(Icon.createWithBitmap(bitmap))
            }
            shortcutManager.requestPinShortcut(pinShortcutInfo.build(), null)
        }
    }

    /**
     * Disables the pinned shortcut whose id matches the contact, on API 26 and later.
     */
    @TargetApi(26)
    override fun onUnpinContact(contact: Contact) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(ShortcutManager::class.java).disableShortcuts(listOf(contact.id))
        }
    }

    override fun onStartNavigation(contact: Contact) {
        startActivity(ContactActions.getNavigationIntent(contact))
    }

    override fun onContactFocused(contact: Contact) {}

    override fun onContactUnfocused(contact: Contact) {}

    override fun onShowContactNote(contact: Contact) {
        ContactNoteDialogFragment.newInstance(contact).show(supportFragmentManager, "TAG_CONTACT_NOTE_DIALOG_FRAGMENT")
    }

    override fun onOpenContact(contact: Contact) {
        ContactActions.openContact(this, contact)
    }

    override fun onShareContact(contact: Contact) {
        ContactActions.shareContact(this, contact)
    }

    override fun onShowContactList(contacts: List<Pair<Contact, LatLng>>) {
        openContactList(contacts)
    }

    override fun onPurchase(skuId: String) {
        billingViewModel.purchase(this, skuId)
    }

    /* Override Android callbacks */
    public override fun onCreate(savedInstanceState: Bundle?) {
        // startupDone is reset on every creation, so a recreated activity runs startMainFlow again
        // once the permission is present.
        super.onCreate(savedInstanceState)
        startupDone = false
        Logger.log("MainActivity", mainViewModel.instanceInfo().toString())
        binding = ActivityMainBinding.inflate(layoutInflater)
        // If Play services are unavailable, creation stops here, before setContentView. No
        // listeners, menu or main flow are set up in that case.
        if (!checkPlayServices()) {
            return
        }
        ShareHelper.trackPreferences(eventTracker, sharedPreferences)
        eventTracker.setIntProperty(
                AnalyticsEvent.APP_STARTED_COUNT,
                AppPreferences.appStartedCount(sharedPreferences)
        )

        setContentView(binding.root)

        // Apply the system bar insets to the search bar and the map padding
        ViewCompat.setOnApplyWindowInsetsListener(
                binding.appBarMain.searchBar
        ) { view, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and later, the system-bar insets set the search bar's margins and the
                // map padding. Returning CONSUMED keeps child views from applying the same insets
                // again.
                val systemBarInsetsTmp =
                        insets.getInsets(WindowInsets.Type.systemBars())
                (view.layoutParams as ViewGroup.MarginLayoutParams)
                        .apply {
                            topMargin = systemBarInsetsTmp.top + searchBarMargin
                            leftMargin = systemBarInsetsTmp.left + searchBarMargin
                            bottomMargin = systemBarInsetsTmp.bottom
                            rightMargin = systemBarInsetsTmp.right + searchBarMargin
                        }
                systemBarInsets = systemBarInsetsTmp
                updateMapPadding()
                WindowInsetsCompat.CONSUMED
            } else {
                (view.layoutParams as ViewGroup.MarginLayoutParams)
                        .apply {
                            topMargin = insets.systemWindowInsetTop + searchBarMargin
                            leftMargin = insets.systemWindowInsetLeft + searchBarMargin
                            bottomMargin = insets.systemWindowInsetBottom
                            rightMargin = insets.systemWindowInsetRight + searchBarMargin
                        }
                // On older APIs the whole WindowInsetsCompat is kept for updateMapPadding, and the
                // system window insets are consumed.
                windowInsets = insets
                updateMapPadding()
                insets.consumeSystemWindowInsets()
            }
        }

        binding.appBarMain.menuButton.setOnClickListener {
            hideKeyboard()
            if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                binding.drawerLayout.closeDrawer(GravityCompat.START)
            } else {
                binding.drawerLayout.openDrawer(GravityCompat.START)
            }
        }

        binding.drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) {}
            override fun onDrawerStateChanged(newState: Int) {}
            override fun onDrawerClosed(drawerView: View) {}
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
        })

        // Submitting a search stores the query in the view model, requests an update and marks the
        // search as pending. The phonebook observer then pans to the result when exactly one
        // contact matches.
        editTextController = EditTextController(
                binding.appBarMain.edit,
                binding.appBarMain.clearButton,
                Runnable {
                    run {
                        firebaseAnalytics.logEvent(AnalyticsEvent.USER_ACTION.key) {
                            param("main_search", 0L)
                        }
                        mainViewModel.search(editTextController.query)
                        mainViewModel.updatePhonebook(false)
                        searchPending = true
                    }
                }
        )
        binding.appBarMain.previousButton.setOnClickListener {
            firebaseAnalytics.logEvent(AnalyticsEvent.USER_ACTION.key) {
                param("main_previous", 0L)
            }
            // Parsed as (size ?: 0) == 0, so the button does nothing when the phonebook is null or
            // has no localized contacts.
            if (phonebook?.localizedContacts?.size ?: 0 == 0) {
                return@setOnClickListener
            }
            hideKeyboard()
            mapFragment?.moveToLastLocation()
        }
        binding.appBarMain.nextButton.setOnClickListener {
            firebaseAnalytics.logEvent(AnalyticsEvent.USER_ACTION.key) {
                param("main_next", 0L)
            }
            if (phonebook?.localizedContacts?.size ?: 0 == 0) {
                return@setOnClickListener
            }
            hideKeyboard()
            mapFragment?.moveToCurrentLocation()
        }

        binding.navView.setNavigationItemSelectedListener { item ->
            handleMenuItem(item)
            binding.drawerLayout.closeDrawer(GravityCompat.START)
            true
        }
        // The map fragment is found by tag rather than created here.
        mapFragment = supportFragmentManager.findFragmentByTag(
                "TAG_MAP_FRAGMENT"
        ) as AppMapFragment?
        // Restore data
        if (savedInstanceState != null) {
            // Restores the warning type from its saved ordinal. getInt returns 0 for a missing
            // key, which would map to the first constant.
            warningDialogType = WarningDialogType.values()[savedInstanceState
                    .getInt(
                            "EXTRA_WARNING_DIALOG"
                    )]
        }

        // Restore UI
        if (currentPhonebookState == Phonebook.State.DONE && phonebook != null) {
            updateWarningType(
                    phonebook!!.localizedContacts.size > 0,
                    phonebook!!.unlocalizedContacts.size > 0
            )
        }


        // Listener for keyboard open/closing
        binding.appBarMain.mapContainer.viewTreeObserver.addOnGlobalLayoutListener {
                    val r = Rect()
                    binding.appBarMain.mapContainer.getWindowVisibleDisplayFrame(r)
                    val screenHeight =
                            binding.appBarMain.mapContainer.rootView.height
                    // The keyboard height is estimated as the root view's height minus the visible
                    // frame's height. For example, a 2000-pixel root with a 1200-pixel visible
                    // frame gives 800, above the 100 threshold, so the keyboard counts as open.
                    val keypadHeight = screenHeight - (r.bottom - r.top)
                    if (keypadHeight > 100) {
                        Logger.debug("onGlobalLayout: keyboard is open")
                    } else {
                        Logger.debug("onGlobalLayout: keyboard not open")
                        // When the keyboard is considered closed, focus is taken off the search
                        // field.
                        binding.appBarMain.edit.clearFocus()
                    }
                }

        updateOptionsMenu()
        updateManager = UpdateManager(this)

        // With the permission already granted, the main flow starts immediately. Otherwise it
        // waits for onRequestPermissionsResult or a later onResume.
        if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
            // Permission is not granted
            requestContactsPermissionIfNeeded()
        } else {
            startMainFlow()
        }
        // Registered only when onCreate gets this far. onDestroy unregisters the listener and
        // clears the default uncaught exception handler installed on the next line.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        mapFragment = null
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        Thread.setDefaultUncaughtExceptionHandler(null)
    }

    /**
     * Closes an open drawer first. With exactly one back-stack entry the activity finishes;
     * otherwise the fragment back stack is popped.
     */
    override fun onBackPressed() {
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
        } else if (supportFragmentManager.backStackEntryCount == 1) {
            finish()
        } else {
            supportFragmentManager.popBackStack()
        }
    }

    public override fun onResume() {
        super.onResume()
        // Covers a permission granted outside the in-app prompt, for example from the system
        // details page opened by the NO_CONTACT_PERMISSION snackbar.
        if (!startupDone
                && ContextCompat.checkSelfPermission(
                        this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            startMainFlow()
        }
        updateManager?.checkForUpdate()
        if (!warningDialogShown) {
            showWarningDialog(
                    warningDialogType,
                    false
            )
        }
    }

    public override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
    ) {
        super.onActivityResult(
                requestCode,
                resultCode,
                data
        )
        // Only successful results are handled. Codes 1 and 2 focus the marker of the returned
        // contact id, looked up in the current phonebook. Code 3 goes to the update manager.
        if (resultCode != RESULT_OK) {
            return
        }
        when (requestCode) {
            1, 2 ->
                if (data != null && data.hasExtra("EXTRA_CONTACT_RESULT")) {
                    val contactResultId = data.getIntExtra("EXTRA_CONTACT_RESULT", -1)
                    if (contactResultId != -1) {
                        val contact = phonebook?.getContact(
                                contactResultId
                        )
                        contact?.let {
                            mapFragment?.focusMarker(it)
                        }
                    }
                }
            3 -> updateManager?.onActivityResult(
                    requestCode,
                    resultCode,
                    data
            )
        }
    }

    /**
     * Stores the ordinal of the warning type, which onCreate maps back through values().
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(
                "EXTRA_WARNING_DIALOG",
                warningDialogType.ordinal
        )
    }

    /**
     * Code 1 is the contacts request. Only a single granted result starts the main flow; any other
     * result shows the denied snackbar. Code 2 turns on my-location only when both the fine and
     * coarse location permissions are held.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        when (requestCode) {
            1 -> {
                crashlytics.log("Received response for contact permissions request.")

                // Check if the only required permission has been granted
                if (grantResults.size == 1
                        && PackageManager.PERMISSION_GRANTED == grantResults[0]
                ) {
                    // Contacts permission has been granted.
                    startMainFlow()
                } else {
                    // Contact permissions were denied. Display an error message
                    crashlytics.log("Contacts permissions were NOT granted.")
                    displaySnackbar(
                            SnackbarType.NO_CONTACT_PERMISSION
                    )
                }
            }
            2 -> if (ContextCompat.checkSelfPermission(
                            this, Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                            this, Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED) {
                googleMap?.isMyLocationEnabled = (
                        AppPreferences.isMyLocationEnabled(
                                sharedPreferences
                        )
                )
            } else {
                // Without both location permissions, the preference is switched off and the
                // settings panel switch is unchecked so it matches the stored value.
                AppPreferences
                        .setMyLocationEnabled(
                                sharedPreferences,
                                false
                        )
                // the settings panel's switch shows the setting again
                binding.appBarMain.markerSettings.findViewById<CompoundButton>(R.id.displayCurrentPos).isChecked = false
            }
            else -> super.onRequestPermissionsResult(
                    requestCode,
                    permissions,
                    grantResults
            )
        }
    }

    /**
     * The listed marker and fake-contact keys pause map updates and request an update with false.
     * Dev mode rebuilds the menu so the debug group appears or disappears. Other keys are ignored.
     */
    override fun onSharedPreferenceChanged(
            sharedPreferences: SharedPreferences,
            key: String
    ) {
        when (key) {
            "KEY_DISPLAY_COMPANY", "KEY_DISPLAY_PHOTO", "KEY_MARKER_TYPE", "KEY_MARKER_SIZE", "KEY_MERGED_MARKER_DISTANCE", "KEY_DEV_USE_FAKE_CONTACT" -> {
                mapFragment?.pauseMapUpdates()
                mainViewModel.updatePhonebook(false)
            }
            "KEY_DEV_MODE" -> refreshMenu()
        }
    }

    /**
     * Only logs the trim level. The named constants get readable names, and any other level is
     * logged as its number.
     */
    @SuppressLint("SwitchIntDef")
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        when (level) {
            TRIM_MEMORY_RUNNING_MODERATE -> Logger.debug("onTrimMemory: TRIM_MEMORY_RUNNING_MODERATE")
            TRIM_MEMORY_RUNNING_LOW -> Logger.debug("onTrimMemory: TRIM_MEMORY_RUNNING_LOW")
            TRIM_MEMORY_RUNNING_CRITICAL -> Logger.debug("onTrimMemory: TRIM_MEMORY_RUNNING_CRITICAL")
            TRIM_MEMORY_COMPLETE -> Logger.debug("onTrimMemory: TRIM_MEMORY_COMPLETE")
            else -> Logger.debug("onTrimMemory: $level")
        }
    }

    /**
     * Passes the memory warning on to the map fragment and logs LOW_MEMORY to analytics. The debug
     * menu calls this method directly.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        Logger.debug("onLowMemory:")
        mapFragment?.handleLowMemory()
        firebaseAnalytics.logEvent(AnalyticsEvent.LOW_MEMORY.key, null)
    }

    /**
     * When the in-app SKU details are not loaded yet, a local exception is recorded and no dialog
     * appears. Otherwise only products whose SKU is in the donation list are passed to the dialog.
     */
    override fun onShowDonationDialog() {
        val iapProductsList = billingViewModel.inappSkuDetails.value
        if (iapProductsList == null) {
            class DisplayDonationDialogException : RuntimeException(
                    billingViewModel.inappSkuDetails.value?.size.toString()
            )
            crashlytics.recordException(DisplayDonationDialogException())
        } else {
            val donationProductsList = ArrayList<SkuItem>()
            for (product in iapProductsList) {
                if (BillingConstants.Donation.skus()
                                .contains(product.sku)) {
                    donationProductsList.add(product)
                }
            }
            DonationDialogFragment.newInstance(donationProductsList)
                    .show(supportFragmentManager, "TAG_DONATION_DIALOG_FRAGMENT")
        }
    }

    /**
     * Builds the result intent that onActivityResult understands for request codes 1 and 2: a
     * contact id stored under EXTRA_CONTACT_RESULT.
     */
    companion object ContactResultIntents {
        fun createContactResultIntent(contactResultId: Int): Intent {
            val intentContactResult = Intent()
            intentContactResult.putExtra("EXTRA_CONTACT_RESULT", contactResultId)
            return intentContactResult
        }
    }
}
