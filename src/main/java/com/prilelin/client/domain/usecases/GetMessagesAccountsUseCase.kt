/*
 * Loads the user's message accounts from MessagesRepository in one request that takes no
 * arguments; the list is emitted exactly as returned.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.MessagesAccountEntity
import com.prilelin.client.domain.repositories.MessagesRepository

import io.reactivex.Single

class GetMessagesAccountsUseCase(
    private val repository: MessagesRepository
) : UseCase {

    /**
     * The e-mail accounts the user can send from.
     */
    operator fun invoke(): Single<List<MessagesAccountEntity>> = repository.getMessagesAccounts()
}
