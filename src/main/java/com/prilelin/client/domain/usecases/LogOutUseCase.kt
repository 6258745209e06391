/*
 * Signs the user out by removing the push subscription, then ending the server session if there is
 * an access token, then wiping local auth and analytics data. The wipe also runs when any earlier
 * step fails, so local sign-out happens even if the network calls fail.
 */
package com.prilelin.client.domain.usecases

import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.domain.entities.AuthEvent
import com.prilelin.client.domain.repositories.AuthRepository
import com.prilelin.client.domain.repositories.NotificationsRepository
import com.prilelin.client.domain.repositories.SessionsRepository
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class LogOutUseCase(
    private val authRepository: AuthRepository,
    private val sessionsRepository: SessionsRepository,
    private val notificationsRepository: NotificationsRepository,
    private val analyticsSender: AnalyticsSender,
) : UseCase {

    operator fun invoke(): Completable {
        return notificationsRepository.removeOneSignalSubscription()
            .andThen(
                getAuthToken()
                    .flatMapCompletable { token ->
                        if (token.isNotEmpty()) {
                            // An empty token skips the server logout, but data is still cleared.
                            sessionsRepository.logout(token)
                        } else {
                            Completable.complete()
                        }
                    }
            )
            .andThen(clearData())
            .onErrorResumeNext {
                // This also catches a failure from clearData on the main path, in which case
                // clearData runs a second time.
                clearData()
            }
    }

    private fun getAuthToken(): Single<String> {
        // The token is read on a new thread when the Single is subscribed to, not when the chain
        // is built.
        return Single.create<String> {
            it.takeIf { !it.isDisposed }
                ?.onSuccess(authRepository.getAccessToken())
        }.subscribeOn(Schedulers.newThread())
    }

    private fun clearData(): Completable {
        // The logged-out event is tracked before the analytics data is reset. SignedOut is sent
        // only after the account has been removed.
        return Completable.create {
            analyticsSender.trackEvent(AnalyticsEvent.LoggedOut)
            analyticsSender.resetData()
            authRepository.clearData()
            authRepository.removeAccount()
            authRepository.sentAuthEvent(AuthEvent.SignedOut)
            it.takeIf { !it.isDisposed }
                ?.onComplete()
        }.subscribeOn(Schedulers.io())
    }
}
