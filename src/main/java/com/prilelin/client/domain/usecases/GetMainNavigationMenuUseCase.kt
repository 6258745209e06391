/*
 * Streams the main navigation menu items as an Observable from the sessions repository, so later
 * emissions from the repository reach subscribers.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.NimbleNavigationItem
import com.prilelin.client.domain.repositories.SessionsRepository
import io.reactivex.Observable

class GetMainNavigationMenuUseCase(private val repository: SessionsRepository): UseCase {

    operator fun invoke(): Observable<List<NimbleNavigationItem>> {
        return repository.getMainNavigationMenu()
    }
}
