/*
 * Converts between the app's timestamp strings, epoch milliseconds and display text, and answers
 * calendar questions about them. Parsing and display use java.text.SimpleDateFormat with
 * Locale.US, while day boundaries, field comparisons and period arithmetic use Joda-Time in its
 * default zone, which setDefaultTimeZone changes. The java.util default zone, used by any
 * formatter without an explicit zone, is not changed by it. UTC strings without an offset suffix
 * are written by getIsoDateTime and read by parseIsoDateTime, so the two round-trip to the second.
 * Every function builds its own formatter, so nothing is shared beyond the default zones and the
 * clock.
 */
package com.prilelin.client.common.platform.datetime

import com.prilelin.client.domain.entities.DueDateType
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime
import org.joda.time.DateTimeConstants
import org.joda.time.DateTimeZone
import org.joda.time.Period
import org.joda.time.PeriodType
import org.joda.time.format.PeriodFormatterBuilder

/**
 * Number of weeks the agenda window reaches before today's start and after today's end.
 */
const val AGENDA_WEEKS_THRESHOLD = 2

/**
 * hh is a 12-hour clock and a is the AM/PM marker, so 14:30 prints as 02:30 PM.
 */
const val TIME_PATTERN = "hh:mm a"

const val DATE_PATTERN = "MMM dd, yyyy"

const val DATE_TIME_PATTERN = "MMM dd, hh:mm a"

const val FULL_DATE_TIME_PATTERN = "MMM dd, yyyy, hh:mm a"

const val FULL_DATE_FULL_DAY_PATTERN = "EEEE, MMM dd yyyy"
const val FULL_DATE_SHORT_DAY_PATTERN = "EEE, MMM dd yyyy"

const val FULL_DATE_TIME_FULL_DAY_PATTERN = "EEEE MMM dd, yyyy, hh:mm a"

const val SHORT_DATE_PATTERN = "MMM dd"
const val SHORT_DATE_YEAR_PATTERN = "MMM, yyyy"

const val SHORT_DATE_FULL_MONTH_PATTERN = "MMMM dd"
const val SHORT_DATE_FULL_MONTH_YEAR_PATTERN = "MMMM, yyyy"

const val FULL_MONTH_PATTERN = "MMMM"

const val FULL_YEAR_PATTERN = "yyyy"

/**
 * 24-hour form with no fraction and no offset. It is the shape that getIsoDateTime writes and that
 * parseIsoDateTime and formatTimeAgo read back.
 */
const val ISO_DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss"

const val ISO_DATE_PATTERN = "yyyy-MM-dd"

const val UTC_TIMEZONE = "UTC"

fun formatTime(timestamp: String?): String? = formatTimestamp(
    timestamp = timestamp,
    isoDatePattern = ISO_DATE_TIME_PATTERN,
    datePattern = TIME_PATTERN
)

fun formatDateTime(timestamp: String?): String? = formatTimestamp(
    timestamp = timestamp,
    isoDatePattern = ISO_DATE_TIME_PATTERN,
    datePattern = DATE_TIME_PATTERN
)

fun formatDate(timestamp: String?): String? = formatTimestamp(
    timestamp = timestamp,
    isoDatePattern = ISO_DATE_TIME_PATTERN,
    datePattern = DATE_PATTERN
)

fun formatShortDate(timestamp: String?): String? = formatTimestamp(
    timestamp = timestamp,
    isoDatePattern = ISO_DATE_TIME_PATTERN,
    datePattern = SHORT_DATE_PATTERN
)

fun formatShortDateYear(timestamp: String?): String? = formatTimestamp(
    timestamp = timestamp,
    isoDatePattern = ISO_DATE_TIME_PATTERN,
    datePattern = SHORT_DATE_YEAR_PATTERN
)

fun formatDateFullDay(timestamp: String?): String? = formatTimestamp(
    timestamp = timestamp,
    isoDatePattern = ISO_DATE_TIME_PATTERN,
    datePattern = FULL_DATE_FULL_DAY_PATTERN
)

fun formatDateTimeFullDay(timestamp: String?): String? = formatTimestamp(
    timestamp = timestamp,
    isoDatePattern = ISO_DATE_TIME_PATTERN,
    datePattern = FULL_DATE_TIME_FULL_DAY_PATTERN
)

fun formatDateShortDay(timestamp: String?): String? = formatTimestamp(
    timestamp = timestamp,
    isoDatePattern = ISO_DATE_TIME_PATTERN,
    datePattern = FULL_DATE_SHORT_DAY_PATTERN
)

fun formatMonth(timestamp: String?): String? = formatTimestamp(
    timestamp = timestamp,
    isoDatePattern = ISO_DATE_TIME_PATTERN,
    datePattern = FULL_MONTH_PATTERN
)

fun formatYear(timestamp: String?): String? = formatTimestamp(
    timestamp = timestamp,
    isoDatePattern = ISO_DATE_TIME_PATTERN,
    datePattern = FULL_YEAR_PATTERN
)

fun formatDateAllDayEvent(timestamp: String?): String? = formatTimestamp(
    timestamp = timestamp,
    isoDatePattern = ISO_DATE_PATTERN,
    datePattern = SHORT_DATE_PATTERN
)

fun formatDateFullDayAllDayEvent(timestamp: String?): String? = formatTimestamp(
    timestamp = timestamp,
    isoDatePattern = ISO_DATE_PATTERN,
    datePattern = FULL_DATE_FULL_DAY_PATTERN
)


/**
 * Reads only the leading yyyy-MM-dd, so the result's time part is local midnight moved by the UTC
 * shift in formatTimestamp. In a UTC+2 zone it becomes 02:00:00.
 */
fun formatIsoDateTime(timestamp: String?): String? = formatTimestamp(
    timestamp = timestamp,
    isoDatePattern = ISO_DATE_PATTERN,
    datePattern = ISO_DATE_TIME_PATTERN
)

/**
 * Shared engine of the format* wrappers: parse with isoDatePattern, reinterpret the wall clock as
 * UTC, then print with datePattern.
 */
fun formatTimestamp(
    timestamp: String?,
    isoDatePattern: String,
    datePattern: String
): String? {
    // The parser works in the java.util default zone. DateFormat.parse stops at the end of the
    // pattern, so trailing text such as an offset is ignored. Text that does not match throws
    // ParseException instead of returning null.
    val isoDateFormat = SimpleDateFormat(isoDatePattern, Locale.US)
    val uiDateFormat = SimpleDateFormat(datePattern, Locale.US)

    // Null or empty input returns null without parsing.
    return timestamp?.takeIf { it.isNotEmpty() }?.let { timestamp ->

        isoDateFormat.parse(timestamp)?.let { isoDate ->
            val jodaIsoDate = DateTime(isoDate)

            // Wall-clock fields are treated as UTC and shifted to the default zone
            val currentDateTime =
                DateTime(
                    jodaIsoDate.year,
                    jodaIsoDate.monthOfYear,
                    jodaIsoDate.dayOfMonth,
                    jodaIsoDate.hourOfDay,
                    jodaIsoDate.minuteOfHour,
                    DateTimeZone.UTC
                ).toDateTime(DateTimeZone.getDefault())

            // Seconds are dropped when the fields are rebuilt. In a UTC+2 zone a stored 14:30:45
            // prints through TIME_PATTERN as 04:30 PM.
            uiDateFormat.format(currentDateTime.toDate())
        }
    }
}

/**
 * Rebuilds the instant from its own fields in the default zone, so no shift happens; only seconds
 * and milliseconds are dropped before printing month name and day.
 */
fun formatDateFullMonth(timestamp: Long): String {
    val dateFormat = SimpleDateFormat(SHORT_DATE_FULL_MONTH_PATTERN, Locale.US)

    val jodaUtcDate = DateTime(Date(timestamp))

    val currentDateTime = DateTime(
        jodaUtcDate.year,
        jodaUtcDate.monthOfYear,
        jodaUtcDate.dayOfMonth,
        jodaUtcDate.hourOfDay,
        jodaUtcDate.minuteOfHour
    ).toDateTime(DateTimeZone.getDefault())

    return dateFormat.format(currentDateTime.toDate())
}

/**
 * Changes only Joda's default zone, which every DateTime below relies on. TimeZone.getTimeZone
 * maps an unknown ID to GMT.
 */
fun setDefaultTimeZone(timezone: String) {
    DateTimeZone.setDefault(
        DateTimeZone
            .forTimeZone(TimeZone.getTimeZone(timezone))
    )
}

// parse methods

fun parseDateTime(timestamp: String?): Date? {
    // Unlike parseIsoDateTime, this parses in the java.util default zone and keeps any trailing
    // offset text unread.
    val isoDateFormat = SimpleDateFormat(ISO_DATE_TIME_PATTERN, Locale.US)

    return timestamp?.takeIf { it.isNotEmpty() }?.let {
        isoDateFormat.parse(it)
    }
}

/**
 * Cutting at the first "+" removes a positive offset; the whole string is kept when there is none.
 * The remaining fields are taken as UTC and shifted to Joda's default zone.
 */
fun parseLocalDateTime(timestamp: String?): Date? {
    return timestamp?.takeIf { it.isNotEmpty() }?.let {
        val isoDate = it.substringBefore("+", timestamp ?: "")
        val jodaIsoDate = DateTime(isoDate)

        val currentDateTime = DateTime(
            jodaIsoDate.year,
            jodaIsoDate.monthOfYear,
            jodaIsoDate.dayOfMonth,
            jodaIsoDate.hourOfDay,
            jodaIsoDate.minuteOfHour,
            DateTimeZone.UTC
        ).toDateTime(DateTimeZone.getDefault())

        // LocalDateTime.toDate rebuilds the shifted wall clock in the java.util default zone. Thus
        // 14:30 UTC with a UTC+2 default yields a Date reading 16:30 local, seconds dropped.
        currentDateTime.toLocalDateTime().toDate()
    }
}

/**
 * The inverse of getIsoDateTime: a "+" offset is cut away and the rest is read as UTC. An empty
 * string gives null, and text that does not match throws.
 */
fun parseIsoDateTime(timestamp: String?): Date? {
    return timestamp?.takeIf { it.isNotEmpty() }?.let {
        val isoDate = it.substringBefore("+", timestamp ?: "")
        val isoDateFormat = SimpleDateFormat(ISO_DATE_TIME_PATTERN, Locale.US)
        isoDateFormat.timeZone = TimeZone.getTimeZone(UTC_TIMEZONE)
        isoDateFormat.parse(isoDate)
    }
}

/**
 * Same behaviour as parseDateTime: the default zone is used and trailing text is ignored.
 */
fun parseLocalEventDateTime(timestamp: String?): Date? {
    val isoDateFormat = SimpleDateFormat(ISO_DATE_TIME_PATTERN, Locale.US)

    return timestamp?.takeIf { it.isNotEmpty() }?.let {
        isoDateFormat.parse(it)
    }
}

fun getCurrentIsoDateTime(): String {
    return getIsoDateTime(Date())
}

fun getIsoDateTime(timestamp: Long): String {
    return getIsoDateTime(Date(timestamp))
}

fun getIsoDateTime(calendar: Calendar): String {
    return getIsoDateTime(calendar.time)
}

/**
 * Prints in UTC without a zone marker and truncates milliseconds. Local midnight in a UTC+2 zone
 * prints as 22:00:00 of the previous date.
 */
fun getIsoDateTime(date: Date): String {
    val isoDateFormat = SimpleDateFormat(ISO_DATE_TIME_PATTERN, Locale.US)
    isoDateFormat.timeZone = TimeZone.getTimeZone(UTC_TIMEZONE)
    return isoDateFormat.format(date)
}

fun getIsoDate(timestamp: Long): String {
    return getIsoDate(Date(timestamp))
}

/**
 * The date is the UTC calendar date, which can differ from the local date near midnight.
 */
fun getIsoDate(date: Date): String {
    val isoDateFormat = SimpleDateFormat(ISO_DATE_PATTERN, Locale.US)
    isoDateFormat.timeZone = TimeZone.getTimeZone(UTC_TIMEZONE)
    return isoDateFormat.format(date)
}

/**
 * Today, tomorrow and yesterday are judged by calendar fields in Joda's default zone, not by a
 * 24-hour distance.
 */
fun isToday(timestamp: Long): Boolean {
    return isSameDay(timestamp, DateTime.now().millis)
}

fun isTomorrow(timestamp: Long): Boolean {
    return isSameDay(timestamp, DateTime.now().plusDays(1).millis)
}

fun isYesterday(timestamp: Long): Boolean {
    return isSameDay(timestamp, DateTime.now().minusDays(1).millis)
}

fun isSameDay(dateTimestamp: Long, dayTimestamp: Long): Boolean {
    val date = DateTime(dateTimestamp)
    val day = DateTime(dayTimestamp)

    return day.dayOfMonth == date.dayOfMonth &&
            day.monthOfYear == date.monthOfYear &&
            day.year == date.year
}

/**
 * Only timestamps in the same month and year qualify. Because the difference is signed, a date
 * later in the month than day also passes, while the 31st against the next month's 1st fails.
 */
fun isLessThanThreeDays(dateTimestamp: Long, dayTimestamp: Long): Boolean {
    val date = DateTime(dateTimestamp)
    val day = DateTime(dayTimestamp)

    return (day.dayOfMonth - date.dayOfMonth <= 3) &&
            day.monthOfYear == date.monthOfYear &&
            day.year == date.year
}

/**
 * Joda treats a null instant as now, so a null argument compares against the current month.
 */
fun isSameMonth(dateTimestamp: Long?, dayTimestamp: Long?): Boolean {
    val date = DateTime(dateTimestamp)
    val day = DateTime(dayTimestamp)

    return day.monthOfYear == date.monthOfYear &&
            day.year == date.year
}

fun isSameYear(dateTimestamp: Long, dayTimestamp: Long): Boolean {
    return DateTime(dateTimestamp).year == DateTime(dayTimestamp).year
}

/**
 * Each string is read as UTC and then cut to its calendar date in Joda's default zone. Both ends
 * of the range are inclusive, and an empty string counts as now.
 */
fun isSameDateRange(
    timestamp: String, startTimestamp: String, endTimestamp: String
): Boolean {
    val activity = DateTime(parseIsoDateTime(timestamp)?.time)
    val start = DateTime(parseIsoDateTime(startTimestamp)?.time)
    val end = DateTime(parseIsoDateTime(endTimestamp)?.time)

    return !activity.toLocalDate().isBefore(start.toLocalDate()) &&
            !activity.toLocalDate().isAfter(end.toLocalDate())
}

/**
 * Midnight in Joda's default zone; null means today.
 */
fun getStartOfDayMillis(dateTimeMillis: Long?): Long {
    return DateTime(dateTimeMillis).withTimeAtStartOfDay().millis
}

/**
 * Adds a fixed 24 hours minus 1 ms to the day's start, giving 23:59:59.999 on an ordinary day.
 */
fun getEndOfDayMillis(dateTimeMillis: Long?): Long {
    return getStartOfDayMillis(dateTimeMillis) + TimeUnit.DAYS.toMillis(1) - 1
}

/**
 * Unlike getIsoDateTime, the formatter has no zone set, so the value prints in the java.util
 * default zone. The result is today's start minus AGENDA_WEEKS_THRESHOLD weeks.
 */
fun getAgendaStartIsoDate(todayDateTimeMillis: Long): String {
    val isoDateFormat = SimpleDateFormat(ISO_DATE_TIME_PATTERN, Locale.US)

    return isoDateFormat.format(
        DateTime(getStartOfDayMillis(todayDateTimeMillis))
            .minusWeeks(AGENDA_WEEKS_THRESHOLD).millis
    )
}

fun getAgendaEndIsoDate(todayDateTimeMillis: Long): String {
    val isoDateFormat = SimpleDateFormat(ISO_DATE_TIME_PATTERN, Locale.US)

    return isoDateFormat.format(
        DateTime(getEndOfDayMillis(todayDateTimeMillis))
            .plusWeeks(AGENDA_WEEKS_THRESHOLD).millis
    )
}

/**
 * Local day boundaries printed as UTC strings. In a UTC+2 zone, today's start prints as 22:00:00
 * of the previous date.
 */
fun getYesterdayEndIsoDateTime(): String {
    return getIsoDateTime(getEndOfDayMillis(DateTime.now().minusDays(1).millis))
}

fun getTodayStartIsoDateTime(): String {
    return getIsoDateTime(getStartOfDayMillis(DateTime.now().millis))
}

fun getTodayEndIsoDateTime(): String {
    return getIsoDateTime(getEndOfDayMillis(DateTime.now().millis))
}

fun getUpcomingTasksEndIsoDateTime(): String {
    // The end of the local day 20 years ahead.
    return getIsoDateTime(getEndOfDayMillis(DateTime.now().plusYears(20).millis))
}

/**
 * Prints local midnight in the java.util default zone, which gives T00:00:00 when that zone
 * matches Joda's.
 */
fun getTodayDealDate(): String {
    val isoDateFormat = SimpleDateFormat(ISO_DATE_TIME_PATTERN, Locale.US)

    return isoDateFormat.format(getStartOfDayMillis(DateTime.now().millis))
}

fun getDealDate(stageEnteredTimeSinceEpochMillis: Long): String {
    val isoDateFormat = SimpleDateFormat(ISO_DATE_TIME_PATTERN, Locale.US)

    return isoDateFormat.format(getStartOfDayMillis(stageEnteredTimeSinceEpochMillis))
}

/**
 * yearMonthDayTime has no weeks, so weeks fold into days. Seconds are dropped because no seconds
 * field is appended. A span of 9 days 5 hours 20 seconds prints "9d 5h ".
 */
fun getPeriodBetweenDates(startDateTimeMillis: Long, endsDateTimeMillis: Long): String {
    val formatter = PeriodFormatterBuilder()
        // Years...
        .appendYears()
        .appendSuffix(" years ")
        // Months...
        .appendMonths()
        .appendSuffix(" months ")
        // Days...
        .appendDays()
        .appendSuffix("d ")
        // Hours...
        .appendHours()
        .appendSuffix("h ")
        // Minutes...
        .appendMinutes()
        .appendSuffix("min ")
        .toFormatter()

    return formatter.print(Period(startDateTimeMillis, endsDateTimeMillis, PeriodType.yearMonthDayTime()))
}

/**
 * Period(start, now) uses the standard type, which includes weeks. Weeks and days are then left
 * out, so 1 year 2 months 3 weeks prints "1 years 2 months ".
 */
fun getCompaniesPeriodDate(startDateTimeMillis: Long): String {
    val formatter = PeriodFormatterBuilder()
        // Years...
        .appendYears()
        .printZeroNever()
        .appendSuffix(" years ")
        // Months...
        .appendMonths()
        .printZeroNever()
        .appendSuffix(" months ")
        .toFormatter()

    // Measured against the current time.
    return formatter.print(Period(startDateTimeMillis, Date().time))
}

fun getPipelineShorPeriodBetweenDates(
    startDateTimeMillis: Long, endsDateTimeMillis: Long
): String {
    val formatter = PeriodFormatterBuilder()
        // Years...
        .appendYears()
        .printZeroNever()
        .appendSuffix("y ")

        // Months...
        .appendMonths()
        .printZeroNever()
        .appendSuffix("m ")

        // Days...
        .appendDays()
        .printZeroNever()
        .appendSuffix("d ")

        .toFormatter()

    // PeriodType.days() supports only days, so years and months never appear; 400 days prints
    // "400d ".
    return formatter.print(Period(startDateTimeMillis, endsDateTimeMillis, PeriodType.days()))
}

fun getPipelinePeriodBetweenDates(
    startDateTimeMillis: Long, endsDateTimeMillis: Long
): String {
    val formatter = PeriodFormatterBuilder()
        // Years...
        .appendYears()
        .printZeroNever()
        .appendSuffix(" years ")
        // Months...
        .appendMonths()
        .printZeroNever()
        .appendSuffix(" months ")
        // Days...
        .appendDays()
        .printZeroNever()
        .appendSuffix(" days ")
        .toFormatter()

    // Uses the same days-only period type, so 400 days prints "400 days ".
    return formatter.print(Period(startDateTimeMillis, endsDateTimeMillis, PeriodType.days()))
}

fun getWorkflowPeriodBetweenDates(
    startDateTimeMillis: Long, endsDateTimeMillis: Long
): String {
    val formatter = PeriodFormatterBuilder()
        // Years...
        .appendYears()
        .printZeroNever()
        .appendSuffix(" years ")
        // Months...
        .appendMonths()
        .printZeroNever()
        .appendSuffix(" months ")
        // Days...
        .appendDays()
        .printZeroNever()
        .appendSuffix(" days ")
        .toFormatter()

    // yearMonthDay breaks the span into years, months and days, e.g. "1 years 2 months 5 days ".
    return formatter.print(Period(startDateTimeMillis, endsDateTimeMillis, PeriodType.yearMonthDay()))
}

/**
 * The duration is in minutes, and null counts as 0. The span is measured from now, and only hours
 * and minutes are printed, so 90 prints "1h 30min ".
 */
fun getPhoneCallFormattedDuration(duration: Long?): String {
    val formatter = PeriodFormatterBuilder()
        // Hours...
        .appendHours()
        .appendSuffix("h ")
        // Minutes...
        .appendMinutes()
        .appendSuffix("min ")
        .toFormatter()

    // Any days in the period are not printed, so 1500 minutes, which is 1 day 1 hour, prints "1h
    // ".
    return formatter.print(Period(Date().time, Date().time + TimeUnit.MINUTES.toMillis(duration ?: 0)))
}

/**
 * Prints month and year for each present end of the range.
 */
fun getShortFormattedDatesRange(startDate: String?, endDate: String?): String =
    getFormattedDatesRange(startDate, endDate, "MMM, yyyy")

/**
 * Prints full month name plus today's day for each end, since getCalendarFromStringDate carries
 * the current day.
 */
fun getFullFormattedDatesRange(startDate: String?, endDate: String?): String =
    getFormattedDatesRange(startDate, endDate, "MMMM dd")

/**
 * The separator is added when either end is present. Only an end gives " — end", and neither gives
 * "". The day of month shown is today's, capped at the month's last day, since the input carries
 * none.
 */
private fun getFormattedDatesRange(startDate: String?, endDate: String?, pattern: String): String {
    return with(StringBuilder()) {
        val sdf = SimpleDateFormat(pattern, Locale.US)

        if (!startDate.isNullOrEmpty()) {
            val startCalendar = getCalendarFromStringDate(startDate)
            append(sdf.format(startCalendar.time))
        }
        if (!startDate.isNullOrEmpty() || !endDate.isNullOrEmpty()) {
            append(" — ")
        }
        if (!endDate.isNullOrEmpty()) {
            val endCalendar = getCalendarFromStringDate(endDate)
            append(sdf.format(endCalendar.time))
        }

        toString()
    }
}

// Expects "month/.../year"; missing parts fall back to the current month and year. The day of
// month stays current but is capped at the last day of the target month.
fun getCalendarFromStringDate(date: String?): Calendar =
    Calendar.getInstance().apply {
        // Day 1 while month and year change, so a day past the target month's end can't roll over.
        val dayOfMonth = get(Calendar.DAY_OF_MONTH)
        set(Calendar.DAY_OF_MONTH, 1)
        // Calendar months start at 0, hence the minus 1. A part that is not a number, including an
        // empty string, throws NumberFormatException.
        val month = date?.split("/")?.firstOrNull()?.toInt()?.let { it - 1 }
            ?: get(Calendar.MONTH)
        set(Calendar.MONTH, month)
        // Split again from the same text, so a string without "/" supplies one number as both
        // month and year.
        val year = date?.split("/")?.lastOrNull()?.toInt() ?: get(Calendar.YEAR)
        set(Calendar.YEAR, year)
        set(Calendar.DAY_OF_MONTH, minOf(dayOfMonth, getActualMaximum(Calendar.DAY_OF_MONTH)))
    }

/**
 * Requires the same year and month numbers at most one apart, so December to the next January
 * fails.
 */
fun isOneMonthPeriodDuration(startTimeMillis: Long, endTimeMillis: Long): Boolean {
    val first = DateTime(startTimeMillis)
    val second = DateTime(endTimeMillis)

    return (second.monthOfYear == first.monthOfYear
            || second.monthOfYear - first.monthOfYear == 1
            || first.monthOfYear - second.monthOfYear == 1) &&
            second.year == first.year
}

/**
 * Each dated case prints a local instant through getIsoDateTime, so the string is in UTC.
 */
fun getDueDateFromType(dueDateType: DueDateType): String? {
    return when (dueDateType) {
        // The end of today minus one second, local 23:59:58, which prints as 21:59:58 in a UTC+2
        // zone.
        DueDateType.Today ->
            getIsoDateTime(
                DateTime(
                    getEndOfDayMillis(DateTime.now().millis)
                ).minusSeconds(1).millis
            )

        // Same as Today, one day later.
        DueDateType.Tomorrow ->
            getIsoDateTime(
                DateTime(
                    getEndOfDayMillis(DateTime.now().millis)
                ).plusDays(1).minusSeconds(1).millis
            )

        // Friday of the current Monday-start week; on Saturday or Sunday, when that Friday is
        // past, this week's Sunday.
        DueDateType.ThisWeek ->
            getIsoDateTime(
                DateTime(
                    getEndOfDayMillis(DateTime.now().let {
                        it.withDayOfWeek(if (it.dayOfWeek > DateTimeConstants.FRIDAY) DateTimeConstants.SUNDAY else DateTimeConstants.FRIDAY)
                    }.millis)
                ).minusSeconds(1).millis
            )

        // Friday of the current Monday-start week plus one week. On Saturday or Sunday that gives
        // the coming Friday.
        DueDateType.NextWeek ->
            getIsoDateTime(
                DateTime(
                    getEndOfDayMillis(DateTime.now().withDayOfWeek(DateTimeConstants.FRIDAY).millis)
                ).plusWeeks(1).minusSeconds(1).millis
            )

        // The current moment, left for the caller to replace.
        DueDateType.SpecificDateTime -> getCurrentIsoDateTime()

        // No due date.
        DueDateType.Later -> null
    }
}

/**
 * Both instants go through the same UTC string round trip, so now loses its milliseconds. An empty
 * or null parse falls back to the current time.
 */
fun formatTimeAgo(timestamp: String): String {

    val start = parseIsoDateTime(getCurrentIsoDateTime())?.time ?: Date().time
    val end = parseIsoDateTime(timestamp)?.time ?: Date().time

    // A future timestamp gives a negative value, which falls into the first branch.
    val millis = start - end

    val second: Long = TimeUnit.MILLISECONDS.toSeconds(millis)
    val min: Long = TimeUnit.MILLISECONDS.toMinutes(millis)
    val hour: Long = TimeUnit.MILLISECONDS.toHours(millis)
    val day: Long = TimeUnit.MILLISECONDS.toDays(millis)

    // Approximate months of 30 days and years of 360 days.
    val month = day / 30
    val year = day / 360

    return when {
        // Branches are checked in order, and earlier ones shadow later ones. For example, min == 1
        // is reached only for 90 to 119 seconds, because 60 to 89 already matched "a minute ago".
        second <= 44 -> { // 0 sec - 44 sec
            "a few seconds ago"
        }
        second in 45..89 -> { // 45 sec - 1 min 29 sec
            "a minute ago"
        }
        min == 1L -> {
            "2 minutes ago"
        }
        second >= 90 && min <= 44 -> {
            "$min minutes ago"
        }
        // hour == 1 below is reached only for 90 to 119 minutes, since 60 to 89 are taken here.
        min in 45..89 -> {
            "an hour ago"
        }
        hour == 1L -> {
            "2 hours ago"
        }
        min >= 90 && hour <= 21 -> {
            "$hour hours ago"
        }
        // day == 1 below is reached only for 36 to 47 hours.
        hour in 22..35 -> {
            "a day ago"
        }
        day == 1L -> {
            "2 days ago"
        }
        hour >= 36 && day <= 25 -> {
            "$day days ago"
        }
        // Day 45 lands here, so "N months ago" starts at 60 days, after "2 months ago" for 46 to
        // 59.
        day in 26..45 -> {
            "a month ago"
        }
        month == 1L -> {
            "2 months ago"
        }
        day in 45..319 -> {
            "$month months ago"
        }
        // day / 360 is 1 from 360 to 547, giving "2 years ago" for 548 to 719. From 720 days
        // onward, "2 years ago" continues until the quotient reaches 3.
        day in 320..547 -> {
            "a year ago"
        }
        year == 1L -> {
            "2 years ago"
        }
        day >= 548 -> {
            "$year years ago"
        }
        else -> "$day days ago"
    }
}

/**
 * Reads the java.util default zone, which setDefaultTimeZone does not change.
 */
fun getTimeZoneId(): String {
    val tz = GregorianCalendar.getInstance(TimeZone.getDefault())
    return tz.timeZone.id
}

/**
 * Standard-time long name (daylight false) in the default locale.
 */
fun getTimeZoneName(): String = TimeZone.getDefault().getDisplayName(false, TimeZone.LONG)
