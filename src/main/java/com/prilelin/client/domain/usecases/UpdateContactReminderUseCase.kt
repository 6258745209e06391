package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ReminderEntity
import com.prilelin.client.domain.repositories.ContactsRepository

import io.reactivex.Single

class UpdateContactReminderUseCase(
    private val repository: ContactsRepository
) : UseCase {

    /**
     * Sets how often, in days, to stay in touch with the contact.
     */
    operator fun invoke(contactId: String, period: Int): Single<ReminderEntity> =
        repository.updateContactReminder(contactId, period)
}
