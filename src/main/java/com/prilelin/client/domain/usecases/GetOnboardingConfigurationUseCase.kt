/*
 * Returns the onboarding configuration flag exactly as SessionsRepository provides it.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.SessionsRepository
import io.reactivex.Single

class GetOnboardingConfigurationUseCase constructor(
    private val repository: SessionsRepository
) : UseCase {

    operator fun invoke(): Single<Boolean> =
        repository.getOnboardingConfiguration()
}
