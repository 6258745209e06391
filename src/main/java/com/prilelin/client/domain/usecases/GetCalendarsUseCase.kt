/*
 * Fetches the calendar list from the calendars repository and hands it back as a Single with no
 * further processing.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.CalendarEntity
import com.prilelin.client.domain.repositories.CalendarsRepository

import io.reactivex.Single

class GetCalendarsUseCase(
    private val repository: CalendarsRepository
) : UseCase {

    operator fun invoke(): Single<List<CalendarEntity>> = repository.getCalendars()
}
