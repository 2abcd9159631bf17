package accountdao

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/** An account the contacts come from; its contacts show when [isChecked]. "" for a local contact's name and type. */
@Entity(tableName = "account", primaryKeys = ["name", "type"])
data class Account(val name: String, val type: String, val isChecked: Boolean = true)

@Dao
interface AccountDao {
    /** Adds the new accounts; a known one keeps its row, and so its [Account.isChecked]. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAccounts(accounts: List<Account>)

    @Query("SELECT * FROM account")
    fun getAllAccounts(): Flow<List<Account>>

    @Update
    suspend fun updateAccount(account: Account)
}
