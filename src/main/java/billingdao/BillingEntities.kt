package billingdao

import androidx.room.Entity
import androidx.room.PrimaryKey

/** An owned product that unlocks the pro version (pro_version or a test product). */
@Entity(tableName = "pro_version")
data class ProVersion(@PrimaryKey val sku: String)

/** A purchase as the billing library reported it. */
@Entity(tableName = "purchase")
data class CachedPurchase(@PrimaryKey val token: String, val json: String)

@Entity(tableName = "sku_details")
data class AugmentedSkuDetails(@PrimaryKey val sku: String, val title: String, val price: String)
