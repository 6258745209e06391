/*
 * Emits the signed-in user, found by the auth repository's user id, from one of two
 * users-repository calls.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.repositories.AuthRepository
import com.prilelin.client.domain.repositories.UsersRepository

import io.reactivex.Observable

class GetCurrentUserUseCase(
    private val authRepository: AuthRepository,
    private val usersRepository: UsersRepository
) : UseCase {
    /**
     * True picks getCurrentUser and false picks getUser; the id is read when invoke runs, not on
     * subscribe.
     */
    operator fun invoke(fromCache: Boolean = true): Observable<UserEntity> = if (fromCache)
        usersRepository.getCurrentUser(authRepository.getUserId())
    else
        usersRepository.getUser(authRepository.getUserId())
}
