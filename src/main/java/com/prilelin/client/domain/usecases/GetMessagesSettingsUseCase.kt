/*
 * Loads the current user's messages settings by first resolving the user, then querying settings
 * by that user's email.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.entities.MessagesSettingsEntity
import com.prilelin.client.domain.repositories.AuthRepository
import com.prilelin.client.domain.repositories.MessagesRepository
import com.prilelin.client.domain.repositories.UsersRepository
import io.reactivex.Observable

class GetMessagesSettingsUseCase constructor(
    private val authRepository: AuthRepository,
    private val usersRepository: UsersRepository,
    private val messagesRepository: MessagesRepository
) : UseCase {

    /**
     * getUserId runs when invoke is called, not on subscription. Each user emission starts its own
     * settings fetch, and a null email is passed on as an empty string.
     */
    operator fun invoke(): Observable<MessagesSettingsEntity> = usersRepository.getCurrentUser(authRepository.getUserId())
        .flatMapSingle { messagesRepository.getMessagesSettings(it.email.orEmpty()) }
}
