/*
 * Maps alert lead times between enum constants and their display strings in both directions, and
 * Gson's SerializedName uses the same strings for JSON. toString and fromString share the private
 * constants, so converting a constant to text and back returns the same constant.
 */
package com.prilelin.client.common.entities

import com.google.gson.annotations.SerializedName

enum class AlertTimeBeforeType {
    @SerializedName(NO_ALERT) NoAlert,
    @SerializedName(FIVE_MINUTES) FiveMinutes,
    @SerializedName(TEN_MINUTES) TenMinutes,
    @SerializedName(FIFTEEN_MINUTES) FifteenMinutes,
    @SerializedName(TWENTY_MINUTES) TwentyMinutes,
    @SerializedName(THIRTY_MINUTES) ThirtyMinutes,
    @SerializedName(ONE_HOURS) OneHour,
    @SerializedName(TWO_HOURS) TwoHours,
    @SerializedName(THREE_HOURS) ThreeHours;

    /**
     * Returns the same text that Gson writes, so the label a user sees matches the serialized
     * value.
     */
    override fun toString(): String {
        return when (this) {
            NoAlert -> NO_ALERT
            FiveMinutes -> FIVE_MINUTES
            TenMinutes -> TEN_MINUTES
            FifteenMinutes -> FIFTEEN_MINUTES
            TwentyMinutes -> TWENTY_MINUTES
            ThirtyMinutes -> THIRTY_MINUTES
            OneHour -> ONE_HOURS
            TwoHours -> TWO_HOURS
            ThreeHours -> THREE_HOURS
        }
    }

    /**
     * These strings must stay in step with both when blocks and the annotations; changing one also
     * changes the JSON value.
     */
    companion object {
        private const val NO_ALERT = "No Alert"
        private const val FIVE_MINUTES = "5 minutes"
        private const val TEN_MINUTES = "10 minutes"
        private const val FIFTEEN_MINUTES = "15 minutes"
        private const val TWENTY_MINUTES = "20 minutes"
        private const val THIRTY_MINUTES = "30 minutes"
        private const val ONE_HOURS = "1 hour"
        private const val TWO_HOURS = "2 hours"
        private const val THREE_HOURS = "3 hours"

        /**
         * Unknown, misspelled or null input falls back to NoAlert instead of throwing; for
         * example, fromString("45 minutes") gives NoAlert.
         */
        fun fromString(value: String?) : AlertTimeBeforeType {
            return when (value) {
                NO_ALERT -> NoAlert
                FIVE_MINUTES -> FiveMinutes
                TEN_MINUTES -> TenMinutes
                FIFTEEN_MINUTES -> FifteenMinutes
                TWENTY_MINUTES -> TwentyMinutes
                THIRTY_MINUTES -> ThirtyMinutes
                ONE_HOURS -> OneHour
                TWO_HOURS -> TwoHours
                THREE_HOURS -> ThreeHours
                else -> NoAlert
            }
        }
    }
}
