/*
 * Seven weekdays, Monday first; sets of workdays are kept as comma-separated ordinals.
 */
package com.prilelin.client.domain.entities

enum class WorkdayType {
    Mon,
    Tue,
    Wed,
    Thu,
    Fri,
    Sat,
    Sun;

    companion object {
        /**
         * Monday to Friday, giving "0,1,2,3,4" as a string.
         */
        fun getDefault() = listOf(Mon.ordinal, Tue.ordinal, Wed.ordinal, Thu.ordinal, Fri.ordinal)
        fun getDefaultString() = getDefault().joinToString(",")

        fun of(value: String?): List<Int> {
            return if (value.isNullOrEmpty()) {
                emptyList()
            } else {
                // A part that is not an integer, such as " 1", makes toInt throw
                // NumberFormatException.
                value.split(",").map { it.toInt() }
            }
        }

        fun of(value: Int): WorkdayType = entries[value]
    }
}
