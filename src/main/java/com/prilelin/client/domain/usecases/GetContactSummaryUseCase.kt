/*
 * Fetches the summary of one contact by id from ContactsRepository, emitting the SummaryEntity as
 * returned, with no mapping here.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.SummaryEntity
import com.prilelin.client.domain.repositories.ContactsRepository

import io.reactivex.Single

class GetContactSummaryUseCase(
    private val repository: ContactsRepository
) : UseCase {

    operator fun invoke(contactId: String): Single<SummaryEntity> = repository.getContactSummary(contactId)
}
