/*
 * Lists the calendars stored on the phone, moving the repository work onto the RxJava IO
 * scheduler.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.CalendarEntity
import com.prilelin.client.domain.repositories.CalendarsRepository
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class GetPhoneCalendarsUseCase constructor(
    private val repository: CalendarsRepository
) : UseCase {

    /**
     * subscribeOn only picks where the work runs, so observing the result stays the caller's job.
     */
    operator fun invoke(): Single<List<CalendarEntity>> =
        repository.getPhoneCalendars().subscribeOn(Schedulers.io())
}
