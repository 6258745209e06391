/*
 * Runs the password reset screen as an MVICore feature. Each Wish goes to Actor, which turns it
 * into a stream of Effects. Reducer folds each Effect into a new immutable State, and
 * NewsPublisher turns a Wish into one-off News. A reset request is checked locally before the use
 * case is called. Loading, success and error flags all live in State, so the view can render from
 * it alone. ShowSignIn changes no state and exists only to emit News.
 */
package com.prilelin.client.features.resetpassword

import android.util.Patterns
import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.errors.EmailValidationError
import com.prilelin.client.domain.usecases.ResetPasswordUseCase
import com.prilelin.client.features.resetpassword.ResetPasswordFeature.Effect
import com.prilelin.client.features.resetpassword.ResetPasswordFeature.Effect.ClearErrors
import com.prilelin.client.features.resetpassword.ResetPasswordFeature.Effect.EmailChanged
import com.prilelin.client.features.resetpassword.ResetPasswordFeature.Effect.ErrorOccurred
import com.prilelin.client.features.resetpassword.ResetPasswordFeature.Effect.LoadingStarted
import com.prilelin.client.features.resetpassword.ResetPasswordFeature.Effect.NoEffect
import com.prilelin.client.features.resetpassword.ResetPasswordFeature.Effect.PasswordReseted
import com.prilelin.client.features.resetpassword.ResetPasswordFeature.Effect.ResetPasswordShown
import com.prilelin.client.features.resetpassword.ResetPasswordFeature.News
import com.prilelin.client.features.resetpassword.ResetPasswordFeature.State
import com.prilelin.client.features.resetpassword.ResetPasswordFeature.Wish
import io.reactivex.Observable
import io.reactivex.ObservableSource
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
    class Actor(private val resetPasswordUseCase: ResetPasswordUseCase) : Function2<State, Wish, Observable<out Effect>> {
        /**
         * ShowSignIn yields NoEffect, so the state stays the same while NewsPublisher still sees
         * the wish.
         */
        override fun invoke(state: State, wish: Wish): Observable<Effect> = when (wish) {
            is Wish.ChangeEmail -> changeEmail(wish.email)
            is Wish.ResetPassword -> resetPassword(state)
            is Wish.ResendLink -> resendLink()
            is Wish.ShowSignIn -> noEffect()
        }
            .onError(ClearErrors) { ErrorOccurred(it) }
            .observeOn(AndroidSchedulers.mainThread())

        private fun changeEmail(email: String): Observable<Effect> = Observable.just(EmailChanged(email))

        /**
         * The email is read from state, not from the wish, so ChangeEmail must have run first. For
         * example, a null email, "" or "user@" fails here and errors out without emitting
         * LoadingStarted, so isLoading is never set.
         */
        private fun resetPassword(state: State): Observable<Effect> = if (!state.email.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(state.email).matches()) {
            resetPasswordUseCase.invoke(state.email)
                .andThen(Observable.just(PasswordReseted) as ObservableSource<Effect>)
                .startWith(LoadingStarted)
        } else {
            Observable.error(EmailValidationError())
        }

        private fun resendLink(): Observable<Effect> = Observable.just(ResetPasswordShown)

        private fun noEffect(): Observable<Effect> = Observable.just(NoEffect)
    }

    sealed class News {
        object SignInClicked : News()
    }

    /**
     * Only ShowSignIn produces News, whatever effect and state come with it. Every other wish
     * returns null, which publishes nothing.
     */
    object NewsPublisher : Function3<Wish, Effect, State, News?> {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? = when (wish) {
            Wish.ShowSignIn -> News.SignInClicked
            else -> null
        }
    }

    sealed class Wish {
        class ChangeEmail(val email: String) : Wish()
        object ResetPassword : Wish()
        object ResendLink : Wish()
        object ShowSignIn : Wish()
    }

    /**
     * The email is nullable because the fragment may pass none in. The error field holds the last
     * failure until ClearErrors arrives.
     */
    data class State(
        val email: String?,
        val passwordResetedMessageVisible: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    sealed class Effect {
        class EmailChanged(val email: String) : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object PasswordReseted : Effect()
        object ResetPasswordShown : Effect()
        object ClearErrors : Effect()
        object LoadingStarted : Effect()
        object NoEffect : Effect()
    }

    object Reducer : Function2<State, Effect, State> {
        override fun invoke(state: State, effect: Effect): State = when (effect) {
            is EmailChanged -> state.copy(email = effect.email)
            is LoadingStarted -> state.copy(isLoading = true)
            is PasswordReseted -> state.copy(passwordResetedMessageVisible = true, isLoading = false)
            is ResetPasswordShown -> state.copy(passwordResetedMessageVisible = false)
            is ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
            is ClearErrors -> state.copy(error = null)
            is NoEffect -> state
        }
    }
}
