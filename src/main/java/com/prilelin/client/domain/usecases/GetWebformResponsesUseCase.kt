/*
 * Fetches one page of a webform's responses, passing page and perPage to the repository as given.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.WebformRepository

class GetWebformResponsesUseCase(private val repository: WebformRepository) : UseCase {

    operator fun invoke(webformId: String, page: Int, perPage: Int) =
        repository.getResponses(webformId, page, perPage)
}
