/*
 * Returns the current user's email verification due status, as a UserEntity, directly from the
 * users repository.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.repositories.UsersRepository
import io.reactivex.Single

class GetEmailVerificationDueStatusUseCase(private val repository: UsersRepository): UseCase {

    operator fun invoke(): Single<UserEntity> {
        return repository.getEmailVerificationDueStatus()
    }

}
