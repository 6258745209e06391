/*
 * Provides two asynchronous calendar lists, one from getCalendars and one from the phone, both as
 * CalendarEntity lists.
 */
package com.prilelin.client.domain.repositories

import com.prilelin.client.domain.entities.CalendarEntity

import io.reactivex.Single

interface CalendarsRepository {
    fun getCalendars(): Single<List<CalendarEntity>>
    fun getPhoneCalendars(): Single<List<CalendarEntity>>
}
