/*
 * Loads the user groups from UsersRepository in one request that takes no arguments, and emits the
 * list unchanged.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.UsersGroupEntity
import com.prilelin.client.domain.repositories.UsersRepository

import io.reactivex.Single

class GetUsersGroupsUseCase(
    private val repository: UsersRepository
) : UseCase {

    operator fun invoke(): Single<List<UsersGroupEntity>> = repository.getUsersGroups()
}
