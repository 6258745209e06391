/*
 * Returns the contacts repository's share-via-promotion visibility value unchanged.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.ContactsRepository

class GetShareViaPromotionVisibilityUseCase(private val repository: ContactsRepository) : UseCase {

    operator fun invoke() = repository.getShareViaPromotionVisibility()
}
