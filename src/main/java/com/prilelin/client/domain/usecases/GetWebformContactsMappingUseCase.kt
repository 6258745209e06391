/*
 * Returns the contacts mapping for one webform by id, taken directly from the webform repository.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.WebformRepository

class GetWebformContactsMappingUseCase(private val repository: WebformRepository) : UseCase {

    operator fun invoke(webformId: String) =
        repository.getWebformContactsMapping(webformId)
}
