/*
 * Builds a parameter map from a limit, type filter, direction, completion flag and two cursor
 * values.
 */
package com.prilelin.client.data.entities

import com.prilelin.client.domain.entities.DirectionType

class ProceedingsData(
    private val limit: Int,
    private val activityTypes: List<String>,
    private val directionType: DirectionType?,
    private val completed: Boolean?,
    private val nextId: String?,
    private val nextTimestamp: String?
) : MultipleQueriesData(
    data = mutableMapOf<String, Any?>().apply {
        put(KEY_LIMIT, limit)
        /**
         * Types become one comma-joined string, e.g. [a, b] to "a,b"; an empty list omits the key.
         */
        activityTypes.takeIf { it.isNotEmpty() }?.let { put(KEY_TYPES, it.joinToString(",")) }
        /**
         * Null direction and cursors are still put, so they appear in keys but yield no entry.
         */
        put(KEY_DIRECTION, directionType)
        completed?.let { put(KEY_COMPLETED, it) }
        put(KEY_NEXT_ID, nextId)
        put(KEY_NEXT_TIMESTAMP, nextTimestamp)
    }
) {

    companion object {
        const val KEY_LIMIT = "limit"
        const val KEY_TYPES = "types"
        const val KEY_DIRECTION = "direction"
        const val KEY_COMPLETED = "completed"
        const val KEY_NEXT_ID = "next_id"
        const val KEY_NEXT_TIMESTAMP = "next_tstamp"
    }
}
