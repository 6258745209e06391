/*
 * Sets share-via-promotion visibility by passing the flag to the contacts repository and returning
 * its Completable.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.ContactsRepository

import io.reactivex.Completable

class UpdateShareViaPromotionVisibilityUseCase(
    private val repository: ContactsRepository
) : UseCase {

    operator fun invoke(visible: Boolean): Completable =
        repository.updateShareViaPromotionVisibility(visible)
}
