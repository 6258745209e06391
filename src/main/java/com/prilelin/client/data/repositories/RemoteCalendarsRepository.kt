/*
 * Supplies calendars from two sources: the backend account and the device's calendar provider.
 * getCalendars unwraps the API response. getPhoneCalendars runs a content-resolver query inside
 * fromCallable. The query therefore runs on subscription, on the subscriber's thread, because no
 * scheduler is set here.
 */
package com.prilelin.client.data.repositories

import android.content.Context
import android.provider.CalendarContract
import com.prilelin.client.data.datasources.NimbleWebApi
import com.prilelin.client.domain.entities.CalendarEntity
import com.prilelin.client.domain.repositories.CalendarsRepository
import io.reactivex.Single

class RemoteCalendarsRepository(
    private val backend: NimbleWebApi,
    private val context: Context
) : CalendarsRepository {
    override fun getCalendars(): Single<List<CalendarEntity>> {
        return backend.getCalendars().map { calendarsResponse -> calendarsResponse.calendars }
    }

    override fun getPhoneCalendars(): Single<List<CalendarEntity>> {
        return Single.fromCallable {
            val calendarsList = arrayListOf<CalendarEntity>()

            // The selection leaves out rows whose DELETED flag is 1, and the null projection asks
            // for all columns. If the query returns null, the list stays empty.
            context.contentResolver.query(CalendarContract.Calendars.CONTENT_URI, null, "NOT(" + CalendarContract.Calendars.DELETED + ")=1", null, null)?.use { calendarCursor ->
                calendarCursor.run { if (count <= 0) null else this }?.also {
                    it.moveToFirst()

                    do {
                        val id = calendarCursor.getLong(calendarCursor.getColumnIndex(CalendarContract.Calendars._ID)).toString()
                        val displayName = calendarCursor.getString(calendarCursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME))
                        // Formats the ARGB int as eight hex digits and drops the first two, which
                        // are alpha. For example, 0xFF3366CC gives "ff3366cc", which becomes
                        // "3366cc".
                        val color = "%08x".format(calendarCursor.getInt(calendarCursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR))).substring(2)
                        val accountName = calendarCursor.getString(calendarCursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME))

                        calendarsList.add(CalendarEntity(displayName, id, accountName, color, true, null, null))

                    } while (calendarCursor.moveToNext())

                    it.close()
                } ?: calendarCursor.close()
            }

            calendarsList
        }
    }
}
