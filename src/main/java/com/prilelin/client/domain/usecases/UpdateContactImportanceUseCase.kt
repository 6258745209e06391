/*
 * Forwards a contact id and the important flag to the contacts repository, whose Completable
 * reports success or failure.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.ContactsRepository

import io.reactivex.Completable

class UpdateContactImportanceUseCase(
    private val repository: ContactsRepository
) : UseCase {

    operator fun invoke(contactId: String, isImportant: Boolean): Completable =
        repository.updateContactImportance(contactId, isImportant)
}
