/*
 * Caches geocoder answers in a Room table keyed by address, one row per address, where found false
 * records an address the geocoder could not place.
 */
package locationdao

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query

/** The geocoder's answer for [address]: placed at [lat]/[lng] when [found]. */
@Entity(tableName = "contact_location")
data class ContactLocation(@PrimaryKey val address: String, val lat: Double, val lng: Double, val found: Boolean)

@Dao
interface AppDbLocationDao {
    @Query("DELETE FROM contact_location")
    suspend fun clearLocations()

    /**
     * A row with an address already stored replaces the old row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLocations(locations: List<ContactLocation>)

    @Query("SELECT * FROM contact_location WHERE address = :address")
    suspend fun getLocation(address: String): ContactLocation?
}
