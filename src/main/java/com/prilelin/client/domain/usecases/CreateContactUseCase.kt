/*
 * Creates a contact of the given type from its field values through the contacts repository, and
 * returns the repository's Single as is.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.DataFieldMemberEntity
import com.prilelin.client.domain.repositories.ContactsRepository
import io.reactivex.Single

class CreateContactUseCase(
    private val repository: ContactsRepository,
) : UseCase {

    /**
     * fileId defaults to null, so callers with no attached file may leave it out; otherwise it is
     * passed on unchanged.
     */
    operator fun invoke(
        contactType: ContactType,
        fields: List<DataFieldMemberEntity>,
        fileId: String? = null
    ): Single<ContactEntity> = repository.createContact(
        contactType = contactType,
        fields = fields,
        fileId = fileId
    )
}
