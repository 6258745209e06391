/*
 * Stores which phone contact groups are selected by passing the list to the contact import
 * repository and returning its Completable.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.PhoneGroupEntity
import com.prilelin.client.domain.repositories.ContactImportRepository

import io.reactivex.Completable

class UpdateSelectedPhoneGroupsUseCase(
    private val repository: ContactImportRepository
) : UseCase {

    operator fun invoke(groups: List<PhoneGroupEntity>): Completable =
        repository.updateSelectedPhoneGroups(groups)
}
