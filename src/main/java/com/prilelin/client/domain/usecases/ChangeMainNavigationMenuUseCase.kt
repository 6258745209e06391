/*
 * Passes the given navigation items, unchanged and in their order, to SessionsRepository to store
 * as the main menu.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.NimbleNavigationItem
import com.prilelin.client.domain.repositories.SessionsRepository

import io.reactivex.Completable

class ChangeMainNavigationMenuUseCase(
    private val repository: SessionsRepository
) : UseCase {
    operator fun invoke(items: List<NimbleNavigationItem>): Completable =
        repository.changeMainNavigationMenu(items)
}
