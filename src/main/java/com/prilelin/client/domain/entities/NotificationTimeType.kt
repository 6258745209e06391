/*
 * Lists the selectable notification hours and maps each one to an "H:00" label. The label serves
 * as its Gson name and its toString result. fromString parses a label back into its enum value.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

enum class NotificationTimeType {

    @SerializedName(SEVEN_OCLOCK) SevenOclock,
    @SerializedName(EIGHT_OCLOCK) EightOclock,
    @SerializedName(NINE_OCLOCK) NineOclock,
    @SerializedName(TEN_OCLOCK) TenOclock,
    @SerializedName(ELEVEN_OCLOCK) ElevenOclock;

    override fun toString() = when (this) {
        SevenOclock -> SEVEN_OCLOCK
        EightOclock -> EIGHT_OCLOCK
        NineOclock -> NINE_OCLOCK
        TenOclock -> TEN_OCLOCK
        ElevenOclock -> ELEVEN_OCLOCK
    }

    companion object {

        /**
         * Shared private constants keep the Gson names, toString and fromString in step; a change
         * to one label changes all three.
         */
        private const val SEVEN_OCLOCK = "7:00"
        private const val EIGHT_OCLOCK = "8:00"
        private const val NINE_OCLOCK = "9:00"
        private const val TEN_OCLOCK = "10:00"
        private const val ELEVEN_OCLOCK = "11:00"

        /**
         * Matches exact strings only. Null or any other text, such as "09:00" or "12:00", falls
         * back to NineOclock instead of failing.
         */
        fun fromString(value: String?) = when (value) {
            SEVEN_OCLOCK -> SevenOclock
            EIGHT_OCLOCK -> EightOclock
            NINE_OCLOCK -> NineOclock
            TEN_OCLOCK -> TenOclock
            ELEVEN_OCLOCK -> ElevenOclock
            else -> NineOclock
        }
    }
}
