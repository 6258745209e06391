/*
 * Asks the users repository to resend the email verification code and returns its Completable
 * directly.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.UsersRepository

import io.reactivex.Completable

class ResendEmailVerificationCodeUseCase(
    private val repository: UsersRepository
) : UseCase {
    operator fun invoke(): Completable {
        return repository.resendEmailVerificationCode()
    }
}
