/*
 * Saves messages settings by handing the entity straight to the messages repository; the returned
 * Completable reports when that save finishes or fails.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.MessagesSettingsEntity
import com.prilelin.client.domain.repositories.MessagesRepository

import io.reactivex.Completable

class UpdateMessagesSettingsUseCase(
    private val repository: MessagesRepository
) : UseCase {

    operator fun invoke(settings: MessagesSettingsEntity): Completable =
        repository.updateMessagesSettings(settings)
}
