/*
 * Registers a new user and sets up the signed-in state as one chained Completable. The sign-up
 * call yields a token, the token is stored and then used to fetch the session, and the session's
 * user data goes to storage, analytics, push setup and the time zone. After that the first login
 * is reported and a OneSignal subscription is added. Each step starts only after the previous one
 * succeeds, and any error ends the whole chain.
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

class SignUpUseCase(
    private val authRepository: AuthRepository,
    private val sessionsRepository: SessionsRepository,
    private val notificationsRepository: NotificationsRepository,
    private val analyticsSender: AnalyticsSender,
    private val pushNotificationInitializer: PushNotificationInitializer
) : UseCase {
    operator fun invoke(
        firstName: String,
        lastName: String,
        email: String,
        company: String?,
        password: String,
        receiveNews: Boolean
    ): Completable {
        // flatMap waits for the token from signUp, stores it, and only then fetches the session
        // with it, so getSession never runs before setAccessToken.
        return sessionsRepository.signUp(
            firstName = firstName,
            lastName = lastName,
            email = email,
            company = company,
            password = password,
            newsEnabled = receiveNews
        ).flatMap { token: String ->
            return@flatMap saveToken(email, token)
                .andThen(sessionsRepository.getSession(token))
        }.flatMapCompletable { sessionEntity: SessionEntity ->
            return@flatMapCompletable saveData(sessionEntity)
                .andThen(sessionsRepository.sendFirstUserLogin())
        }.andThen(notificationsRepository.addOneSignalSubscription()
        ).flatMapCompletable { Completable.complete() }
    }

    /**
     * Removes the stored account before setting the token under userEmail. The work runs on the io
     * scheduler once subscribed, and onComplete is skipped if the subscriber has already disposed.
     */
    private fun saveToken(userEmail: String, token: String) =
        Completable.create {
            authRepository.removeAccount()
            authRepository.setAccessToken(userEmail, token)
            if (!it.isDisposed) {
                it.onComplete()
            }
        }.subscribeOn(Schedulers.io())

    /**
     * Creates the account from the session first, then hands the user's identity to analytics and
     * fires the CreateAccount and SignedIn events.
     */
    private fun saveData(session: SessionEntity) =
        Completable.create {
            authRepository.createAccount(session)
            // Null name, id or email become empty strings, so initData always receives three
            // non-null values.
            val name = session.user.name ?: ""
            val id = session.user.id ?: ""
            val email = session.user.email ?: ""

            analyticsSender.initData(name, id, email)
            analyticsSender.trackEvent(AnalyticsEvent.CreateAccount)
            authRepository.sentAuthEvent(AuthEvent.SignedIn)
            authRepository.initLogIdentifier()
            pushNotificationInitializer.init()

            // setDefaultTimeZone is called only when the user has a time zone; a null leaves it
            // uncalled.
            if (session.user.timezone != null)
                setDefaultTimeZone(session.user.timezone)

            if (!it.isDisposed) {
                it.onComplete()
            }
        }.subscribeOn(Schedulers.io())

}
