package billing

import android.app.Activity
import android.os.Looper.getMainLooper
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.soltedex.contactsonmap.billing.localdb.LocalBillingDb
import logging.Logger
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class BillingViewModelTest {
    @After
    fun tearDown() {
        // the billing database outlives the test: its purchases must not leak into others
        thread { LocalBillingDb.getInstance(RuntimeEnvironment.getApplication()).clearAllTables() }.join()
        stopKoin()
    }

    @Test
    fun buyingEndsUnpaidAndOnlyAPurchaseFromTheLibraryUnlocks() {
        val app = RuntimeEnvironment.getApplication()
        val vm = BillingViewModel(app)
        // Play's answer to a purchase: state 0 purchased, 4 pending
        val played = { sku: String, state: Int ->
            vm.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                listOf(Purchase("""{"productId":"$sku","purchaseToken":"t$sku","purchaseState":$state}""", "")))
        }
        val idleUntil = { done: () -> Boolean ->
            val end = System.currentTimeMillis() + 10_000
            while (!done() && System.currentTimeMillis() < end) shadowOf(getMainLooper()).idle().also { Thread.sleep(10) }
        }
        vm.purchase(Robolectric.buildActivity(Activity::class.java).get(), "pro_version")
        vm.setDebugProVersion(true)
        played("pro_version", 4)
        played("donation1", 0)
        idleUntil { vm.donation.value == true }
        val log = Logger.logFile.readText()
        assertTrue(log, log.contains("billing: pro_version not offered"))
        assertEquals(log, 2, Regex("billing: setup 3").findAll(log).count())
        assertFalse(vm.hasProVersion() || vm.canPinContact())

        played("test2", 0)
        idleUntil { vm.hasProVersion() }
        assertTrue(vm.canPinContact())
    }
}
