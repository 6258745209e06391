/*
 * Loads one webform and adds the current company id from the auth repository to the request.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.AuthRepository
import com.prilelin.client.domain.repositories.WebformRepository

class GetWebformUseCase(
    private val webformRepository: WebformRepository,
    private val authRepository: AuthRepository
) : UseCase {

    /**
     * The company id is read when invoke is called, not when the result is subscribed.
     */
    operator fun invoke(webformId: String) =
        webformRepository.getWebform(webformId, authRepository.getCompanyId())
}
