/*
 * Creates a calendar event in the given calendar through the events repository. Once creation
 * succeeds, it asks the worker repository to schedule agenda notifications. All fourteen arguments
 * are passed on by name without change.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.AttendeeEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.EventEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.repositories.EventsRepository
import com.prilelin.client.domain.repositories.WorkerRepository
import io.reactivex.Single

class CreateEventUseCase(
    private val eventsRepository: EventsRepository,
    private val workerRepository: WorkerRepository,
) : UseCase {

    /**
     * Start and end times are plain strings and recurrenceRule is optional. No parsing and no
     * start-before-end check happen in this use case. notifyAttendees is only passed on. The
     * doOnSuccess rescheduling is skipped when createEvent emits an error.
     */
    operator fun invoke(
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
        relatedNewDeals: List<NewDealEntity>,
    ): Single<EventEntity> =
        eventsRepository.createEvent(
            calendarId = calendarId,
            name = name,
            startDateTime = startDateTime,
            endDateTime = endDateTime,
            recurrenceRule = recurrenceRule,
            isAllDayEvent = isAllDayEvent,
            attendee = attendee,
            notifyAttendees = notifyAttendees,
            description = description,
            location = location,
            meetingUrl = meetingUrl,
            meetingNotes = meetingNotes,
            relatedDeals = relatedDeals,
            relatedNewDeals = relatedNewDeals,
        ).doOnSuccess { workerRepository.scheduleAgendaNotifications() }
}
