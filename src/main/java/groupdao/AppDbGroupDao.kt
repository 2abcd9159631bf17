/*
 * Gives Room access to the contact_group table: inserts replace rows that have the same key, and
 * the query's flow emits again whenever the table changes.
 */
package groupdao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import model.ContactGroup

@Dao
interface AppDbGroupDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroups(groups: List<ContactGroup>)

    @Delete
    suspend fun deleteGroup(group: ContactGroup)

    @Query("SELECT * FROM contact_group")
    fun getAllGroups(): Flow<List<ContactGroup>>
}
