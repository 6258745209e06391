/*
 * Updates a contact from a list of data field members and emits the updated contact entity; the id
 * and the list reach the repository untouched.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.DataFieldMemberEntity
import com.prilelin.client.domain.repositories.ContactsRepository
import io.reactivex.Single

class UpdateContactUseCase(
    private val repository: ContactsRepository
) : UseCase {
    operator fun invoke(
        contactId: String,
        fields: List<DataFieldMemberEntity>
    ): Single<ContactEntity> {
        return repository.updateContact(contactId, fields)
    }
}
