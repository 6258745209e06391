/*
 * Defines calendar events: reading phone events in a time range, creating, updating and deleting
 * events, and changing only the meeting data. Results come as a Single, and deletion as a
 * Completable.
 */
package com.prilelin.client.domain.repositories

import com.prilelin.client.domain.entities.AttendeeEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.EventEntity
import com.prilelin.client.domain.entities.NewDealEntity

import io.reactivex.Completable
import io.reactivex.Single

interface EventsRepository {
    /**
     * Dates and calendar ids are Long values here, unlike the string date-times and the string
     * calendarId used by createEvent and updateEvent.
     */
    fun getPhoneEvents(
        startDate: Long,
        endDate: Long,
        calendarsIds: List<Long>
    ): Single<List<EventEntity>>

    /**
     * notifyAttendees appears only on creation, and updateEvent has no such flag.
     */
    fun createEvent(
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
    ): Single<EventEntity>

    fun updateEvent(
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
    ): Single<EventEntity>

    fun deleteEvent(eventId: String): Completable

    /**
     * Changes only meetingUrl and meetingNotes, both nullable, without resending the other event
     * fields, and emits the updated event.
     */
    fun updateMeetingData(
        eventId: String,
        meetingUrl: String?,
        meetingNotes: String?
    ): Single<EventEntity>
}
