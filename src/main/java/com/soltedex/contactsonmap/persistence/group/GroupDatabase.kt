/*
 * A Room database for ContactGroup rows that passes insert, delete and a Flow of all groups
 * straight to its DAO. buildDatabase opens group.db as a new instance on each call with
 * main-thread queries allowed, so callers build it once and share it.
 */
package com.soltedex.contactsonmap.persistence.group

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import kotlinx.coroutines.flow.Flow
import groupdao.AppDbGroupDao
import model.ContactGroup
import logging.Logger

@Database(entities = [ContactGroup::class], version = 1)
abstract class GroupDatabase : RoomDatabase() {

    abstract val groupDao: AppDbGroupDao

    /**
     * Despite its name, the parameter holds groups, and the whole list goes to the DAO in one
     * call.
     */
    suspend fun insertGroups(accounts: List<ContactGroup>) {
        groupDao.insertGroups(accounts)
    }

    suspend fun deleteGroup(group: ContactGroup) {
        groupDao.deleteGroup(group)
    }

    fun getAllGroups(): Flow<List<ContactGroup>> = groupDao.getAllGroups()

    companion object {

        fun buildDatabase(context: Context): GroupDatabase {
            Logger.log("buildInstance: ")
            return Room
                    .databaseBuilder(
                            context.applicationContext,
                            GroupDatabase::class.java,
                            "group.db"
                    )
                    .allowMainThreadQueries()
                    .build()
        }
    }


}
