/*
 * Asks the contacts repository for duplicate contacts of one record type, passing the field map
 * through unchanged; the matching itself happens in the repository.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.FieldEntity
import com.prilelin.client.domain.repositories.ContactsRepository

import io.reactivex.Single

class GetContactDuplicatesUseCase(
    private val repository: ContactsRepository
) : UseCase {

    operator fun invoke(recordType: String, fields: Map<String, List<FieldEntity>>): Single<List<ContactEntity>> =
        repository.findContactDuplicates(recordType, fields)
}
