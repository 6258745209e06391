/*
 * Maps the times offered for all-day event notifications between enum constants and strings such
 * as "9:00". The same private constants feed Gson's @SerializedName, toString and fromString, so
 * the JSON, display and parsed forms all match.
 */
package com.prilelin.client.common.entities

import com.google.gson.annotations.SerializedName

enum class NotificationAllDayEventTimeType {
    @SerializedName(SEVEN_OCLOCK)
    SevenOclock,
    @SerializedName(EIGHT_OCLOCK)
    EightOclock,
    @SerializedName(NINE_OCLOCK)
    NineOclock,
    @SerializedName(TEN_OCLOCK)
    TenOclock,
    @SerializedName(ELEVEN_OCLOCK)
    ElevenOclock;

    override fun toString(): String {
        return when (this) {
            SevenOclock -> SEVEN_OCLOCK
            EightOclock -> EIGHT_OCLOCK
            NineOclock -> NINE_OCLOCK
            TenOclock -> TEN_OCLOCK
            ElevenOclock -> ELEVEN_OCLOCK
        }
    }

    companion object {
        private const val NINE_OCLOCK = "9:00"
        private const val SEVEN_OCLOCK = "7:00"
        private const val EIGHT_OCLOCK = "8:00"
        private const val TEN_OCLOCK = "10:00"
        private const val ELEVEN_OCLOCK = "11:00"

        /**
         * Null or any string outside the five, e.g. "12:00", falls back to NineOclock rather than
         * failing.
         */
        fun fromString(type: String?): NotificationAllDayEventTimeType {
            return when (type) {
                SEVEN_OCLOCK -> SevenOclock
                EIGHT_OCLOCK -> EightOclock
                NINE_OCLOCK -> NineOclock
                TEN_OCLOCK -> TenOclock
                ELEVEN_OCLOCK -> ElevenOclock
                else -> NineOclock
            }
        }
    }
}
