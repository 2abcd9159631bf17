/*
 * Checks BillingViewModel's purchase updates under Robolectric. purchase() starts no activity, and
 * neither the debug pro switch, a pending pro purchase nor a completed donation grants pro or
 * pinning; the completed purchase of "test2" grants both.
 */
package billing

import android.app.Activity
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import host.Host
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingViewModelTest {
    @After
    fun tearDown() = stopKoin()

    @Test
    fun buyingEndsUnpaidAndOnlyAPurchaseFromTheLibraryUnlocks() {
        Host.install(emptyList())
        val vm = BillingViewModel(RuntimeEnvironment.getApplication())
        // Play's answer to a purchase: state 0 purchased, 4 pending
        val played = { sku: String, state: Int ->
            vm.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                listOf(Purchase("""{"productId":"$sku","purchaseToken":"t$sku","purchaseState":$state}""", "")))
        }
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        vm.purchase(activity, "pro_version")
        // Set on, yet the assertion further down shows that it grants neither pro nor pinning.
        vm.setDebugProVersion(true)
        // A pending purchase does not unlock.
        played("pro_version", 4)
        played("donation1", 0)
        // The completed donation sets the donation flag.
        Host.waitFor { vm.donation.value == true }
        // The purchase call started no activity.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(vm.hasProVersion() || vm.canPinContact())

        // Once this completed purchase is handled, pro and pinning follow.
        played("test2", 0)
        Host.waitFor { vm.hasProVersion() }
        assertTrue(vm.canPinContact())
    }
}
