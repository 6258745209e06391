/*
 * Builds a contact from scanned card data by passing the scan data id and the field list to the
 * contacts repository, and returns its Single unchanged.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.DataFieldMemberEntity
import com.prilelin.client.domain.repositories.ContactsRepository
import io.reactivex.Single

class CreateCardScanningContactUseCase(
    private val repository: ContactsRepository,
) : UseCase {

    operator fun invoke(
        scanDataId: String,
        fields: List<DataFieldMemberEntity>
    ): Single<ContactEntity> = repository.createCardScanningContact(scanDataId, fields)
}
