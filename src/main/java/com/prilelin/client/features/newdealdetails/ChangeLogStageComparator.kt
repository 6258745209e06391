/*
 * Orders map entries by whether their String key maps to ChangeType.Stage. Entries whose key maps
 * to Stage sort after all others.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.domain.entities.ChangeType
import kotlin.comparisons.compareValues

class ChangeLogStageComparator<T> : Comparator<Any?> {
    override fun compare(first: Any?, second: Any?): Int {
        // Any element that is not a Map.Entry with a String key fails these casts with an
        // exception.
        first as Map.Entry<*, *>
        val firstIsStage = ChangeType.of(first.key as String) == ChangeType.Stage
        second as Map.Entry<*, *>
        val secondIsStage = ChangeType.of(second.key as String) == ChangeType.Stage
        // compareValues orders false before true, so a Stage key versus a non-Stage key returns a
        // positive value.
        return compareValues(firstIsStage, secondIsStage)
    }
}
