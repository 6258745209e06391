/*
 * Supplies the agenda filter: when the stored filter is empty, it builds a default from the
 * calendars and custom activity types, saves it and emits it, and otherwise it emits the stored
 * one. Both branches wait 200 ms before emitting. The default turns on all four categories,
 * selects every fetched calendar and type and the auth repository's user id, and uses no tags.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ActivityTypeEntity
import com.prilelin.client.domain.entities.AgendaFilterEntity
import com.prilelin.client.domain.entities.CalendarEntity
import com.prilelin.client.domain.repositories.ActivitiesRepository
import com.prilelin.client.domain.repositories.AgendaFilterRepository
import com.prilelin.client.domain.repositories.AuthRepository
import com.prilelin.client.domain.repositories.CalendarsRepository

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Function3

import java.util.concurrent.TimeUnit

class GetAgendaFilterUseCase(private val agendaFilterRepository: AgendaFilterRepository, private val calendarsRepository: CalendarsRepository, private val activitiesRepository: ActivitiesRepository, private val authRepository: AuthRepository) : UseCase {

    operator fun invoke(): Observable<AgendaFilterEntity> {

        // The emptiness check always runs first and picks the branch, so the stored filter is read
        // only when it is not empty.
        return agendaFilterRepository.isAgendaFilterEmpty().toObservable()
                .flatMap { isFilterEmpty -> if (isFilterEmpty) getAgendaFilterFromApi() else getAgendaFilterFromDb() }

    }

    private fun getAgendaFilterFromDb(): Observable<AgendaFilterEntity> {

        return agendaFilterRepository.getAgendaFilter()
                .delay(200, TimeUnit.MILLISECONDS)
                .toObservable()

    }

    private fun getAgendaFilterFromApi(): Observable<AgendaFilterEntity> {

        val nimbleCalendars = getNimbleCalendars().toObservable()
        // Only phone calendars fall back to an empty list on error, so their failure still yields
        // a filter, while an error from calendars or activity types fails the whole zip.
        val phoneCalendars = getPhoneCalendars().toObservable().onErrorReturn { emptyList() }
        val customActivityTypes = getCustomActivityTypes().toObservable()

        // Builds a default filter with everything enabled and saves it
        return Observable.zip(nimbleCalendars, phoneCalendars, customActivityTypes,
                Function3<List<CalendarEntity>, List<CalendarEntity>, List<ActivityTypeEntity>, AgendaFilterEntity> { calendars, phoneCalendars, activityTypes ->

                    val calendarIds = calendars.map { it.calendarId }
                    // Phone calendar ids are parsed to Long here; a non-numeric id throws inside
                    // the zip function and ends the stream with an error.
                    val phoneCalendarIds = phoneCalendars.map { it.calendarId.toLong() }
                    val phoneCalendarAccountNames = phoneCalendars.map { it.accountName }

                    val typeIds = activityTypes.map { it.typeId }
                    // The user list holds just the id from the auth repository, and the tag list
                    // is empty.
                    val userIds = listOf(authRepository.getUserId())
                    val tagNames = listOf<String>()

                    val callsAndMeetings = true
                    val tasksAndEvents = true
                    val calendarEvents = true
                    val otherTypes = true

                    AgendaFilterEntity(callsAndMeetings, tasksAndEvents, calendarEvents, otherTypes, typeIds, userIds, tagNames, calendarIds, phoneCalendarIds, phoneCalendarAccountNames)

                })
                .map {
                    // The built filter is passed to setAgendaFilter before it goes downstream, so
                    // the object that is stored is the same one that is emitted.
                    agendaFilterRepository.setAgendaFilter(it)
                    it
                }
                .delay(200, TimeUnit.MILLISECONDS)

    }

    private fun getNimbleCalendars(): Single<List<CalendarEntity>> {

        return calendarsRepository.getCalendars()

    }

    private fun getPhoneCalendars(): Single<List<CalendarEntity>> {

        return calendarsRepository.getPhoneCalendars()

    }

    private fun getCustomActivityTypes(): Single<List<ActivityTypeEntity>> {

        return activitiesRepository.getCustomActivityTypes()

    }

}
