/*
 * Connects to Play billing on creation, and on each successful setup queries the product details
 * and existing purchases. The details are kept in memory for launching purchase flows and are also
 * copied into the local sku table that inappSkuDetails reads. Purchases go through record, which
 * consumes or acknowledges them and writes unlocking products to the pro_version table. The owned
 * StateFlow collects that table eagerly, so hasProVersion and the per-product LiveData follow it
 * without asking Play again.
 */
package billing

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import billing.BillingConstants.Donation
import billingdao.AugmentedSkuDetails
import billingdao.CachedPurchase
import billingdao.ProVersion
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.SkuType.INAPP
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.soltedex.contactsonmap.billing.localdb.LocalBillingDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import logging.Logger
import sku.SkuItem

/**
 * In-app products through Play billing. What is owned is read from LocalBillingDb, into which only
 * purchases that the billing library reports are written.
 */
class BillingViewModel(application: Application) : AndroidViewModel(application),
        PurchasesUpdatedListener, BillingClientStateListener {

    private val db = LocalBillingDb.getInstance(application)
    private val client = BillingClient.newBuilder(application).setListener(this)
            .enablePendingPurchases().build()
    /**
     * Written in the details callback and read in purchase, hence volatile; it stays empty until
     * the first details query answers.
     */
    @Volatile
    private var details = mapOf<String, SkuDetails>()
    private var debugProVersion = false
    /**
     * Collection starts at once in viewModelScope, so owned.value is readable synchronously; it
     * holds an empty list until Room's first emission.
     */
    private val owned = db.orderDao.skus().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Each emits only while its product is owned. */
    val proVersionSku = ownedSku(BillingConstants.PRO_VERSION)
    val test1Sku = ownedSku(BillingConstants.TEST[0])
    val test2Sku = ownedSku(BillingConstants.TEST[1])
    val test3Sku = ownedSku(BillingConstants.TEST[2])
    /**
     * Empty lists are dropped, so nothing is emitted until at least one product has been stored.
     */
    val inappSkuDetails = db.skuDao.all().filter { it.isNotEmpty() }
            .map { list -> list.map { SkuItem(it.sku, it.title, it.price) } }.asLiveData()
    /**
     * Set to true whenever a donation purchase is recorded; postValue lets it be set from any
     * thread.
     */
    val donation = MutableLiveData<Boolean>()

    init {
        client.startConnection(this)
    }

    private fun ownedSku(sku: String) = owned.filter { sku in it }.map { sku }.asLiveData()

    /**
     * True for any owned unlock product, test products included, because every non-donation
     * product is written to the same table.
     */
    fun hasProVersion() = owned.value.isNotEmpty()

    fun canPinContact() = hasProVersion()

    /** Only remembered for the debug menu: it unlocks nothing. */
    fun setDebugProVersion(on: Boolean) {
        debugProVersion = on
    }

    fun isDebugProVersion() = debugProVersion

    fun purchase(activity: Activity, sku: String) {
        val skuDetails = details[sku]
        if (skuDetails != null) {
            client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build())
        } else {
            // Play has not offered the product (yet): connect again, which queries the products.
            Logger.log("billing: $sku not offered")
            client.startConnection(this)
        }
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        Logger.log("billing: setup ${result.responseCode} ${result.debugMessage}")
        // A failed setup leaves details empty until purchase asks for another connection.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) return
        // All known products, donations included, are requested in one query.
        val skus = listOf(BillingConstants.PRO_VERSION) + BillingConstants.TEST + Donation.skus()
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(INAPP).setSkusList(skus).build()) { _, list ->
            details = list.orEmpty().associateBy { it.sku }
            io { db.skuDao.insert(list.orEmpty().map { AugmentedSkuDetails(it.sku, it.title, it.price) }) }
        }
        // Purchases made outside the app or while disconnected are recorded here on every
        // successful setup.
        client.queryPurchasesAsync(INAPP) { _, purchases -> record(purchases) }
    }

    override fun onBillingServiceDisconnected() {}

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        Logger.log("billing: purchase ${result.responseCode} ${result.debugMessage}")
        // A cancelled or failed flow passes null or an empty list, so nothing is recorded.
        record(purchases.orEmpty())
    }

    /** Donations are consumed so that they can be made again; other products are acknowledged and kept. */
    private fun record(purchases: List<Purchase>) {
        // Pending purchases are skipped until a later callback or query reports them as purchased.
        for (p in purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
            val token = p.purchaseToken
            // A purchase can hold several products; splitting them means a purchase with a
            // donation still records any unlock product it contains.
            val (donations, unlocks) = p.products.partition { it in Donation.skus() }
            if (donations.isNotEmpty()) {
                client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build()) { _, _ -> }
                donation.postValue(true)
            } else if (!p.isAcknowledged) {
                client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()) {}
            }
            // REPLACE means a purchase recorded a second time overwrites its rows instead of
            // failing.
            io {
                db.purchaseDao.insert(CachedPurchase(token, p.originalJson))
                unlocks.forEach { db.orderDao.insert(ProVersion(it)) }
            }
        }
    }

    /**
     * The DAO methods are blocking, so they run on the IO dispatcher and are cancelled along with
     * viewModelScope.
     */
    private fun io(block: () -> Unit) = viewModelScope.launch(Dispatchers.IO) { block() }

    override fun onCleared() = client.endConnection()
}
