/*
 * Runs the reset-password screen as an actor-reducer state machine. Each wish goes to the actor,
 * which returns a stream of effects. The reducer folds every effect into a new state, and the news
 * publisher looks at the wish to emit one-off news. Only a request to show sign-in produces news;
 * every other wish changes state only.
 */
package com.prilelin.client.common.Resetpassword

import android.util.Patterns
import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.errors.EmailValidationError
import com.prilelin.client.domain.usecases.ResetPasswordUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class ResetPasswordFeature(
    initialState: State,
    resetPasswordUseCase: ResetPasswordUseCase
) : ActorReducerFeature<Wish, Effect, State, News>(
    initialState = initialState,
    actor = Actor(resetPasswordUseCase),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {

    sealed class Wish {
        class ChangeEmail(val email: String) : Wish()
        object ResetPassword : Wish()
        object ResendLink : Wish()
        object ShowSignIn : Wish()
    }

    sealed class Effect {
        class EmailChanged(val email: String) : Effect()
        object LoadingStarted : Effect()
        object PasswordReseted : Effect()
        object ResetPasswordShown : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
        object NoEffect : Effect()
    }

    sealed class News {
        object SignInClicked : News()
    }

    data class State(
        val email: String?,
        val passwordResetedMessageVisible: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    class Actor(
        private val resetPasswordUseCase: ResetPasswordUseCase
    ) : (State, Wish) -> Observable<out Effect> {
        /**
         * ShowSignIn yields NoEffect and leaves state untouched, because its work is done by the
         * news publisher. Every stream is passed through onError with ClearErrors and an
         * ErrorOccurred wrapper, then observed on the main thread.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                is Wish.ChangeEmail -> changeEmail(wish.email)
                Wish.ShowSignIn -> noEffect()
                Wish.ResendLink -> resendLink()
                Wish.ResetPassword -> resetPassword(state)
            }.onError(Effect.ClearErrors) { Effect.ErrorOccurred(it) }
                .observeOn(AndroidSchedulers.mainThread())

        private fun changeEmail(email: String): Observable<Effect> = Observable.just(Effect.EmailChanged(email))

        /**
         * Validation reads the email already held in state, so ChangeEmail must run first; the
         * ResetPassword wish carries no address.
         */
        private fun resetPassword(state: State): Observable<Effect> {
            return if (
                state.email.isNullOrEmpty() ||
                !Patterns.EMAIL_ADDRESS.matcher(state.email!!).matches()
            ) {
                // Null, empty or malformed input, for example "abc" with no at sign, fails here
                // before the use case runs, so LoadingStarted is never emitted.
                return Observable.error<Effect>(EmailValidationError())
            } else {
                // On success the stream emits LoadingStarted, then PasswordReseted once the use
                // case completes.
                resetPasswordUseCase(state.email!!)
                    .andThen(Observable.just<Effect>(Effect.PasswordReseted))
                    .startWith(Effect.LoadingStarted)
            }
        }

        private fun resendLink(): Observable<Effect> = Observable.just(Effect.ResetPasswordShown)
        private fun noEffect(): Observable<Effect> = Observable.just(Effect.NoEffect)
    }

    /**
     * Only LoadingStarted sets isLoading. PasswordReseted and ErrorOccurred both clear it, so a
     * failed request does not leave the loading flag set.
     */
    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                is Effect.EmailChanged -> state.copy(email = effect.email)
                Effect.LoadingStarted -> state.copy(isLoading = true)
                Effect.PasswordReseted -> state.copy(passwordResetedMessageVisible = true, isLoading = false)
                // ResendLink only hides the success message and makes no request itself.
                Effect.ResetPasswordShown -> state.copy(passwordResetedMessageVisible = false)
                is Effect.ErrorOccurred -> state.copy(error = effect.error, isLoading = false)
                Effect.ClearErrors -> state.copy(error = null)
                Effect.NoEffect -> state
            }
    }

    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            when (wish) {
                Wish.ShowSignIn -> News.SignInClicked
                else -> null
            }
    }
}
