/*
 * Asks WebformRepository to copy a webform link built from the current environment's base URL, the
 * form id and the company id.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.WebformEntity
import com.prilelin.client.domain.evironment.EnvironmentManager
import com.prilelin.client.domain.repositories.AuthRepository
import com.prilelin.client.domain.repositories.WebformRepository

import io.reactivex.Completable

class CopyWebformLinkUseCase(
    private val webformRepository: WebformRepository,
    private val authRepository: AuthRepository,
    private val environmentManager: EnvironmentManager
) : UseCase {

    /**
     * The base URL and company id are read when invoke is called, not on subscription. A later
     * environment change does not affect an already built Completable.
     */
    operator fun invoke(webform: WebformEntity): Completable =
        webformRepository.copyWebformLink(
            environmentManager.currentEnvironment.baseUrl,
            webform.formId,
            authRepository.getCompanyId()
        )
}
