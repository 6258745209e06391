/*
 * Mutes a thread by passing the mute criteria and the period string straight to the messages
 * repository and returning its Completable.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.MessageMuteCriteriaEntity
import com.prilelin.client.domain.repositories.MessagesRepository

import io.reactivex.Completable

class MuteThreadUseCase(
    private val repository: MessagesRepository
) : UseCase {

    operator fun invoke(criteria: List<MessageMuteCriteriaEntity>, period: String): Completable {
        return repository.muteThread(criteria, period)
    }
}
