/*
 * Maps an alert lead time between enum values and text. The same private constants feed both the
 * Gson @SerializedName names and toString, so JSON and displayed text agree. fromString turns such
 * text back into a value.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

enum class AlertTimeBeforeType {
    @SerializedName(NEVER)
    Never,
    @SerializedName(FIVE_MINUTES)
    FiveMinutes,
    @SerializedName(TEN_MINUTES)
    TenMinutes,
    @SerializedName(FIFTEEN_MINUTES)
    FifteenMinutes,
    @SerializedName(THIRTY_MINUTES)
    ThirtyMinutes,
    @SerializedName(ONE_HOURS)
    OneHour,
    @SerializedName(TWO_HOURS)
    TwoHours;

    override fun toString(): String = when (this) {
        Never -> NEVER
        FiveMinutes -> FIVE_MINUTES
        TenMinutes -> TEN_MINUTES
        FifteenMinutes -> FIFTEEN_MINUTES
        ThirtyMinutes -> THIRTY_MINUTES
        OneHour -> ONE_HOURS
        TwoHours -> TWO_HOURS
    }

    companion object {
        private const val NEVER = "Never"
        private const val FIVE_MINUTES = "5 minutes"
        private const val TEN_MINUTES = "10 minutes"
        private const val FIFTEEN_MINUTES = "15 minutes"
        private const val THIRTY_MINUTES = "30 minutes"
        private const val ONE_HOURS = "1 hour"
        private const val TWO_HOURS = "2 hours"

        /**
         * Matches only the exact text that toString produces. Null, unknown or differently cased
         * input falls back to Never instead of failing, so "1 hours" yields Never.
         */
        fun fromString(value: String?): AlertTimeBeforeType =
            when (value) {
                "Never" -> Never
                "5 minutes" -> FiveMinutes
                "10 minutes" -> TenMinutes
                "15 minutes" -> FifteenMinutes
                "30 minutes" -> ThirtyMinutes
                "1 hour" -> OneHour
                "2 hours" -> TwoHours
                else -> Never
            }
    }
}
