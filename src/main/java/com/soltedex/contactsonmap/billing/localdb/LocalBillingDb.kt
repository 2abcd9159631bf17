/*
 * Provides the billing code with one shared Room database that holds the pro-version,
 * cached-purchase and augmented SKU tables, each reached through its own DAO. Callers go through
 * getInstance, which builds the database on first use and returns the same object after that.
 */
package com.soltedex.contactsonmap.billing.localdb

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import billingdao.AugmentedSkuDao
import billingdao.AugmentedSkuDetails
import billingdao.CachedPurchase
import billingdao.ProVersion
import billingdao.ProVersionDao
import billingdao.PurchaseDao

@Database(entities = [ProVersion::class, CachedPurchase::class, AugmentedSkuDetails::class], version = 1)
abstract class LocalBillingDb : RoomDatabase() {

    abstract val orderDao: ProVersionDao
    abstract val purchaseDao: PurchaseDao
    abstract val skuDao: AugmentedSkuDao

    companion object {
        @Volatile
        private var INSTANCE: LocalBillingDb? = null

        fun getInstance(context: Context): LocalBillingDb {
            // This is double-checked locking. The volatile field lets later calls skip the lock,
            // and the second read inside synchronized stops two racing threads from each building
            // a database.
            return INSTANCE ?: synchronized(this) {
                var instance = INSTANCE

                if (instance == null) {

                     // The application context is used so the singleton does not keep an Activity
                     // alive.
                     instance = buildInstance(context.applicationContext)

                    INSTANCE = instance
                }
                instance
            }
        }

        private fun buildInstance(appContext: Context): LocalBillingDb {
            // No migrations are registered, so a version change drops and recreates all tables,
            // and cached billing data is lost.
            return Room
                    .databaseBuilder(
                            appContext,
                            LocalBillingDb::class.java,
                            "purchase_db"
                    )
                    .fallbackToDestructiveMigration()
                    .build()
        }
    }
}
