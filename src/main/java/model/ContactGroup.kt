package model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A contact group, also the row of GroupDatabase. Contacts show on the map when they are in a
 * checked group and in no hidden group.
 */
@Entity(tableName = "contact_group")
data class ContactGroup(
    @PrimaryKey var id: Int,
    var name: String,
    var count: Int = 0,
    var isChecked: Boolean = true,
    var isHidden: Boolean = false,
    var color: Int = DEFAULT_COLOR,
) {
    companion object {
        const val DEFAULT_COLOR = 0xFF1E6FD9.toInt()
    }
}
