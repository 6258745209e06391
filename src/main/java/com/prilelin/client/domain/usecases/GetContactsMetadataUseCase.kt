package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ContactsMetaDataEntity
import com.prilelin.client.domain.repositories.ContactsRepository
import io.reactivex.Single

/**
 * The values offered for the lead fields (source, status, type, rating).
 */
class GetContactsMetadataUseCase(private val repository: ContactsRepository) : UseCase {

    operator fun invoke(): Single<ContactsMetaDataEntity> = repository.getContactsMetadata()
}
