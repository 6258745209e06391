/*
 * Reads calendar event occurrences from the device's calendar provider for a time range and
 * forwards event writes to the backend web API. On the read path, one query over calendar
 * instances yields one row per occurrence. Rows flagged as having attendee data trigger a second
 * query on the attendees table for that event, and each row becomes an EventEntity. On the write
 * path, create and update calls turn their arguments into request objects with the same occurrence
 * and deal-id mapping, and they return the backend's Single or Completable unchanged. Only the
 * read path uses the Context.
 */
package com.prilelin.client.data.repositories

import android.content.ContentUris
import android.content.Context
import android.provider.CalendarContract

import com.prilelin.client.data.datasources.NimbleWebApi
import com.prilelin.client.data.entities.requests.AttendeeRequest
import com.prilelin.client.data.entities.requests.CreateEventRequest
import com.prilelin.client.data.entities.requests.EventOccurrenceRequest
import com.prilelin.client.data.entities.requests.UpdateEventRequest
import com.prilelin.client.data.entities.requests.UpdateMeetingDataRequest
import com.prilelin.client.domain.datetime.getIsoDateTime
import com.prilelin.client.domain.entities.AttendeeEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.EventEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.repositories.EventsRepository

import io.reactivex.Completable
import io.reactivex.Single

class RemoteEventsRepository(
    private val backend: NimbleWebApi,
    private val context: Context
) : EventsRepository {

    override fun getPhoneEvents(
        startDate: Long,
        endDate: Long,
        calendarsIds: List<Long>
    ): Single<List<EventEntity>> {
        // fromCallable defers both queries until subscription and runs them on the subscribing
        // scheduler; any exception thrown by the content resolver becomes the Single's error.
        return Single.fromCallable {
            val events = ArrayList<EventEntity>()
            // The Instances URI needs the range start and end, in epoch milliseconds, appended as
            // path segments. The provider expands recurring events, so a weekly event over a
            // three-week range yields three rows.
            val builder = CalendarContract.Instances.CONTENT_URI.buildUpon()
            ContentUris.appendId(builder, startDate)
            ContentUris.appendId(builder, endDate)
            // An empty list applies no filter, so all calendars are read; ids [3, 7] give a
            // selection of the form "calendar_id IN(3,7)".
            val calendarIdSelection = if (calendarsIds.isEmpty()) {
                null
            } else {
                "${CalendarContract.Instances.CALENDAR_ID} IN(${calendarsIds.joinToString(separator = ",")})"
            }

            // A null cursor skips the block and leaves the result as an empty list.
            context.contentResolver.query(
                builder.build(),
                null,
                calendarIdSelection,
                null,
                "${CalendarContract.Instances.BEGIN} asc"
            )?.let { eventsCursor ->
                if (eventsCursor.count > 0) {
                    // The count check above matters because the do-while reads a row before
                    // calling moveToNext, so it must not start on an empty cursor.
                    eventsCursor.moveToFirst()
                    do {
                        // EVENT_ID identifies the underlying event, not the occurrence, so
                        // occurrences of one recurring event share this id, its attendee query and
                        // the id put into the entity.
                        val eventId = eventsCursor.getLong(eventsCursor.getColumnIndex(CalendarContract.Instances.EVENT_ID))

                        val hasAttendeeData = eventsCursor.getInt(eventsCursor.getColumnIndex(CalendarContract.Instances.HAS_ATTENDEE_DATA))
                        // A missing title becomes an empty string, while description, location,
                        // organizer and rule are passed on as null.
                        val name = eventsCursor.getString(eventsCursor.getColumnIndex(CalendarContract.Instances.TITLE)) ?: ""
                        val description = eventsCursor.getString(eventsCursor.getColumnIndex(CalendarContract.Instances.DESCRIPTION))
                        val location = eventsCursor.getString(eventsCursor.getColumnIndex(CalendarContract.Instances.EVENT_LOCATION))
                        // BEGIN and END are this occurrence's epoch-millisecond bounds, turned
                        // into ISO strings.
                        val startDateTime = getIsoDateTime(eventsCursor.getLong(eventsCursor.getColumnIndex(CalendarContract.Instances.BEGIN)))
                        val endDateTime = getIsoDateTime(eventsCursor.getLong(eventsCursor.getColumnIndex(CalendarContract.Instances.END)))
                        // The provider stores the all-day flag as an integer, and only 1 counts as
                        // all-day.
                        val isAllDay = eventsCursor.getInt(eventsCursor.getColumnIndex(CalendarContract.Instances.ALL_DAY)) == 1
                        val calendarId = eventsCursor.getLong(eventsCursor.getColumnIndex(CalendarContract.Instances.CALENDAR_ID)).toString()
                        val organizer = eventsCursor.getString(eventsCursor.getColumnIndex(CalendarContract.Instances.ORGANIZER))
                        val recurrenceRule = eventsCursor.getString(eventsCursor.getColumnIndex(CalendarContract.Instances.RRULE))

                        // null marks "no attendee data" so the attendee query is skipped; either
                        // way the entity later receives a list, empty in that case.
                        val attendees = if (hasAttendeeData == 1) ArrayList<AttendeeEntity>() else null
                        if (attendees != null) {
                            // One extra query is made for each instance row with attendee data,
                            // sorted by attendee name.
                            context.contentResolver.query(
                                CalendarContract.Attendees.CONTENT_URI,
                                null,
                                "${CalendarContract.Attendees.EVENT_ID} IN ($eventId)",
                                null,
                                "${CalendarContract.Attendees.ATTENDEE_NAME} asc"
                            )?.let { attendeesCursor ->
                                if (attendeesCursor.count > 0) {
                                    attendeesCursor.moveToFirst()
                                    do {
                                        // The attendee email serves as the id; a missing email or
                                        // name becomes an empty string, and createEvent and
                                        // updateEvent later drop entries with an empty id.
                                        attendees += AttendeeEntity(
                                            id = attendeesCursor.getString(attendeesCursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_EMAIL)) ?: "",
                                            name = attendeesCursor.getString(attendeesCursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_NAME)) ?: ""
                                        )
                                    } while (attendeesCursor.moveToNext())
                                }
                                attendeesCursor.close()
                            }
                        }

                        // The arguments are positional, so their order must match the EventEntity
                        // constructor.
                        events += EventEntity(
                            eventId.toString(),
                            name,
                            startDateTime,
                            endDateTime,
                            isAllDay,
                            description,
                            location,
                            recurrenceRule,
                            calendarId,
                            organizer,
                            attendees ?: emptyList()
                        )
                    } while (eventsCursor.moveToNext())
                }
                eventsCursor.close()
            }
            // Events come back in ascending start order, as sorted by the query.
            events
        }
    }

    override fun createEvent(
        calendarId: String,
        name: String,
        startDateTime: String,
        endDateTime: String,
        recurrenceRule: String?,
        isAllDayEvent: Boolean,
        attendee: List<AttendeeEntity>,
        notifyAttendees: Boolean,
        description: String?,
        location: String?,
        meetingUrl: String?,
        meetingNotes: String?,
        relatedDeals: List<DealEntity>,
        relatedNewDeals: List<NewDealEntity>
    ): Single<EventEntity> {
        // All-day events are sent as dates, others as date-times
        val occurrence = EventOccurrenceRequest(
            if (isAllDayEvent) null else startDateTime,
            if (isAllDayEvent) null else endDateTime,
            if (isAllDayEvent) startDateTime else null,
            if (isAllDayEvent) endDateTime else null
        )

        // Attendees with an empty id are left out of the request. Ids of existing deals come
        // first, followed by ids of new deals, in one list.
        return backend.createEvent(
            CreateEventRequest(
                name,
                attendee.asSequence().filter { it.id.isNotEmpty() }.map { AttendeeRequest(it.id) }.toList(),
                description,
                location,
                recurrenceRule,
                calendarId,
                notifyAttendees,
                occurrence,
                relatedDeals.map { it.dealId } + relatedNewDeals.map { it.dealId },
                meetingUrl,
                meetingNotes
            )
        )
    }

    /**
     * Builds the same request as createEvent but has no attendee-notification flag, and the event
     * id goes both in the call's first argument and inside the request body.
     */
    override fun updateEvent(
        eventId: String,
        calendarId: String,
        name: String,
        startDateTime: String,
        endDateTime: String,
        recurrenceRule: String?,
        isAllDayEvent: Boolean,
        attendee: List<AttendeeEntity>,
        description: String?,
        location: String?,
        meetingUrl: String?,
        meetingNotes: String?,
        relatedDeals: List<DealEntity>,
        relatedNewDeals: List<NewDealEntity>
    ): Single<EventEntity> {
        // All-day events are sent as dates, others as date-times
        val occurrence = EventOccurrenceRequest(
            if (isAllDayEvent) null else startDateTime,
            if (isAllDayEvent) null else endDateTime,
            if (isAllDayEvent) startDateTime else null,
            if (isAllDayEvent) endDateTime else null
        )

        return backend.updateEvent(
            eventId,
            UpdateEventRequest(
                eventId,
                name,
                attendee.asSequence().filter { it.id.isNotEmpty() }.map { AttendeeRequest(it.id) }.toList(),
                description,
                location,
                recurrenceRule,
                calendarId,
                occurrence,
                relatedDeals.map { it.dealId } + relatedNewDeals.map { it.dealId },
                meetingUrl,
                meetingNotes
            )
        )
    }

    /**
     * Sends only the meeting URL and notes for the event; null values are passed through to the
     * request as they are.
     */
    override fun updateMeetingData(
        eventId: String,
        meetingUrl: String?,
        meetingNotes: String?
    ): Single<EventEntity> {
        return backend.updateMeetingData(eventId, UpdateMeetingDataRequest(eventId, meetingUrl, meetingNotes))
    }

    /**
     * Deletion is delegated to the backend, with no local calendar change.
     */
    override fun deleteEvent(eventId: String): Completable = backend.deleteEvent(eventId)
}
