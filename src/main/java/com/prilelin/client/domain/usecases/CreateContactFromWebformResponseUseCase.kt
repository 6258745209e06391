/*
 * Asks the webform repository to create a contact from one response of a webform, and returns the
 * resulting response entity as a Single.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.WebformResponseEntity
import com.prilelin.client.domain.repositories.WebformRepository
import io.reactivex.Single

class CreateContactFromWebformResponseUseCase(
    private val repository: WebformRepository,
) : UseCase {

    operator fun invoke(webformId: String, responseId: String): Single<WebformResponseEntity> =
        repository.createContact(webformId, responseId)
}
