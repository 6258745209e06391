/*
 * Resets a contact's reminder through ContactsRepository and emits the ReminderEntity the
 * repository returns; period and date are passed on unvalidated, with date as a String.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ReminderEntity
import com.prilelin.client.domain.repositories.ContactsRepository

import io.reactivex.Single

class ResetContactReminderUseCase(
    private val repository: ContactsRepository
) : UseCase {

    /**
     * Keeps the period and counts it again from date.
     */
    operator fun invoke(contactId: String, period: Int, date: String): Single<ReminderEntity> =
        repository.resetContactReminder(contactId, period, date)
}
