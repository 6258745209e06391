/*
 * Sets the owner of one webform response through the webform repository's assignOwner, passing a
 * userId that may be null through unchanged.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.WebformRepository

import io.reactivex.Completable

class UpdateWebformResponseOwnerUseCase(
    private val repository: WebformRepository
) : UseCase {

    operator fun invoke(webformId: String, responseId: String, userId: String?): Completable =
        repository.assignOwner(webformId, responseId, userId)
}
