/*
 * Maps the seven days between the two-letter tokens used in recurrence text, java.util.Calendar
 * day numbers and MaterialDayPicker's Weekday values. toString upper-cases the name with the
 * default locale, and fromString accepts only those upper-case tokens, so "MO" gives Mo while "Mo"
 * or null gives null.
 */
package com.prilelin.client.common.vendor.rrule

import ca.antonious.materialdaypicker.MaterialDayPicker
import java.util.Calendar
import java.util.Locale

enum class WeekDay {

    Su,
    Mo,
    Tu,
    We,
    Th,
    Fr,
    Sa;

    companion object {

        /**
         * Reads the day from a Calendar created with the default time zone and locale, so the
         * result depends on that zone.
         */
        fun getCurrentDay(): WeekDay {
            return fromDayOfWeek(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))
        }

        /**
         * Any Weekday value outside the seven listed cases throws IllegalStateException.
         */
        fun fromDayOfWeek(value: MaterialDayPicker.Weekday): WeekDay {
            return when (value) {
                MaterialDayPicker.Weekday.SUNDAY -> Su
                MaterialDayPicker.Weekday.MONDAY -> Mo
                MaterialDayPicker.Weekday.TUESDAY -> Tu
                MaterialDayPicker.Weekday.WEDNESDAY -> We
                MaterialDayPicker.Weekday.THURSDAY -> Th
                MaterialDayPicker.Weekday.FRIDAY -> Fr
                MaterialDayPicker.Weekday.SATURDAY -> Sa
                else -> throw IllegalStateException()
            }
        }

        /**
         * Accepts Calendar's constants SUNDAY (1) through SATURDAY (7); any other number throws
         * IllegalStateException.
         */
        fun fromDayOfWeek(value: Int): WeekDay {
            return when (value) {
                Calendar.SUNDAY -> Su
                Calendar.MONDAY -> Mo
                Calendar.TUESDAY -> Tu
                Calendar.WEDNESDAY -> We
                Calendar.THURSDAY -> Th
                Calendar.FRIDAY -> Fr
                Calendar.SATURDAY -> Sa
                else -> throw IllegalStateException()
            }
        }

        fun fromString(value: String?): WeekDay? {
            return when {
                (value == Su.toString()) -> Su
                (value == Mo.toString()) -> Mo
                (value == Tu.toString()) -> Tu
                (value == We.toString()) -> We
                (value == Th.toString()) -> Th
                (value == Fr.toString()) -> Fr
                (value == Sa.toString()) -> Sa
                else -> null
            }
        }
    }

    override fun toString(): String {
        return name.uppercase(Locale.getDefault())
    }
}
