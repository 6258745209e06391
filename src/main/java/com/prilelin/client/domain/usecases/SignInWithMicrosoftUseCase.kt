/*
 * Signs a user in through Microsoft in two stages: the repository first yields a token, which is
 * stored and then used to fetch the session. The session is saved locally, and analytics and push
 * are set up. The first login is then reported and a OneSignal subscription is added. The returned
 * Completable completes after all steps and errors if any of them fails, and the final
 * flatMapCompletable drops the subscription result.
 */
package com.prilelin.client.domain.usecases

import androidx.activity.result.ActivityResultRegistryOwner

import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.domain.datetime.setDefaultTimeZone
import com.prilelin.client.domain.entities.AuthEvent
import com.prilelin.client.domain.entities.SessionEntity
import com.prilelin.client.domain.notification.PushNotificationInitializer
import com.prilelin.client.domain.repositories.AuthRepository
import com.prilelin.client.domain.repositories.NotificationsRepository
import com.prilelin.client.domain.repositories.SessionsRepository

import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

class SignInWithMicrosoftUseCase(
    private val authRepository: AuthRepository,
    private val sessionsRepository: SessionsRepository,
    private val notificationsRepository: NotificationsRepository,
    private val analyticsSender: AnalyticsSender,
    private val pushNotificationInitializer: PushNotificationInitializer
) : UseCase {

    operator fun invoke(registryOwner: ActivityResultRegistryOwner): Completable =
        sessionsRepository.signInWithMicrosoft(registryOwner)
            .flatMap { token ->
                saveToken(token)
                    .andThen(sessionsRepository.getSession(token))
            }
            .flatMapCompletable { sessionEntity ->
                saveData(sessionEntity)
                    .andThen(sessionsRepository.sendFirstUserLogin())
            }
            .andThen(notificationsRepository.addOneSignalSubscription())
            .flatMapCompletable { Completable.complete() }

    /**
     * Clears the stored account and stores the token on the io scheduler, and exceptions inside
     * create reach the subscriber as onError.
     */
    private fun saveToken(token: String) = Completable
        .create {
            authRepository.removeAccount()
            authRepository.setAccessToken("", token)
            if (!it.isDisposed) it.onComplete()
        }.subscribeOn(Schedulers.io())

    private fun saveData(sessionEntity: SessionEntity) = Completable
        .create {
            // There is no removeAccount here because the account was already cleared in saveToken,
            // ahead of storing the token.
            authRepository.createAccount(sessionEntity)
            analyticsSender.initData(
                sessionEntity.user.name ?: "",
                sessionEntity.user.id ?: "",
                sessionEntity.user.email ?: "")
            analyticsSender.trackEvent(AnalyticsEvent.LoggedIn)
            authRepository.sentAuthEvent(AuthEvent.SignedIn)
            authRepository.initLogIdentifier()
            pushNotificationInitializer.init()
            sessionEntity.user.timezone?.let { setDefaultTimeZone(it) }

            if (!it.isDisposed) it.onComplete()
        }.subscribeOn(Schedulers.io())
}
