/*
 * Converts between ISO-style timestamp strings, epoch milliseconds, `java.util.Date` and display
 * text, and tests instants against day, month, year and range boundaries. Display helpers parse a
 * string with `SimpleDateFormat` and rebuild its fields as a UTC wall clock with Joda-Time. They
 * then shift it to Joda's default zone and print it with a `Locale.US` pattern. Day boundaries and
 * comparisons use Joda's default zone, which only `setDefaultTimeZone` changes, while formatters
 * without an explicit zone use the JVM default. Period helpers print Joda periods through
 * suffix-only builders, and `formatTimeAgo` picks a relative phrase by elapsed time.
 */
package com.prilelin.client.domain.datetime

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
import org.joda.time.Days
import org.joda.time.Period
import org.joda.time.PeriodType
import org.joda.time.format.PeriodFormatterBuilder

/**
 * Number of weeks added on each side of a day by the agenda range helpers, so the window spans
 * from two weeks before that day's start to two weeks after its end.
 */
const val AGENDA_WEEKS_THRESHOLD = 2
const val DATE_PATTERN = "MMM dd, yyyy"
const val DATE_TIME_PATTERN = "MMM dd, hh:mm a"
const val FULL_DATE_FULL_DAY_PATTERN = "EEEE, MMM dd yyyy"
const val FULL_DATE_SHORT_DAY_PATTERN = "EEE, MMM dd yyyy"
const val FULL_DATE_TIME_FULL_DAY_PATTERN = "EEEE MMM dd, yyyy, hh:mm a"
const val FULL_DATE_TIME_PATTERN = "MMM dd, yyyy, hh:mm a"
const val FULL_MONTH_PATTERN = "MMMM"
const val FULL_YEAR_PATTERN = "yyyy"
const val ISO_DATE_PATTERN = "yyyy-MM-dd"
const val ISO_DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss"
const val SHORT_DATE_FULL_MONTH_PATTERN = "MMMM dd"
const val SHORT_DATE_FULL_MONTH_YEAR_PATTERN = "MMMM, yyyy"
const val SHORT_DATE_PATTERN = "MMM dd"
const val SHORT_DATE_YEAR_PATTERN = "MMM, yyyy"
/**
 * "hh" is the 1–12 clock hour, and "a" adds AM or PM in US English.
 */
const val TIME_PATTERN = "hh:mm a"
const val UTC_TIMEZONE = "UTC"

/**
 * The wrappers down to formatYear read a full date-time string and differ only in output pattern;
 * null, empty or midnight handling all come from formatTimestamp.
 */
fun formatTime(timestamp: String?): String? =
    formatTimestamp(timestamp, ISO_DATE_TIME_PATTERN, TIME_PATTERN)

fun formatDateTime(timestamp: String?): String? = formatTimestamp(timestamp, ISO_DATE_TIME_PATTERN, DATE_TIME_PATTERN)

fun formatDate(timestamp: String?): String? =
    formatTimestamp(timestamp, ISO_DATE_TIME_PATTERN, DATE_PATTERN)

fun formatShortDate(timestamp: String?): String? =
    formatTimestamp(timestamp, ISO_DATE_TIME_PATTERN, SHORT_DATE_PATTERN)

fun formatShortDateYear(timestamp: String?): String? =
    formatTimestamp(timestamp, ISO_DATE_TIME_PATTERN, SHORT_DATE_YEAR_PATTERN)

fun formatDateFullDay(timestamp: String?): String? =
    formatTimestamp(timestamp, ISO_DATE_TIME_PATTERN, FULL_DATE_FULL_DAY_PATTERN)

fun formatDateTimeFullDay(timestamp: String?): String? =
    formatTimestamp(timestamp, ISO_DATE_TIME_PATTERN, FULL_DATE_TIME_FULL_DAY_PATTERN)

fun formatDateShortDay(timestamp: String?): String? =
    formatTimestamp(timestamp, ISO_DATE_TIME_PATTERN, FULL_DATE_SHORT_DAY_PATTERN)

fun formatMonth(timestamp: String?): String? =
    formatTimestamp(timestamp, ISO_DATE_TIME_PATTERN, FULL_MONTH_PATTERN)

fun formatYear(timestamp: String?): String? =
    formatTimestamp(timestamp, ISO_DATE_TIME_PATTERN, FULL_YEAR_PATTERN)

/**
 * These all-day variants read a date-only string, so the parsed time is midnight before the
 * UTC-to-local shift in formatTimestamp.
 */
fun formatShortDateAllDayEvent(timestamp: String?): String? =
    formatTimestamp(timestamp, ISO_DATE_PATTERN, SHORT_DATE_PATTERN)

fun formatDateAllDayEvent(timestamp: String?): String? =
    formatTimestamp(timestamp, ISO_DATE_PATTERN, DATE_PATTERN)

fun formatDateFullDayAllDayEvent(timestamp: String?): String? =
    formatTimestamp(timestamp, ISO_DATE_PATTERN, FULL_DATE_FULL_DAY_PATTERN)

fun formatIsoDateTime(timestamp: String?): String? =
    formatTimestamp(timestamp, ISO_DATE_PATTERN, ISO_DATE_TIME_PATTERN)

/**
 * Returns null for a null or empty timestamp, and SimpleDateFormat.parse throws ParseException for
 * text it cannot read. Text after the matched pattern is ignored.
 */
fun formatTimestamp(timestamp: String?, isoDatePattern: String, datePattern: String): String? {
    val isoDateParser = SimpleDateFormat(isoDatePattern, Locale.US)
    val formatter = SimpleDateFormat(datePattern, Locale.US)
    val date = timestamp?.takeIf { it.isNotEmpty() }?.let { isoDateParser.parse(it) }

    return date?.let {
        // Reads the parsed instant back as fields in Joda's default zone. When that zone matches
        // the JVM default, these are the wall-clock fields of the input string.
        val timestampPeriod = org.joda.time.DateTime(date)
        // Re-stamps those fields as UTC and drops seconds. For example, "10:30:45" becomes 10:30
        // UTC, which prints as 12:30 in a zone two hours ahead.
        val newDateTime = org.joda.time.DateTime(
            timestampPeriod.year,
            timestampPeriod.monthOfYear,
            timestampPeriod.dayOfMonth,
            timestampPeriod.hourOfDay,
            timestampPeriod.minuteOfHour,
            org.joda.time.DateTimeZone.UTC
        )
        val timezonedDateTime = newDateTime.toDateTime(org.joda.time.DateTimeZone.getDefault())
        formatter.format(timezonedDateTime.toDate())
    }
}

/**
 * The rebuilt DateTime uses the default zone, so it is the same instant with seconds dropped and
 * no shift. Output is month name and day in the JVM default zone.
 */
fun formatDateFullMonth(timeMillis: Long): String {
    val formatter = SimpleDateFormat(SHORT_DATE_FULL_MONTH_PATTERN, Locale.US)
    val date = Date(timeMillis)

    val timestampPeriod = org.joda.time.DateTime(date)
    val newDateTime = org.joda.time.DateTime(
        timestampPeriod.year,
        timestampPeriod.monthOfYear,
        timestampPeriod.dayOfMonth,
        timestampPeriod.hourOfDay,
        timestampPeriod.minuteOfHour
    )
    val timezonedDateTime = newDateTime.toDateTime(org.joda.time.DateTimeZone.getDefault())

    return formatter.format(timezonedDateTime.toDate())
}

fun setDefaultTimeZone(timezone: String) {
    // Sets only Joda's default zone, which drives every DateTime.now() and DateTime(millis) here,
    // and leaves SimpleDateFormat instances that have no zone on the JVM default.
    org.joda.time.DateTimeZone.setDefault(org.joda.time.DateTimeZone.forTimeZone(TimeZone.getTimeZone(timezone)))
}

/**
 * Reads the string as local time in the JVM default zone and returns null for null or empty input.
 */
fun parseDateTime(timestamp: String?): Date? {
    val dateFormat = SimpleDateFormat(ISO_DATE_TIME_PATTERN, Locale.US)
    return timestamp
        ?.takeIf { it.isNotEmpty() }
        ?.let { dateFormat.parse(it) }
}

/**
 * Cuts everything from the first "+" so a positive offset is dropped, and keeps the whole string
 * when there is none. The wall-clock fields are then treated as UTC and converted to the local
 * equivalent.
 */
fun parseLocalDateTime(timestamp: String?): Date? =
    timestamp
        ?.takeIf { it.isNotEmpty() }
        ?.substringBefore("+", timestamp.orEmpty())
        ?.let { date ->
            val dateTime = org.joda.time.DateTime(date)
            val newDateTime = org.joda.time.DateTime(
                dateTime.year,
                dateTime.monthOfYear,
                dateTime.dayOfMonth,
                dateTime.hourOfDay,
                dateTime.minuteOfHour,
                org.joda.time.DateTimeZone.UTC
            )
            val timezonedDateTime = newDateTime.toDateTime(org.joda.time.DateTimeZone.getDefault())
            // Going through LocalDateTime yields a Date whose fields in the JVM default zone equal
            // the shifted wall clock.
            timezonedDateTime.toLocalDateTime().toDate()
        }

/**
 * Unlike parseDateTime, this reads the text as UTC. A "+" offset is removed first, and any
 * trailing text the pattern does not cover is ignored.
 */
fun parseIsoDateTime(timestamp: String?): Date? {
    val dateFormat = SimpleDateFormat(ISO_DATE_TIME_PATTERN, Locale.US).apply {
        timeZone = TimeZone.getTimeZone(UTC_TIMEZONE)
    }
    return timestamp?.takeIf { it.isNotEmpty() }?.substringBefore("+", timestamp.orEmpty())?.let {
        dateFormat.parse(it)
    }
}

fun parseLocalEventDateTime(timestamp: String?): Date? {
    val dateFormat = SimpleDateFormat(ISO_DATE_TIME_PATTERN, Locale.US)
    return timestamp
        ?.takeIf { it.isNotEmpty() }
        ?.let { dateFormat.parse(it) }
}

fun getCurrentIsoDateTime(): String {
    return getIsoDateTime(Date())
}

fun getIsoDateTime(timeMillis: Long): String {
    return getIsoDateTime(Date(timeMillis))
}

fun getIsoDateTime(calendar: Calendar): String =
    getIsoDateTime(calendar.time)

/**
 * Emits UTC wall time without a zone marker, so the milliseconds are lost and readers must parse
 * it back as UTC, as parseIsoDateTime does.
 */
fun getIsoDateTime(date: Date): String {
    val simpleDateFormat = SimpleDateFormat(ISO_DATE_TIME_PATTERN, Locale.US)
    simpleDateFormat.timeZone = TimeZone.getTimeZone(UTC_TIMEZONE)
    return simpleDateFormat.format(date)
}

fun getIsoDate(timeMillis: Long): String = getIsoDate(Date(timeMillis))

fun getIsoDate(date: Date): String {
    val simpleDateFormat = SimpleDateFormat(ISO_DATE_PATTERN, Locale.US)
    simpleDateFormat.timeZone = TimeZone.getTimeZone(UTC_TIMEZONE)
    return simpleDateFormat.format(date)
}

fun isToday(timeMillis: Long) = isSameDay(timeMillis, DateTime.now().millis)

fun isTomorrow(timeMillis: Long): Boolean {
    val tomorrow = DateTime.now().plusDays(1).millis

    return isSameDay(timeMillis, tomorrow)
}

fun isYesterday(timeMillis: Long): Boolean {
    val yesterday = DateTime.now().minusDays(1).millis

    return isSameDay(timeMillis, yesterday)
}

/**
 * Compares calendar fields in Joda's default zone, so two instants an hour apart can be on
 * different days near midnight.
 */
fun isSameDay(timeMillis: Long, dayTimeMillis: Long): Boolean {
    val date = DateTime(timeMillis)
    val date2 = DateTime(dayTimeMillis)

    return date2.dayOfMonth == date.dayOfMonth && date2.monthOfYear == date.monthOfYear && date2.year == date.year
}

fun isLessThanThreeDays(timeMillis: Long, dayTimeMillis: Long): Boolean {
    val date = DateTime(timeMillis)
    val date2 = DateTime(dayTimeMillis)

    // Counts whole local-date steps, ignoring times, so dates 0, 1 or 2 days apart in either
    // direction pass.
    return Math.abs(Days.daysBetween(date.toLocalDate(), date2.toLocalDate()).days) < 3
}

fun isMoreThanSevenDays(timeMillis: Long, dayTimeMillis: Long): Boolean {
    val date = DateTime(timeMillis)
    val date2 = DateTime(dayTimeMillis).minusDays(7)

    // Inclusive cutoff: with the reference on day 10 the cutoff is day 3, so day 3 gives true and
    // day 4 gives false.
    return !date.toLocalDate().isAfter(date2.toLocalDate())
}

/**
 * Joda treats a null instant as the current time, so a null argument compares against now.
 */
fun isSameMonth(timeMillis: Long?, dayTimeMillis: Long?): Boolean {
    val date = DateTime(timeMillis)
    val date2 = DateTime(dayTimeMillis)

    return date2.monthOfYear == date.monthOfYear && date2.year == date.year
}

fun isSameYear(timeMillis: Long, dayTimeMillis: Long): Boolean {
    val date = DateTime(timeMillis)
    val date2 = DateTime(dayTimeMillis)

    return date2.year == date.year
}

/**
 * Inclusive on both ends by local date. A string that parses to null becomes now through the
 * null-instant rule.
 */
fun isSameDateRange(timestamp: String, startTimestamp: String, endTimestamp: String): Boolean {
    val date = DateTime(parseIsoDateTime(timestamp)?.time)
    val startDate = DateTime(parseIsoDateTime(startTimestamp)?.time)
    val endDate = DateTime(parseIsoDateTime(endTimestamp)?.time)

    return !date.toLocalDate().isBefore(startDate.toLocalDate()) &&
        !date.toLocalDate().isAfter(endDate.toLocalDate())
}

/**
 * A null input gives the start of today in Joda's default zone.
 */
fun getStartOfDayMillis(dateTime: Long?): Long = DateTime(dateTime).withTimeAtStartOfDay().millis

/**
 * Adds a fixed 24 hours minus 1 ms to the start of day, giving 23:59:59.999 on a normal day.
 */
fun getEndOfDayMillis(dateTime: Long?): Long = getStartOfDayMillis(dateTime) + TimeUnit.DAYS.toMillis(1) - 1

fun getAgendaStartIsoDate(dateTime: Long): String {
    // This formatter keeps the JVM default zone, so the agenda bounds are local wall times, unlike
    // getIsoDateTime's UTC output.
    val simpleDateFormat = SimpleDateFormat(ISO_DATE_TIME_PATTERN, Locale.US)
    val startDate = DateTime(getStartOfDayMillis(dateTime)).minusWeeks(AGENDA_WEEKS_THRESHOLD)

    return simpleDateFormat.format(startDate.millis)
}

fun getAgendaEndIsoDate(dateTime: Long): String {
    val simpleDateFormat = SimpleDateFormat(ISO_DATE_TIME_PATTERN, Locale.US)
    val endDate = DateTime(getEndOfDayMillis(dateTime)).plusWeeks(AGENDA_WEEKS_THRESHOLD)

    return simpleDateFormat.format(endDate.millis)
}

/**
 * These helpers take local day boundaries and print them as UTC, so the text shows a different
 * clock time whenever the offset is not zero.
 */
fun getYesterdayEndIsoDateTime() = getIsoDateTime(getEndOfDayMillis(DateTime.now().minusDays(1).millis))

fun getTodayStartIsoDateTime() = getIsoDateTime(getStartOfDayMillis(DateTime.now().millis))

fun getTodayEndIsoDateTime() = getIsoDateTime(getEndOfDayMillis(DateTime.now().millis))

/**
 * Uses the end of the day twenty years ahead as an open-ended upper bound for upcoming tasks.
 */
fun getUpcomingTasksEndIsoDateTime() = getIsoDateTime(getEndOfDayMillis(DateTime.now().plusYears(20).millis))

fun getTodayDealDate(): String {
    // Midnight of today as local wall time with no zone, the same format getDealDate produces for
    // any instant.
    val simpleDateFormat = SimpleDateFormat(ISO_DATE_TIME_PATTERN, Locale.US)
    return simpleDateFormat.format(getStartOfDayMillis(DateTime.now().millis))
}

fun getDealDate(timeMillis: Long): String {
    val simpleDateFormat = SimpleDateFormat(ISO_DATE_TIME_PATTERN, Locale.US)
    return simpleDateFormat.format(getStartOfDayMillis(timeMillis))
}

fun getPeriodBetweenDates(startDateTimeMillis: Long, endsDateTimeMillis: Long): String {
    // Zero fields are skipped unless all are zero, and each suffix prints only with its field. For
    // example, 1 day 2 h 5 min gives "1d 2h 5min " with a trailing space, and seconds are never
    // shown.
    val formatter = PeriodFormatterBuilder()
        .appendYears()
        .appendSuffix(" years ")
        .appendMonths()
        .appendSuffix(" months ")
        .appendDays()
        .appendSuffix("d ")
        .appendHours()
        .appendSuffix("h ")
        .appendMinutes()
        .appendSuffix("min ")
        .toFormatter()

    return formatter.print(Period(startDateTimeMillis, endsDateTimeMillis, PeriodType.yearMonthDayTime()))
}

fun getCompaniesPeriodDate(startDateTimeMillis: Long): String {
    // Uses the standard period type, so weeks and days are computed but never printed. For
    // example, 14 months gives "1 years 2 months ", and anything under a month gives an empty
    // string.
    val formatter = PeriodFormatterBuilder()
        .appendYears()
        .printZeroNever()
        .appendSuffix(" years ")
        .appendMonths()
        .printZeroNever()
        .appendSuffix(" months ")
        .toFormatter()

    return formatter.print(Period(startDateTimeMillis, Date().time))
}

fun getPipelineShorPeriodBetweenDates(startDateTimeMillis: Long, endsDateTimeMillis: Long): String {
    // With PeriodType.days() the years and months fields stay zero and are hidden, so 45 days
    // prints "45d " and under one day prints "".
    val formatter = PeriodFormatterBuilder()
        .appendYears()
        .printZeroNever()
        .appendSuffix("y ")
        .appendMonths()
        .printZeroNever()
        .appendSuffix("m ")
        .appendDays()
        .printZeroNever()
        .appendSuffix("d ")
        .toFormatter()

    // Days are counted as whole calendar days in Joda's default zone, and any partial day is
    // dropped.
    return formatter.print(Period(startDateTimeMillis, endsDateTimeMillis, PeriodType.days()))
}

fun getPipelinePeriodBetweenDates(startDateTimeMillis: Long, endsDateTimeMillis: Long): String {
    val formatter = PeriodFormatterBuilder()
        .appendYears()
        .printZeroNever()
        .appendSuffix(" years ")
        .appendMonths()
        .printZeroNever()
        .appendSuffix(" months ")
        .appendDays()
        .printZeroNever()
        .appendSuffix(" days ")
        .toFormatter()

    // Same days-only rule as the short form, with word suffixes, so 45 days gives "45 days ".
    return formatter.print(Period(startDateTimeMillis, endsDateTimeMillis, PeriodType.days()))
}

fun getWorkflowPeriodBetweenDates(startDateTimeMillis: Long, endsDateTimeMillis: Long): String {
    // Zero fields are still hidden here, so 1 year 0 months 3 days gives "1 years 3 days ".
    val formatter = PeriodFormatterBuilder()
        .appendYears()
        .printZeroNever()
        .appendSuffix(" years ")
        .appendMonths()
        .printZeroNever()
        .appendSuffix(" months ")
        .appendDays()
        .printZeroNever()
        .appendSuffix(" days ")
        .toFormatter()

    // This uses a years, months and days period type, so every computed field is printed.
    return formatter.print(Period(startDateTimeMillis, endsDateTimeMillis, PeriodType.yearMonthDay()))
}

fun getPeriodInDays(startDateTimeMillis: Long, endsDateTimeMillis: Long): Int {
    // Negative when the end is before the start, and counts only complete 24-hour-aligned days.
    return Days.daysBetween(DateTime(startDateTimeMillis), DateTime(endsDateTimeMillis)).days
}

/**
 * Takes the duration in minutes, and null counts as zero. For example, 90 gives "1h 30min ", 1500
 * gives "25h ", and 0 gives "0min ".
 */
fun getPhoneCallFormattedDuration(duration: Long?): String {
    val formatter = org.joda.time.format.PeriodFormatterBuilder()
        .appendHours()
        .appendSuffix("h ")
        .appendMinutes()
        .appendSuffix("min ")
        .toFormatter()

    // PeriodType.time() has no day field, so long calls accumulate in hours instead of rolling
    // into days.
    return formatter.print(
        Period(
            Date().time,
            Date().time + TimeUnit.MINUTES.toMillis(duration ?: 0L),
            PeriodType.time()
        )
    )
}

fun getShortFormattedDatesRange(startDate: String?, endDate: String?): String {
    return getFormattedDatesRange(startDate, endDate, SHORT_DATE_YEAR_PATTERN)
}

fun getFullFormattedDatesRange(startDate: String?, endDate: String?): String {
    return getFormattedDatesRange(startDate, endDate, SHORT_DATE_FULL_MONTH_PATTERN)
}

/**
 * Each side is read as "M/yyyy" by getCalendarFromStringDate, so the day shown by patterns with
 * "dd" is today's day of month, capped to that month.
 */
private fun getFormattedDatesRange(startDate: String?, endDate: String?, pattern: String): String {
    val stringBuilder = StringBuilder()
    val formatter = SimpleDateFormat(pattern, Locale.US)

    startDate?.takeIf { it.isNotEmpty() }?.let { date ->
        stringBuilder.append(formatter.format(getCalendarFromStringDate(date).time))
    }
    // The dash is added when either side is present, giving "start — " or " — end" for half-open
    // ranges and "" when both are missing.
    if ((startDate.isNullOrEmpty() == false) || (endDate.isNullOrEmpty() == false)) {
        stringBuilder.append(" — ")
    }
    endDate?.takeIf { it.isNotEmpty() }?.let { date ->
        stringBuilder.append(formatter.format(getCalendarFromStringDate(date).time))
    }

    return stringBuilder.toString()
}

/**
 * This expects "M/yyyy". Time stays at the current value, and day-of-month stays current but is
 * capped at the last day of the target month. A date without "/" uses
 * one token for both month and year. Non-numeric parts throw NumberFormatException. A null date
 * keeps the current month and year.
 */
fun getCalendarFromStringDate(date: String?): Calendar {
    val calendar = Calendar.getInstance()
    val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
    // Moving to day 1 before changing the month keeps a day like 31 from rolling into the
    // following month when the target month is shorter.
    calendar.set(Calendar.DAY_OF_MONTH, 1)
    val month = date?.split("/")?.firstOrNull()?.let {
        Integer.parseInt(it) - 1
    } ?: calendar.get(Calendar.MONTH)

    calendar.set(Calendar.MONTH, month)

    val year = date?.split("/")?.lastOrNull()?.let { Integer.parseInt(it) } ?: calendar.get(Calendar.YEAR)

    calendar.set(Calendar.YEAR, year)
    calendar.set(Calendar.DAY_OF_MONTH, minOf(dayOfMonth, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)))

    return calendar
}

fun isOneMonthPeriodDuration(startTimeMillis: Long, endTimeMillis: Long): Boolean {
    val date = DateTime(startTimeMillis)
    val date2 = DateTime(endTimeMillis)

    // Requires the same year and months equal or adjacent, so December to January of the next year
    // returns false.
    return (date2.monthOfYear == date.monthOfYear || (date2.monthOfYear - date.monthOfYear) == 1 || (date.monthOfYear - date2.monthOfYear) == 1) &&
        date2.year == date.year
}

fun getDueDateFromType(dueDateType: DueDateType): String? {
    return when (dueDateType) {
        DueDateType.Today -> {
            // End of day minus one second gives 23:59:58.999 local time, printed as UTC to whole
            // seconds.
            getIsoDateTime(getEndOfDayMillis(DateTime.now().millis).let {
                DateTime(it).minusSeconds(1).millis
            })
        }
        DueDateType.Tomorrow -> {
            getIsoDateTime(getEndOfDayMillis(DateTime.now().millis).let {
                DateTime(it).plusDays(1).minusSeconds(1).millis
            })
        }
        DueDateType.ThisWeek -> {
            // Joda weeks start on Monday. On Saturday or Sunday, when this week's Friday is past,
            // this gives this week's Sunday.
            getIsoDateTime(getEndOfDayMillis(DateTime.now().let {
                // From Monday to Friday this picks this week's Friday.
                it.withDayOfWeek(if (it.dayOfWeek > DateTimeConstants.FRIDAY) DateTimeConstants.SUNDAY else DateTimeConstants.FRIDAY)
            }.millis).let {
                DateTime(it).minusSeconds(1).millis
            })
        }
        DueDateType.NextWeek -> {
            // Takes this week's Friday even from Saturday or Sunday, then adds one week and ends
            // one second before that Friday's end.
            getIsoDateTime(getEndOfDayMillis(DateTime.now().withDayOfWeek(DateTimeConstants.FRIDAY).millis).let {
                DateTime(it).plusWeeks(1).minusSeconds(1).millis
            })
        }
        DueDateType.SpecificDateTime -> {
            // The current instant in UTC serves as the starting value for a specific date-time.
            getCurrentIsoDateTime()
        }
        // No due date is produced for this type.
        DueDateType.Later -> null
    }
}

fun formatTimeAgo(timestamp: String): String {
    //Get time difference in milliseconds
    val currentTime = parseIsoDateTime(getCurrentIsoDateTime())?.time ?: Date().time
    val dateTime = parseIsoDateTime(timestamp)?.time ?: Date().time
    val diff = currentTime - dateTime

    //Get seconds, minutes, hours and days
    val seconds: Long = TimeUnit.MILLISECONDS.toSeconds(diff)
    val minutes: Long = TimeUnit.MILLISECONDS.toMinutes(diff)
    val hours: Long = TimeUnit.MILLISECONDS.toHours(diff)
    // Months are taken as 30 days and years as 360 days, so the labels are approximate.
    val days1: Long = TimeUnit.MILLISECONDS.toDays(diff)

    //Get month
    val month: Long = days1 / 30

    //Get year
    val year: Long = days1 / 360

    // Branch order matters because ranges overlap. For example, 100 s has minutes == 1 and gives
    // "2 minutes ago", 50 days has month == 1 and gives "2 months ago", and 600 days has year == 1
    // and gives "2 years ago". A future timestamp makes diff negative and gives "a few seconds
    // ago".
    val timeAgo = when {
        //Seconds and minutes
        seconds <= 44 -> {
            "a few seconds ago"
        }
        seconds in 45..89 -> {
            "a minute ago"
        }
        minutes == 1L -> {
            "2 minutes ago"
        }
        seconds >= 90 && minutes <= 44 -> {
            "$minutes minutes ago"
        }

        //Hours
        minutes in 45..89 -> {
            "an hour ago"
        }
        // Reached for 90–119 minutes, since 45–89 minutes is already handled above.
        hours == 1L -> {
            "2 hours ago"
        }
        minutes >= 90 && hours <= 21 -> {
            "$hours hours ago"
        }

        //Days
        hours in 22..35 -> {
            "a day ago"
        }
        days1 == 1L -> {
            "2 days ago"
        }
        hours >= 36 && days1 <= 25 -> {
            "$days1 days ago"
        }

        //Months
        days1 in 26..45 -> {
            "a month ago"
        }
        month == 1L -> {
            "2 months ago"
        }
        // Starts at 45, but day 45 is already taken by the "a month ago" range, so this labels
        // 46–319 days, for example 100 days as "3 months ago".
        days1 in 45..319 -> {
            "$month months ago"
        }

        //Years
        days1 in 320..547 -> {
            "a year ago"
        }
        year == 1L -> {
            "2 years ago"
        }
        days1 >= 548 -> {
            "$year years ago"
        }
        else -> {
            "$days1 days ago"
        }
    }
    return timeAgo
}

/**
 * Pads each part to two digits, so 7 and 5 give "07:05" and 14 and 30 give "14:30".
 */
fun formatAlertTime(hourOfDay: Int, minute: Int): String {
    val timeSet = StringBuilder()
    if (hourOfDay < 10) {
        timeSet.append("0$hourOfDay")
    } else {
        timeSet.append(hourOfDay)
    }
    timeSet.append(":")
    if (minute < 10) {
        timeSet.append("0$minute")
    } else {
        timeSet.append(minute)
    }
    return timeSet.toString()
}

fun getTimeZoneId(): String {
    // Reads the JVM default zone, not Joda's, so setDefaultTimeZone alone does not change this
    // value.
    val calendar = GregorianCalendar.getInstance(TimeZone.getDefault())
    return calendar.timeZone.id
}

fun getTimeZoneName(): String {
    val timeZone = TimeZone.getDefault()
    // Long display name of the standard-time form, in the default locale, even while daylight
    // saving is in effect.
    return timeZone.getDisplayName(false, TimeZone.LONG)
}
