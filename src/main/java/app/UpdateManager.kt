/*
 * Asks Play for update info on each check, then either shows the restart prompt for an update that
 * is already downloaded or starts an update flow. flowStarted stops this instance from starting a
 * second flow for an available update. The install-state listener is registered only for flexible
 * flows and is removed once the download finishes. setImmediateUpdate has to be called before
 * checkForUpdate for the immediate type to apply.
 */
package app

import android.content.Intent
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.soltedex.contactsonmap.MainActivity
import logging.Logger

/**
 * In-app updates from the Play Store: flexible by default, immediate when remote config asks.
 * A downloaded flexible update shows the restart snackbar, whose action installs it.
 */
class UpdateManager(private val activity: MainActivity) {
    private val manager = AppUpdateManagerFactory.create(activity)
    private var immediate = false
    /**
     * Set once a flow starts and never cleared, so an available update is offered at most once per
     * instance.
     */
    private var flowStarted = false
    private val listener = InstallStateUpdatedListener {
        if (it.installStatus() == InstallStatus.DOWNLOADED) showRestart()
    }

    fun setImmediateUpdate(immediate: Boolean) {
        this.immediate = immediate
    }

    /** Resumes a started immediate update; else offers an available update once per screen. */
    fun checkForUpdate() {
        manager.appUpdateInfo.addOnSuccessListener { info ->
            val type = if (immediate) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE
            // Checked first, so a downloaded update gets the restart prompt whatever the update
            // type setting is.
            if (info.installStatus() == InstallStatus.DOWNLOADED) {
                showRestart()
            } else if (
                info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS && immediate ||
                info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && !flowStarted &&
                    info.isUpdateTypeAllowed(type)
            ) {
                // The resume case (an immediate flow already in progress) is not gated by
                // flowStarted, so it starts again on every check while immediate is set.
                flowStarted = true
                // Only flexible flows download in the background and report progress through the
                // listener.
                if (type == AppUpdateType.FLEXIBLE) manager.registerListener(listener)
                // 3 is the request code that comes back through onActivityResult.
                manager.startUpdateFlowForResult(info, type, activity, 3)
            }
        }.addOnFailureListener { Logger.log("UpdateManager", "no update info: $it") }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        Logger.log("UpdateManager", "update flow $requestCode answered $resultCode")

    private fun showRestart() {
        // Unregistering first keeps later DOWNLOADED states from stacking more snackbars;
        // completeUpdate restarts the app to install the update.
        manager.unregisterListener(listener)
        activity.displaySnackbar(MainActivity.SnackbarType.IN_APP_UPDATE_RESTART) { manager.completeUpdate() }
    }
}
