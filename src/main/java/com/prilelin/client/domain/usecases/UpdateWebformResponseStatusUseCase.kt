/*
 * Sets the status of one webform response by forwarding the webform id, response id and status
 * string to the webform repository.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.WebformRepository

import io.reactivex.Completable

class UpdateWebformResponseStatusUseCase(
    private val repository: WebformRepository
) : UseCase {

    operator fun invoke(webformId: String, responseId: String, status: String): Completable =
        repository.updateStatus(webformId, responseId, status)
}
