/*
 * Room DAOs for the billing cache. Each insert replaces any row with the same key, and both
 * queries return Flows that emit again whenever their table changes, which is how owned products
 * and product details reach BillingViewModel.
 */
package billingdao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.Companion.REPLACE
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ProVersionDao {
    @Insert(onConflict = REPLACE)
    fun insert(proVersion: ProVersion)

    @Query("SELECT sku FROM pro_version")
    fun skus(): Flow<List<String>>
}

@Dao
interface PurchaseDao {
    @Insert(onConflict = REPLACE)
    fun insert(purchase: CachedPurchase)
}

@Dao
interface AugmentedSkuDao {
    @Insert(onConflict = REPLACE)
    fun insert(details: List<AugmentedSkuDetails>)

    @Query("SELECT * FROM sku_details")
    fun all(): Flow<List<AugmentedSkuDetails>>
}
