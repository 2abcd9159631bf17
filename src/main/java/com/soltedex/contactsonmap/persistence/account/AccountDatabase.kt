/*
 * A Room database for Account rows that wraps its DAO with a timed bulk insert and a Flow of all
 * stored accounts. buildDatabase creates a new instance on every call, so callers keep the object
 * it returns. Main-thread queries are allowed, so blocking DAO calls may run on the UI thread.
 */
package com.soltedex.contactsonmap.persistence.account

import accountdao.Account
import accountdao.AccountDao
import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import kotlinx.coroutines.flow.Flow
import logging.Logger

@Database(entities = [Account::class], version = 1)
abstract class AccountDatabase : RoomDatabase() {

    abstract val accountDao: AccountDao

    suspend fun saveAccounts(accounts: List<Account>) {
        // The wall-clock timing covers only the insert, and the elapsed milliseconds go to Logger.
        val t1 = System.currentTimeMillis()
        accountDao.insertAccounts(accounts)
        val t2 = System.currentTimeMillis()
        Logger.log("saveAccounts: in " + (t2  - t1)  + " ms")
    }

    fun getAllAccounts(): Flow<List<Account>> = accountDao.getAllAccounts()

    companion object {

        fun buildDatabase(context: Context): AccountDatabase {
            Logger.log("buildInstance: ")
            return Room
                    .databaseBuilder(
                            context.applicationContext,
                            AccountDatabase::class.java,
                            "account.db"
                    )
                    .allowMainThreadQueries()
                    .build()
        }
    }
}
