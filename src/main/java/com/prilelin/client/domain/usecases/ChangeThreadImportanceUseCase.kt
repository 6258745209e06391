/*
 * Sets or clears the importance of a message thread through MessagesRepository, passing threadId
 * and isImportant on unchanged.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.repositories.MessagesRepository

import io.reactivex.Completable

class ChangeThreadImportanceUseCase(
    private val repository: MessagesRepository
) : UseCase {

    operator fun invoke(threadId: String, isImportant: Boolean): Completable =
        repository.changeThreadImportance(threadId, isImportant)
}
