/*
 * Fetches the reports of one webform by id from the webform repository, unchanged.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.WebformRepository

class GetWebformReportsUseCase(private val repository: WebformRepository) : UseCase {

    operator fun invoke(webformId: String) =
        repository.getReports(webformId)
}
