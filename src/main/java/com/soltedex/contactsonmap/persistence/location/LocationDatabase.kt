/*
 * A Room database for ContactLocation rows that exposes a suspend clear and a suspend bulk insert
 * through its DAO. buildDatabase returns a new instance on each call, opened on location.db with
 * main-thread queries allowed.
 */
package com.soltedex.contactsonmap.persistence.location

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import locationdao.AppDbLocationDao
import locationdao.ContactLocation
import logging.Logger

@Database(entities = [ContactLocation::class], version = 1)
abstract class LocationDatabase : RoomDatabase() {

    abstract val locationDao: AppDbLocationDao

    /**
     * Both suspend methods defer entirely to the DAO and add no ordering or transaction of their
     * own.
     */
    suspend fun clearLocations() {
        locationDao.clearLocations()
    }

    suspend fun insertLocations(locations: List<ContactLocation>) {
        locationDao.insertLocations(locations)
    }

    companion object {

        fun buildDatabase(context: Context): LocationDatabase {
            Logger.log("buildInstance: ")
            return Room
                    .databaseBuilder(
                            context.applicationContext,
                            LocationDatabase::class.java,
                            "location.db"
                    )
                    .allowMainThreadQueries()
                    .build()
        }
    }


}
