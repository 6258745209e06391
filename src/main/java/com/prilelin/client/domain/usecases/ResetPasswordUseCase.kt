/*
 * Starts a password reset for the given email by delegating to the sessions repository.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.SessionsRepository

import io.reactivex.Completable

class ResetPasswordUseCase(
    private val repository: SessionsRepository
) : UseCase {
    operator fun invoke(email: String): Completable {
        return repository.resetPassword(email)
    }
}
