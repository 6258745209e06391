package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.FieldEntity
import com.prilelin.client.domain.repositories.ContactsRepository
import io.reactivex.Single

/**
 * Duplicates of a saved contact by its id, or of a contact being written by its type and fields.
 */
class FindContactDuplicatesUseCase(private val repository: ContactsRepository) : UseCase {

    operator fun invoke(contactId: String): Single<List<ContactEntity>> = repository.findContactDuplicates(contactId)

    operator fun invoke(type: String, fields: Map<String, List<FieldEntity>>): Single<List<ContactEntity>> =
        repository.findContactDuplicates(type, fields)
}
