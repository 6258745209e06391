/*
 * Loads the current session: the stored access token is read at subscription time on a new thread,
 * the sessions repository is asked for the session with it, and on success several side effects
 * run in order before the session is passed on. If either step fails, none of the side effects
 * run.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.domain.datetime.setDefaultTimeZone
import com.prilelin.client.domain.entities.SessionEntity
import com.prilelin.client.domain.notification.PushNotificationInitializer
import com.prilelin.client.domain.repositories.AuthRepository
import com.prilelin.client.domain.repositories.SessionsRepository

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class GetSessionUseCase(
    private val authRepository: AuthRepository,
    private val sessionsRepository: SessionsRepository,
    private val pushNotificationInitializer: PushNotificationInitializer
) : UseCase {
    operator fun invoke(): Single<SessionEntity> {
        return getAuthToken()
            .flatMap { sessionsRepository.getSession(it) }
            .doOnSuccess {
                authRepository.initLogIdentifier()
                authRepository.createAccount(it)
                pushNotificationInitializer.init()
                // The user's timezone becomes the default only when one is set; a null timezone
                // leaves the current default unchanged.
                it.user.timezone?.let { setDefaultTimeZone(it) }
            }
    }

    private fun getAuthToken(): Single<String> {
        return Single.create<String> { emitter ->
            if (!emitter.isDisposed) {
                // The token is read inside onSuccess's argument, so a disposed subscriber skips
                // the read as well.
                emitter.onSuccess(authRepository.getAccessToken())
            }
        }.subscribeOn(Schedulers.newThread())
    }
}
