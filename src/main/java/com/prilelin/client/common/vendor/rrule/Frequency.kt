package com.prilelin.client.common.vendor.rrule

import java.util.Locale

enum class Frequency {

    Daily,
    Weekly,
    Monthly,
    Yearly;

    companion object {

        /**
         * Matches only the exact output of toString, upper-cased with the root locale. Any
         * other text, including null, gives null.
         */
        fun fromString(value: String?): Frequency? {
            return when {
                (value == Daily.toString()) -> Daily
                (value == Weekly.toString()) -> Weekly
                (value == Monthly.toString()) -> Monthly
                (value == Yearly.toString()) -> Yearly
                else -> null
            }
        }
    }

    override fun toString(): String {
        return name.uppercase(Locale.ROOT)
    }
}
