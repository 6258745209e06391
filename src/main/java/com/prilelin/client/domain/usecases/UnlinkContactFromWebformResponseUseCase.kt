/*
 * Detaches the linked contact from one webform response, given both ids, and returns the
 * repository's Completable as is.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.WebformRepository
import io.reactivex.Completable

class UnlinkContactFromWebformResponseUseCase(
    private val repository: WebformRepository
) : UseCase {
    operator fun invoke(webformId: String, responseId: String): Completable =
        repository.unlinkContact(webformId, responseId)
}
