/*
 * Signs a user in with email and password and prepares the app for that session. The session is
 * stored locally, and analytics and push are set up. The first login is then reported and a
 * OneSignal subscription is added. The returned Completable finishes only after every step
 * succeeds, and an error in any step ends the chain.
 */
package com.prilelin.client.domain.usecases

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

class SignInUseCase(
        private val authRepository: AuthRepository,
        private val sessionsRepository: SessionsRepository,
        private val notificationsRepository: NotificationsRepository,
        private val analyticsSender: AnalyticsSender,
        private val pushNotificationInitializer: PushNotificationInitializer
) : UseCase {

    /**
     * The value emitted by addOneSignalSubscription is dropped by the final flatMapCompletable, so
     * callers see only completion or error.
     */
    operator fun invoke(email: String, password: String): Completable = sessionsRepository.signIn(email, password)
            .flatMapCompletable { sessionEntity ->
                saveData(sessionEntity)
                        .andThen(sessionsRepository.sendFirstUserLogin())
            }
            .andThen(notificationsRepository.addOneSignalSubscription())
            .flatMapCompletable { Completable.complete() }

    /**
     * Runs the local setup on the io scheduler, and an exception thrown inside create reaches the
     * subscriber as onError.
     */
    private fun saveData(sessionEntity: SessionEntity) = Completable
            .create {
                authRepository.removeAccount() // clear
                authRepository.createAccount(sessionEntity)
                // A null name, id or email is sent as an empty string.
                analyticsSender.initData(
                        sessionEntity.user.name ?: "",
                        sessionEntity.user.id ?: "",
                        sessionEntity.user.email ?: "")
                analyticsSender.trackEvent(AnalyticsEvent.LoggedIn)
                authRepository.sentAuthEvent(AuthEvent.SignedIn)
                authRepository.initLogIdentifier()
                pushNotificationInitializer.init()
                // The default time zone changes only when the user has one.
                sessionEntity.user.timezone?.let { setDefaultTimeZone(it) }

                // onComplete is skipped once the subscriber has disposed.
                if (!it.isDisposed) it.onComplete()
            }.subscribeOn(Schedulers.io())
}
