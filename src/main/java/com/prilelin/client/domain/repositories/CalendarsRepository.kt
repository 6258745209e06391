package com.prilelin.client.domain.repositories

import com.prilelin.client.domain.entities.CalendarEntity

import io.reactivex.Single

interface CalendarsRepository {
    /**
     * calendars and phoneCalendars are two separate sources with the same entity type.
     */
    val calendars: Single<List<CalendarEntity>>
    val phoneCalendars: Single<List<CalendarEntity>>
}
