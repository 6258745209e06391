/*
 * Mute durations with their wire strings. Gson reads and writes "24h", "48h" and "forever" through
 * the annotations, and toString gives back the same strings. Unknown has no annotation, so Gson
 * matches it by its name.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

enum class MutePeriodType {
    @SerializedName("24h")
    OneDay,

    @SerializedName("48h")
    TwoDays,

    @SerializedName("forever")
    Forever,

    Unknown;

    private companion object {
        /**
         * A null or unmatched string, such as "12h", falls through to Unknown.
         */
        fun fromString(type: String?): MutePeriodType = when (type) {
            ONE_DAY -> OneDay
            TWO_DAYS -> TwoDays
            FOREVER -> Forever
            else -> Unknown
        }

        const val ONE_DAY = "24h"
        const val TWO_DAYS = "48h"
        const val FOREVER = "forever"
    }

    override fun toString(): String = when (this) {
        OneDay -> ONE_DAY
        TwoDays -> TWO_DAYS
        Forever -> FOREVER
        else -> name
    }
}
