package model

import java.util.Collections

object ContactGroupUtils {
    fun cloneGroups(groups: List<ContactGroup>) = groups.mapTo(mutableListOf()) { it.copy() }

    /** Sorts [groups] in place (a mutable list): by name ignoring case, or by count, largest first. */
    fun applySort(groups: List<ContactGroup>, byName: Boolean) = Collections.sort(
        groups,
        if (byName) compareBy<ContactGroup> { it.name.lowercase() } else compareByDescending<ContactGroup> { it.count }
    )
}
