/*
 * Switches the current environment type in EnvironmentManager.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.evironment.EnvironmentEntity
import com.prilelin.client.domain.evironment.EnvironmentManager

import io.reactivex.Completable

class ChangeEnvironmentUseCase(
    private val environmentManager: EnvironmentManager
) : UseCase {
    /**
     * Nothing changes until subscription, and each subscription writes the type again. Completion
     * is signalled only if the subscriber has not disposed.
     */
    operator fun invoke(environment: EnvironmentEntity) = Completable.create {
        environmentManager.currentEnvironmentType = environment.type

        if (!it.isDisposed) {
            it.onComplete()
        }
    }
}
