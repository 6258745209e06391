/*
 * Emits each user list from the users repository with the signed-in user moved to the front and
 * the excluded ids filtered out.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.repositories.AuthRepository
import com.prilelin.client.domain.repositories.UsersRepository

import io.reactivex.Observable

class GetAllUsersUseCase(
    private val usersRepository: UsersRepository,
    private val authRepository: AuthRepository
) : UseCase {
    operator fun invoke(loadFromCache: Boolean = true, excludedUsersIds: List<String> = emptyList()): Observable<List<UserEntity>> =
        usersRepository.getUsers(loadFromCache)
            .map { users ->
                val mutableUsers = users.toMutableList()
                // The current user is matched by the auth repository's id. For example, [A, Me, B]
                // becomes [Me, A, B]. With no match, the list keeps its loaded order.
                val currentUser = users.firstOrNull { it.userId == authRepository.getUserId() }
                if (currentUser != null) {
                    mutableUsers.remove(currentUser)
                    mutableUsers.add(0, currentUser)
                }

                return@map mutableUsers.filter { user -> excludedUsersIds.none { it == user.userId } }
            }
}
