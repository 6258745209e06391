/*
 * Writes one named lead field of a contact by passing the id, field name and value straight to the
 * contacts repository.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.ContactsRepository
import io.reactivex.Completable

class UpdateContactLeadFieldsUseCase(private val repository: ContactsRepository) : UseCase {

    operator fun invoke(contactId: String, fieldName: String, fieldValue: String): Completable =
        repository.updateContactLeadFields(contactId, fieldName, fieldValue)
}
