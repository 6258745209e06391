/*
 * Runs a sign-up form as an MVICore ActorReducerFeature. Each user wish goes to the Actor, which
 * turns it into a stream of effects. The Reducer folds those effects into an immutable State, and
 * the NewsPublisher emits one-off news for the screen to act on. Text wishes pass their new value
 * straight through, while toggle wishes read the current State and emit the inverted flag. The
 * SignUp wish checks the form fields in a fixed order, then either fails with a validation error
 * or calls the sign-up use case between loading and signed-up effects.
 */
package com.prilelin.client.features.signup

import android.util.Patterns
import com.badoo.mvicore.feature.ActorReducerFeature
import com.prilelin.client.common.vendor.rxjava.onError
import com.prilelin.client.domain.errors.AgreementValidationError
import com.prilelin.client.domain.errors.EmailValidationError
import com.prilelin.client.domain.errors.FirstNameValidationError
import com.prilelin.client.domain.errors.LastNameValidationError
import com.prilelin.client.domain.errors.ShortPasswordValidationError
import com.prilelin.client.domain.errors.SimplePasswordValidationError
import com.prilelin.client.domain.usecases.ShowWebUrlUseCase
import com.prilelin.client.domain.usecases.SignUpUseCase
import com.prilelin.client.features.signup.SignUpFeature.Effect.*
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.regex.Pattern

/**
 * The signInUseCase constructor argument is passed to the Actor as its signUpUseCase. The feature
 * starts from a default State: empty fields, the password hidden and both checkboxes off.
 */
class SignUpFeature(
    signInUseCase: SignUpUseCase,
    showWebUrlUseCase: ShowWebUrlUseCase
) : ActorReducerFeature<SignUpFeature.Wish, SignUpFeature.Effect, SignUpFeature.State, SignUpFeature.News>(
    initialState = State(),
    actor = Actor(
        signUpUseCase = signInUseCase,
        showWebUrlUseCase = showWebUrlUseCase
    ),
    reducer = Reducer,
    newsPublisher = NewsPublisher
) {

    /**
     * Form fields stay null until the user first edits them, and signUp treats null the same as
     * empty. The error field holds the last failure to display, and most field edits reset it.
     */
    data class State(
        val firstName: String? = null,
        val lastName: String? = null,
        val email: String? = null,
        val company: String? = null,
        val password: String? = null,
        val passwordHidden: Boolean = true,
        val acceptAgreement: Boolean = false,
        val receiveNews: Boolean = false,
        val isLoading: Boolean = false,
        val error: Throwable? = null
    )

    /**
     * Wishes that carry a value set a form field. The object wishes toggle a flag based on the
     * current state, open a web page, navigate or submit.
     */
    sealed class Wish {
        class ChangeFirstName(val firstName: String) : Wish()
        class ChangeLastName(val lastName: String) : Wish()
        class ChangeEmail(val email: String) : Wish()
        class ChangeCompany(val company: String) : Wish()
        class ChangePassword(val password: String) : Wish()
        object HidePassword : Wish()
        object ShowTermsOfService : Wish()
        object ShowPrivacyPolicy : Wish()
        object ChangeAcceptAgreement : Wish()
        object ChangeReceiveNews : Wish()
        object ShowSignIn : Wish()
        object SignUp : Wish()
    }

    /**
     * NoEffect is emitted where a wish must still produce an effect but must not change state, as
     * with opening a web page or ShowSignIn.
     */
    sealed class Effect {
        class FirstNameChanged(val firstName: String) : Effect()
        class LastNameChanged(val lastName: String) : Effect()
        class EmailChanged(val email: String) : Effect()
        class CompanyChanged(val company: String) : Effect()
        class PasswordChanged(val password: String) : Effect()
        class HidePasswordChanged(val passwordHidden: Boolean) : Effect()
        class AcceptAgreementChanged(val accepted: Boolean) : Effect()
        class ReceiveNewsChanged(val accepted: Boolean) : Effect()
        object UserSignedUp : Effect()
        object LoadingStarted : Effect()
        class ErrorOccurred(val error: Throwable) : Effect()
        object ClearErrors : Effect()
        object NoEffect : Effect()
    }

    /**
     * These are one-time events for the host screen. The NewsPublisher publishes them; they are
     * never stored in State.
     */
    sealed class News {
        object UserSignedUp : News()
        object SignInClicked : News()
    }

    class Actor(
        private val signUpUseCase: SignUpUseCase,
        private val showWebUrlUseCase: ShowWebUrlUseCase
    ) : kotlin.Function2<State, Wish, Observable<out Effect>> {
        /**
         * The when is exhaustive over the sealed Wish, so adding a wish needs a new branch here.
         * The map widens Observable<out Effect> to Observable<Effect>, so the onError step can
         * pass ClearErrors and a lambda that wraps a failure in ErrorOccurred. The effects are
         * then observed on the Android main thread.
         */
        override fun invoke(state: State, wish: Wish): Observable<out Effect> {
            return when (wish) {
                is Wish.ChangeFirstName -> changeFirstName(wish.firstName)
                is Wish.ChangeLastName -> changeLastName(wish.lastName)
                is Wish.ChangeEmail -> changeEmail(wish.email)
                is Wish.ChangeCompany -> changeCompany(wish.company)
                is Wish.ChangePassword -> changePassword(wish.password)
                // Toggles take the current flag from state, not from the wish. For example,
                // passwordHidden true yields HidePasswordChanged(false).
                Wish.HidePassword -> hidePassword(state.passwordHidden)
                Wish.ShowTermsOfService -> showTermsOfService()
                Wish.ShowPrivacyPolicy -> showPrivacyPolicy()
                Wish.ChangeAcceptAgreement -> changeAcceptAgreement(state.acceptAgreement)
                Wish.ChangeReceiveNews -> changeReceiveNews(state.receiveNews)
                Wish.SignUp -> signUp(state)
                // ShowSignIn changes no state. The NewsPublisher matches on the wish itself to
                // emit SignInClicked.
                Wish.ShowSignIn -> noEffect()
            }.map<Effect> { it }.onError(ClearErrors) { error ->
                ErrorOccurred(error)
            }.observeOn(AndroidSchedulers.mainThread())
        }

        private fun changeFirstName(firstName: String): Observable<out Effect> =
            Observable.just(FirstNameChanged(firstName))

        private fun changeLastName(lastName: String): Observable<out Effect> =
            Observable.just(LastNameChanged(lastName))

        private fun changeEmail(email: String): Observable<out Effect> =
            Observable.just(EmailChanged(email))

        private fun changeCompany(company: String): Observable<out Effect> =
            Observable.just(CompanyChanged(company))

        private fun changePassword(password: String): Observable<out Effect> =
            Observable.just(PasswordChanged(password))

        private fun hidePassword(passwordHidden: Boolean): Observable<out Effect> =
            Observable.just(HidePasswordChanged(!passwordHidden))

        /**
         * startWith(NoEffect) emits at once, before the use case's completable runs, and a second
         * NoEffect follows when it completes. Neither changes state.
         */
        private fun showTermsOfService(): Observable<out Effect> =
            showWebUrlUseCase("http://www.vendor.example/company/terms-of-service")
                .andThen(Observable.just<Effect>(NoEffect))
                .startWith(NoEffect)

        /**
         * Same shape as showTermsOfService, but for the privacy page.
         */
        private fun showPrivacyPolicy(): Observable<out Effect> =
            showWebUrlUseCase("http://www.vendor.example/company/privacy")
                .andThen(Observable.just<Effect>(NoEffect))
                .startWith(NoEffect)

        private fun changeAcceptAgreement(accepted: Boolean): Observable<out Effect> =
            Observable.just(AcceptAgreementChanged(!accepted))

        private fun changeReceiveNews(accepted: Boolean): Observable<out Effect> =
            Observable.just(ReceiveNewsChanged(!accepted))

        /**
         * Checks run from top to bottom and the first failure wins. For example, an empty last
         * name is reported even when the password is also too short. The email format is checked
         * last, after the agreement, so a malformed email is only reported once everything else
         * passes. On success, LoadingStarted is emitted before the request and UserSignedUp after
         * the completable completes.
         */
        private fun signUp(state: State): Observable<out Effect> {
            return when {
                state.firstName.isNullOrEmpty() -> Observable.error(FirstNameValidationError())
                state.lastName.isNullOrEmpty() -> Observable.error(LastNameValidationError())
                state.email.isNullOrEmpty() -> Observable.error(EmailValidationError())
                // The !! is only reached when isNullOrEmpty returned false, so password is
                // non-null there. A 7-character password fails at this check.
                state.password.isNullOrEmpty() ||
                        state.password!!.length < MIN_PASSWORD_LENGTH -> Observable.error(ShortPasswordValidationError())
                // The password must contain at least one digit, one lowercase letter and one
                // uppercase letter, with no whitespace. For example, "Abcdefg1" passes, while
                // "abcdefg1" fails here.
                !Pattern.compile(PASSWORD_REGEXP).matcher(state.password).matches() -> Observable.error(SimplePasswordValidationError())
                !state.acceptAgreement -> Observable.error(AgreementValidationError())
                // Uses Android's built-in email address pattern.
                !Patterns.EMAIL_ADDRESS.matcher(state.email).matches() -> Observable.error(EmailValidationError())
                else -> signUpUseCase(
                    firstName = state.firstName,
                    lastName = state.lastName,
                    email = state.email,
                    company = state.company,
                    password = state.password,
                    receiveNews = state.receiveNews
                )
                    .andThen(Observable.just<Effect>(UserSignedUp))
                    .startWith(LoadingStarted)
            }
        }

        private fun noEffect(): Observable<out Effect> =
            Observable.just(NoEffect)
    }

    /**
     * A pure function from the current state and an effect to the next state. Field edits and the
     * agreement toggle clear error, so a validation message goes away once the user changes the
     * form. The password-visibility and receive-news toggles keep the error.
     */
    object Reducer : kotlin.Function2<State, Effect, State> {
        override fun invoke(state: State, effect: Effect): State {
            if (effect == NoEffect) return state
            return when (effect) {
                is FirstNameChanged -> state.copy(
                    firstName = effect.firstName,
                    error = null
                )
                is LastNameChanged -> state.copy(
                    lastName = effect.lastName,
                    error = null
                )
                is EmailChanged -> state.copy(
                    email = effect.email,
                    error = null
                )
                is CompanyChanged -> state.copy(
                    company = effect.company,
                    error = null
                )
                is PasswordChanged -> state.copy(
                    password = effect.password,
                    error = null
                )
                is HidePasswordChanged -> state.copy(
                    passwordHidden = effect.passwordHidden
                )
                is AcceptAgreementChanged -> state.copy(
                    acceptAgreement = effect.accepted,
                    error = null
                )
                is ReceiveNewsChanged -> state.copy(
                    receiveNews = effect.accepted
                )
                // LoadingStarted turns isLoading on. UserSignedUp and ErrorOccurred both turn it
                // off, so a failed request ends the loading state too.
                LoadingStarted -> state.copy(isLoading = true)
                UserSignedUp -> state.copy(isLoading = false)
                is ErrorOccurred -> state.copy(isLoading = false, error = effect.error)
                ClearErrors -> state.copy(error = null)
                NoEffect -> state
            }
        }
    }

    /**
     * The effect is checked first, so a UserSignedUp effect always yields News.UserSignedUp. For
     * ShowSignIn the Actor emits NoEffect, so the wish branch decides. A null return publishes no
     * news.
     */
    object NewsPublisher : kotlin.Function3<Wish, Effect, State, News?> {
        override fun invoke(wish: Wish, effect: Effect, state: State): News? {
            return when {
                effect == UserSignedUp -> News.UserSignedUp
                wish == Wish.ShowSignIn -> News.SignInClicked
                else -> null
            }
        }
    }

    private companion object {
        /**
         * signUp rejects passwords shorter than this value with ShortPasswordValidationError.
         */
        const val MIN_PASSWORD_LENGTH = 8
        const val MAX_PASSWORD_LENGTH = 32
        // One number, one uppercase letter, one lowercase letter, no spaces
        const val PASSWORD_REGEXP = "(?=.*\\d)(?=.*[a-z])(?=.*[A-Z])^[\\S]*\$"
    }

}
