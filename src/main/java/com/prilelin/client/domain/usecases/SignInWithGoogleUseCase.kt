/*
 * Signs a user in through Google, passing the given ActivityResultRegistryOwner to the repository,
 * then prepares the app for the session. The session is saved locally, and analytics and push are
 * set up. The first login is then reported and a OneSignal subscription is added. The returned
 * Completable completes after all of these steps and errors if any of them fails.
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

class SignInWithGoogleUseCase(
        private val authRepository: AuthRepository,
        private val sessionsRepository: SessionsRepository,
        private val notificationsRepository: NotificationsRepository,
        private val analyticsSender: AnalyticsSender,
        private val pushNotificationInitializer: PushNotificationInitializer
) : UseCase {

    operator fun invoke(registryOwner: ActivityResultRegistryOwner): Completable =
        sessionsRepository.signInWithGoogle(registryOwner)
            .flatMapCompletable { sessionEntity ->
                saveData(sessionEntity)
                    .andThen(sessionsRepository.sendFirstUserLogin())
            }
            .andThen(notificationsRepository.addOneSignalSubscription())
            .flatMapCompletable { Completable.complete() }

    /**
     * Performs the local setup on the io scheduler, and a throw from any call inside create is
     * delivered as onError.
     */
    private fun saveData(sessionEntity: SessionEntity) = Completable
        .create {
            authRepository.removeAccount() // clear
            authRepository.createAccount(sessionEntity)
            // A missing name, id or email becomes an empty string.
            analyticsSender.initData(
                sessionEntity.user.name ?: "",
                sessionEntity.user.id ?: "",
                sessionEntity.user.email ?: "")
            analyticsSender.trackEvent(AnalyticsEvent.LoggedIn)
            authRepository.sentAuthEvent(AuthEvent.SignedIn)
            authRepository.initLogIdentifier()
            pushNotificationInitializer.init()
            sessionEntity.user.timezone?.let { setDefaultTimeZone(it) }

            // onComplete is skipped when the subscriber has already disposed.
            if (!it.isDisposed) it.onComplete()
        }.subscribeOn(Schedulers.io())
}
