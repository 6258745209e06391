/*
 * Models part of an iCalendar-style recurrence rule (FREQ, INTERVAL, WKST, UNTIL, BYDAY) and
 * converts it to and from semicolon-separated KEY=VALUE text. fromString parses text, letting
 * Frequency and WeekDay resolve the upper-case tokens, and toString writes the same keys back.
 * Builder assembles a rule field by field without any parsing.
 */
package com.prilelin.client.common.vendor.rrule

class RecurrenceRule(
    val frequency: Frequency?,
    val interval: Int?,
    val startDay: WeekDay?,
    val until: String?,
    val byDays: List<WeekDay>?
) {

    companion object {

        private const val FREQUENCY = "FREQ"

        private const val INTERVAL = "INTERVAL"

        private const val WEEK_START_DAY = "WKST"

        private const val UNTIL = "UNTIL"

        private const val BY_DAY = "BYDAY"

        private const val EQUAL = "="

        private const val SEMICOLON = ";"

        /**
         * Each segment must contain an "=", or pair[1] throws IndexOutOfBoundsException; an empty
         * input is one such segment. A repeated key keeps its last value, and unknown keys are
         * ignored.
         */
        fun fromString(ruleValue: String): RecurrenceRule {

            val map = ruleValue.split(SEMICOLON)
                .map { pair -> pair.split(EQUAL) }
                .map { pair -> Pair(pair[0], pair[1]) }
                .toMap()

            return RecurrenceRule(
                frequency = Frequency.fromString(map[FREQUENCY]),
                interval = map[INTERVAL]?.toInt() ?: 1,
                startDay = WeekDay.fromString(map[WEEK_START_DAY]),
                until = map[UNTIL],
                byDays = map[BY_DAY]?.split(",")?.mapNotNull { WeekDay.fromString(it) }
            )
        }
    }

    /**
     * Writes keys in the fixed order FREQ, INTERVAL, WKST, UNTIL, BYDAY, with a semicolon only
     * before a part that follows another; null fields are left out. Example: Weekly, interval 2,
     * days [Mo, We] gives "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE".
     */
    override fun toString(): String {
        val builder = StringBuilder()

        frequency?.let {
            builder.append("$FREQUENCY=$it")
        }

        interval?.let {
            if (frequency != null) {
                builder.append(SEMICOLON)
            }

            builder.append("$INTERVAL=$it")
        }

        startDay?.let {
            if (builder.isNotEmpty()) {
                builder.append(SEMICOLON)
            }

            builder.append("$WEEK_START_DAY=$it")
        }

        until?.let {
            if (builder.isNotEmpty()) {
                builder.append(SEMICOLON)
            }

            builder.append("$UNTIL=$it")
        }

        // An empty day list is skipped like null, so no bare "BYDAY=" is written.
        byDays?.takeIf { it.isNotEmpty() }?.let {
            if (builder.isEmpty()) {
            } else {
                builder.append(SEMICOLON)
            }

            builder.append("$BY_DAY=${it.joinToString(",") { item -> "$item" }}")
        }

        return builder.toString()
    }

    /**
     * Unset fields stay null, so unlike fromString, build() applies no default interval and
     * toString omits INTERVAL.
     */
    data class Builder(
        private var frequency: Frequency? = null,
        private var interval: Int? = null,
        private var startDay: WeekDay? = null,
        private var until: String? = null,
        private var byDays: List<WeekDay>? = null
    ) {

        fun frequency(frequency: Frequency) = apply { this.frequency = frequency }

        fun interval(interval: Int) = apply { this.interval = interval }

        fun startDay(startDay: WeekDay) = apply { this.startDay = startDay }

        fun until(until: String) = apply { this.until = until }

        fun byDays(byDays: List<WeekDay>) = apply { this.byDays = byDays }

        fun build() = RecurrenceRule(frequency, interval, startDay, until, byDays)
    }
}
