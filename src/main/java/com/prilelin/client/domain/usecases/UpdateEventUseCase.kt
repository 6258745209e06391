/*
 * Sends an edited calendar event to the events repository and returns its Single of the updated
 * event. Once that update succeeds, it asks the worker repository to reschedule agenda
 * notifications.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.AttendeeEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.EventEntity
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.repositories.EventsRepository
import com.prilelin.client.domain.repositories.WorkerRepository

import io.reactivex.Single

class UpdateEventUseCase(
    private val eventsRepository: EventsRepository,
    private val workerRepository: WorkerRepository
) : UseCase {

    /**
     * Every argument goes to updateEvent in the order it is declared here. doOnSuccess runs only
     * when the update emits a value, so a failed update leaves notifications unscheduled. It runs
     * before subscribers receive the event, and if scheduling throws, they get that error instead.
     */
    operator fun invoke(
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
    ): Single<EventEntity> =
        eventsRepository.updateEvent(
            eventId,
            calendarId,
            name,
            startDateTime,
            endDateTime,
            recurrenceRule,
            isAllDayEvent,
            attendee,
            description,
            location,
            meetingUrl,
            meetingNotes,
            relatedDeals,
            relatedNewDeals
        ).doOnSuccess { workerRepository.scheduleAgendaNotifications() }

}
