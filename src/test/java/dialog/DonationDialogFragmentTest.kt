/*
 * Checks the donation dialog against the local billing database. With no product list stored,
 * asking for the dialog records an exception to Crashlytics and shows nothing. Once products are
 * stored, the dialog lists only the donation product, and picking it starts no activity.
 */
package dialog

import android.os.Looper.getMainLooper
import androidx.appcompat.app.AlertDialog
import billingdao.AugmentedSkuDetails
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.soltedex.contactsonmap.billing.localdb.LocalBillingDb
import host.Host
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DonationDialogFragmentTest {
    @After
    fun tearDown() = stopKoin()

    @Test
    fun recordsTheMissingListThenListsTheDonationProducts() {
        val activity = Host.start(emptyList())
        val shown = { activity.supportFragmentManager.findFragmentByTag("TAG_DONATION_DIALOG_FRAGMENT") != null }
        activity.onShowDonationDialog()
        shadowOf(getMainLooper()).idle()
        assertEquals("null", FirebaseCrashlytics.getInstance().exceptions.last().message)
        assertFalse(shown())

        // as Play listed them on an earlier run
        val skus = listOf(
            AugmentedSkuDetails("pro_version", "Pro", "3 €"),
            AugmentedSkuDetails("donation1", "Coffee", "1 €"),
        )
        // Room rejects queries on the main thread unless told otherwise, so the insert runs on a
        // worker thread, and join waits for it.
        thread { LocalBillingDb.getInstance(activity).skuDao.insert(skus) }.join()
        // The dialog reads the database asynchronously, so it is asked for again on each poll
        // until its fragment appears.
        Host.waitFor {
            if (!shown()) activity.onShowDonationDialog()
            shown()
        }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Only the donation is listed, as title and price; the pro_version product is left out.
        assertEquals(listOf("Coffee 1 €"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        list.performItemClick(null, 0, 0)
        // Play offers nothing here: no purchase flow starts
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
