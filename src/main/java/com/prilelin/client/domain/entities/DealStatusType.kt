/*
 * Deal status values that Gson reads and writes as the lowercase strings in the annotations.
 * toString gives the same strings, and fromString turns them back into values.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

enum class DealStatusType {
    @SerializedName("active") Active,
    @SerializedName("won") Won,
    @SerializedName("lost") Lost,
    @SerializedName("stuck") Stuck;

    override fun toString(): String {
        return when (this) {
            Active -> ACTIVE
            Won -> WON
            Lost -> LOST
            Stuck -> STUCK
        }
    }

    companion object {
        const val ACTIVE = "active"
        const val WON = "won"
        const val LOST = "lost"
        const val STUCK = "stuck"

        /**
         * Matching is exact and case-sensitive, so null or any other text, such as "Won" or
         * "closed", falls back to Active instead of failing.
         */
        fun fromString(type: String?): DealStatusType {
            return when (type) {
                ACTIVE -> Active
                WON -> Won
                LOST -> Lost
                STUCK -> Stuck
                else -> Active
            }
        }
    }
}
