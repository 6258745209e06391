package com.prilelin.client.features.newdealdetails

import com.prilelin.client.domain.entities.ChangeType
import kotlin.comparisons.compareValues

/**
 * Puts non-Stage entries before Stage entries, since false compares below true.
 */
class ChangeLogStageComparator<T> : Comparator<Any?> {
    override fun compare(p0: Any?, p1: Any?): Int {
        // Anything other than a map entry with a String key throws here.
        p0 as Map.Entry<*, *>
        val p0Filter = ChangeType.of(p0.key as String) == ChangeType.Stage
        p1 as Map.Entry<*, *>
        val p1Filter = ChangeType.of(p1.key as String) == ChangeType.Stage
        return compareValues(p0Filter, p1Filter)
    }
}
