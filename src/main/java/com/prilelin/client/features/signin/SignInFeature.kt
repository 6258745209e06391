/*
 * Drives the sign-in screen as an MVICore feature. Each Wish goes to the Actor, which turns it
 * into a stream of Effects. The Reducer folds each Effect into an immutable State, and the
 * NewsPublisher turns selected wish and effect pairs into one-off News that callers can observe.
 * On start the Bootstrapper sends ShowOnboarding, so the onboarding check runs before any user
 * input. Email and password live only in State and are read by the Actor when SignIn arrives, so
 * ChangeEmail and ChangePassword must come first for validation to pass.
 */
package com.prilelin.client.features.signin

import android.util.Patterns
import androidx.activity.result.ActivityResultRegistryOwner
import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.errors.EmailValidationError
import com.prilelin.client.domain.errors.PasswordValidationError
import com.prilelin.client.domain.errors.SocialSignInCanceled
import com.prilelin.client.domain.usecases.GetOnboardingConfigurationUseCase
import com.prilelin.client.domain.usecases.SignInUseCase
import com.prilelin.client.domain.usecases.SignInWithGoogleUseCase
import com.prilelin.client.domain.usecases.SignInWithMicrosoftUseCase
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class SignInFeature(
    getOnboardingConfigurationUseCase: GetOnboardingConfigurationUseCase,
    signInUseCase: SignInUseCase,
    signInWithGoogleUseCase: SignInWithGoogleUseCase,
    signInWithMicrosoftUseCase: SignInWithMicrosoftUseCase,
) : ActorReducerFeature<SignInFeature.Wish, SignInFeature.Effect, SignInFeature.State, SignInFeature.News>(
    initialState = State(),
    bootstrapper = Bootstrapper,
    actor = Actor(
        getOnboardingConfigurationUseCase,
        signInUseCase,
        signInWithGoogleUseCase,
        signInWithMicrosoftUseCase
    ),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {

    /**
     * Email and password stay null until the first change wish. The error field keeps the last
     * failure until ClearErrors or a newer error replaces it.
     */
    data class State(
        val email: String? = null,
        val password: String? = null,
        val passwordHidden: Boolean = true,
        val isLoading: Boolean = false,
        val error: Throwable? = null,
    )

    sealed class Wish {
        object ShowOnboarding : Wish()
        class ChangeEmail(val email: String) : Wish()
        class ChangePassword(val password: String) : Wish()
        object HidePassword : Wish()
        object SignIn : Wish()
        object ShowSignUp : Wish()
        /**
         * The registry owner is handed unchanged to the matching social sign-in use case.
         */
        class SignInWithMicrosoft(val registryOwner: ActivityResultRegistryOwner) : Wish()
        class SignInWithGoogle(val registryOwner: ActivityResultRegistryOwner) : Wish()
        object ShowResetPassword : Wish()
    }

    sealed class Effect {
        object OnboardingShown : Effect()
        class EmailChanged(val email: String) : Effect()
        class PasswordChanged(val password: String) : Effect()
        class HidePasswordChanged(val passwordHidden: Boolean) : Effect()
        object LoadingStarted : Effect()
        object UserSignedIn : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
        /**
         * Leaves State unchanged, but it still gives a wish an emission, so the NewsPublisher is
         * still called for that wish.
         */
        object NoEffect : Effect()
    }

    sealed class News {
        object SignUpClicked : News()
        object ResetPasswordClicked : News()
        object OnboardingShown : News()
        object UserSignedIn : News()
    }

    object Reducer : (State, Effect) -> State {
        override fun invoke(state: State, effect: Effect): State =
            when (effect) {
                is Effect.EmailChanged -> state.copy(email = effect.email)
                is Effect.PasswordChanged -> state.copy(password = effect.password)
                is Effect.HidePasswordChanged -> state.copy(passwordHidden = effect.passwordHidden)
                Effect.LoadingStarted -> state.copy(isLoading = true)
                is Effect.ErrorOccurred -> state.copy(
                    isLoading = false,
                    error = if (effect.error is SocialSignInCanceled) {
                        null
                    } else {
                        effect.error
                    }
                )
                // Only loading is reset here. Any earlier error is left for ClearErrors to remove.
                Effect.UserSignedIn -> state.copy(isLoading = false)
                Effect.ClearErrors -> state.copy(error = null)
                Effect.OnboardingShown -> state
                Effect.NoEffect -> state
            }
    }

    object NewsPublisher : (Wish, Effect, State) -> News? {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? =
            if (effect == Effect.UserSignedIn) {
                News.UserSignedIn
            } else if (effect == Effect.OnboardingShown) {
                News.OnboardingShown
            } else if (wish == Wish.ShowSignUp) {
                News.SignUpClicked
            } else if (wish == Wish.ShowResetPassword) {
                News.ResetPasswordClicked
            } else {
                null
            }
    }

    object Bootstrapper : () -> Observable<Wish> {
        /**
         * Emits a single ShowOnboarding wish when the feature starts.
         */
        override fun invoke(): Observable<Wish> = Observable.just(Wish.ShowOnboarding)
    }

    class Actor(
        private val getOnboardingConfigurationUseCase: GetOnboardingConfigurationUseCase,
        private val signInUseCase: SignInUseCase,
        private val signInWithGoogleUseCase: SignInWithGoogleUseCase,
        private val signInWithMicrosoftUseCase: SignInWithMicrosoftUseCase
    ) : (State, Wish) -> Observable<Effect> {
        override fun invoke(state: State, wish: Wish): Observable<Effect> =
            when (wish) {
                is Wish.ChangeEmail -> changeEmail(wish.email)
                is Wish.ChangePassword -> changePassword(wish.password)
                // Toggles the current flag. If passwordHidden is true, the effect carries false.
                Wish.HidePassword -> hidePassword(state.passwordHidden)
                Wish.ShowSignUp -> noEffect()
                Wish.ShowResetPassword -> noEffect()
                Wish.SignIn -> signIn(state)
                is Wish.SignInWithMicrosoft -> signInWithMicrosoft(wish)
                is Wish.SignInWithGoogle -> signInWithGoogle(wish)
                Wish.ShowOnboarding -> showOnboarding()
            }.let {
                // Any error from the chosen branch is mapped to ErrorOccurred, so failed
                // validation or a failed use case reaches State instead of ending the feature.
                // ClearErrors is also passed to the vendor onError helper.
                it.onError(Effect.ClearErrors) { error ->
                    Effect.ErrorOccurred(error)
                }.observeOn(AndroidSchedulers.mainThread())
            }

        private fun changeEmail(email: String): Observable<Effect> =
            Observable.just(Effect.EmailChanged(email))

        private fun changePassword(password: String): Observable<Effect> =
            Observable.just(Effect.PasswordChanged(password))

        private fun hidePassword(passwordHidden: Boolean): Observable<Effect> =
            Observable.just(Effect.HidePasswordChanged(!passwordHidden))

        private fun signIn(state: State): Observable<Effect> =
            if (state.email.isNullOrEmpty()) {
                Observable.error(EmailValidationError())
            } else if (state.password.isNullOrEmpty()) {
                Observable.error(PasswordValidationError())
            } else if (Patterns.EMAIL_ADDRESS.matcher(state.email).matches().not()) {
                Observable.error(EmailValidationError())
            } else {
                // LoadingStarted is emitted first. UserSignedIn follows only when the sign-in
                // completes. On failure, ErrorOccurred resets isLoading.
                signInUseCase(state.email, state.password)
                    .andThen(Observable.just<Effect>(Effect.UserSignedIn))
                    .startWith(Effect.LoadingStarted)
            }

        /**
         * Unlike password sign-in, there is no local validation before the use case is called.
         */
        private fun signInWithMicrosoft(wish: Wish.SignInWithMicrosoft): Observable<Effect> =
            signInWithMicrosoftUseCase(wish.registryOwner)
                .andThen(Observable.just<Effect>(Effect.UserSignedIn))
                .startWith(Effect.LoadingStarted)

        private fun signInWithGoogle(wish: Wish.SignInWithGoogle): Observable<Effect> =
            signInWithGoogleUseCase(wish.registryOwner)
                .andThen(Observable.just<Effect>(Effect.UserSignedIn))
                .startWith(Effect.LoadingStarted)

        private fun showOnboarding(): Observable<Effect> =
            getOnboardingConfigurationUseCase().toObservable()
                .map { isShown -> if (isShown) Effect.NoEffect else Effect.OnboardingShown }
                .startWith(Effect.NoEffect)

        private fun noEffect(): Observable<Effect> = Observable.just(Effect.NoEffect)
    }
}
