/*
 * Unmutes a thread by passing the whole list of mute criteria straight to the messages repository,
 * and returns its Completable with nothing added.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.MessageMuteCriteriaEntity
import com.prilelin.client.domain.repositories.MessagesRepository
import io.reactivex.Completable

class UnmuteThreadUseCase(
    private val repository: MessagesRepository
) : UseCase {
    operator fun invoke(criteria: List<MessageMuteCriteriaEntity>): Completable {
        return repository.unmuteThread(criteria)
    }
}
