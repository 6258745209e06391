package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.repositories.ContactsRepository

import io.reactivex.Single

class MergeContactDuplicatesUseCase(
    private val repository: ContactsRepository
) : UseCase {

    /**
     * The contacts in contactIds are merged into the primary contact, which the Single emits.
     */
    operator fun invoke(primaryContactId: String, contactIds: List<String>): Single<ContactEntity> =
        repository.mergeContactDuplicates(primaryContactId, contactIds)
}
