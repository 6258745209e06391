/*
 * Fetches a single response of a webform, identified by both the webform id and the response id.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.WebformRepository

class GetWebformResponseUseCase(private val repository: WebformRepository) : UseCase {

    operator fun invoke(webformId: String, responseId: String) =
        repository.getResponse(webformId, responseId)
}
