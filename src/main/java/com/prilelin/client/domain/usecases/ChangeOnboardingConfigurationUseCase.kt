/*
 * Forwards the onboarding shown flag to SessionsRepository and returns its Completable.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.SessionsRepository

import io.reactivex.Completable

class ChangeOnboardingConfigurationUseCase(
    private val repository: SessionsRepository
) : UseCase {
    operator fun invoke(shown: Boolean): Completable =
        repository.changeOnboardingConfiguration(shown)
}
