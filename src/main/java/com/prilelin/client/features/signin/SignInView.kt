/*
 * Runs the sign-in screen in an MVI setup. It turns widget input into UiEvent values pushed into
 * uiEvents, and draws each ViewModel from states back onto the widgets. createView inflates the
 * layout first, then bindViews looks up every widget and wires both directions. All subscriptions
 * go into disposeBag. Text edits are debounced and checked against the latest state, so state
 * pushed back into a field is not echoed as a new event. An error in state shows as an indefinite
 * Snackbar, kept in notificationsError so a later state or onPause can dismiss it.
 */
package com.prilelin.client.features.signin

import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.hideSoftKeyboard
import android.view.visibility
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.app.makeStatusBarControlsDark
import androidx.app.makeStatusBarControlsLight
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.visibility
import com.jakewharton.rxbinding3.widget.textChanges
import com.prilelin.client.common.R
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.EmailValidationError
import com.prilelin.client.domain.errors.PasswordValidationError
import com.prilelin.client.domain.errors.SocialSignInError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates

class SignInView(private val activity: AppCompatActivity):
    MviCoreView<SignInView.UiEvent, SignInView.ViewModel>() {
    /**
     * Holds the error Snackbar now on screen, or null when there is none; configureNotifications
     * and onPause both read and clear it.
     */
    private var notificationsError : Snackbar? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_sing_in, container, false)
    }

    /**
     * Delegates.notNull makes any read before bindViews assigns the widget throw, so the widget
     * fields are only usable after binding.
     */
    private var editEmail: EditText by Delegates.notNull()

    private var editPassword: EditText by Delegates.notNull()

    private var iconHidePassword: ImageView by Delegates.notNull()

    private var textSignIn: TextView by Delegates.notNull()

    private var textSignUp: TextView by Delegates.notNull()

    private var textResetPassword: TextView by Delegates.notNull()

    private var viewSignInWithMicrosoft: View by Delegates.notNull()

    private var viewSignInWithGoogle: View by Delegates.notNull()

    private var groupProgress : Group by Delegates.notNull()

    override fun bindViews(rootView: View) {
        editEmail = rootView.findViewById(R.id.edittext_signin_email)
        editEmail.textChanges()
            .debounce(300L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map(Any::toString)
            .withLatestFrom(states.map(ViewModel::email)) { text, currentText -> text to currentText }
            .filter { (text, currentText) -> text != currentText }
            .map { (text, _) -> UiEvent.EmailChanged(text) }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        editPassword = rootView.findViewById(R.id.edittext_signin_password)
        // Same pipeline as the email field, compared against the state's password.
        editPassword.textChanges()
            .debounce(300L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map(Any::toString)
            .withLatestFrom(states.map(ViewModel::password)) { text, currentText -> text to currentText }
            .filter { (text, currentText) -> text != currentText }
            .map { (text, _) -> UiEvent.PasswordChanged(text) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        // Reacts only when the flag flips. A PasswordTransformationMethod masks the characters;
        // null shows the password as plain text.
        states.map(ViewModel::passwordHidden)
            .distinctUntilChanged()
            .subscribe { hidden ->
                editPassword.transformationMethod = if (hidden)
                    PasswordTransformationMethod() else null
            }.addTo(disposeBag)

        iconHidePassword = rootView.findViewById(R.id.imageview_signin_hide_password)
        iconHidePassword.clicks()
            .map { UiEvent.HidePasswordClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        // The icon follows the same flag: hidden shows ic_pass_hide_blue, visible shows
        // ic_pass_show_blue.
        states.map(ViewModel::passwordHidden)
            .distinctUntilChanged()
            .subscribe { hidden ->
                iconHidePassword.setImageDrawable(
                    ContextCompat.getDrawable(
                        iconHidePassword.context, if (hidden)
                            R.drawable.ic_pass_hide_blue else R.drawable.ic_pass_show_blue
                    )
                )
            }.addTo(disposeBag)

        textSignIn = rootView.findViewById(R.id.textview_signin)
        textSignIn.clicks()
            .map {
                // The keyboard is hidden inside map as a side effect, before SignInClicked reaches
                // uiEvents.
                textSignIn.hideSoftKeyboard()
                UiEvent.SignInClicked
            }.subscribe(uiEvents)
            .addTo(disposeBag)

        textSignUp = rootView.findViewById(R.id.textview_signin_create_account)
        // Hide create account button
        textSignUp.visibility(false)
        textSignUp.clicks()
            .map { UiEvent.SignUpClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        textResetPassword = rootView.findViewById(R.id.textview_signin_reset_password)
        textResetPassword.clicks()
            .map { UiEvent.ResetPasswordClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        viewSignInWithMicrosoft = rootView.findViewById(R.id.view_signin_with_microsoft)
        viewSignInWithMicrosoft.clicks()
            .map {
                // The host activity travels in the event as its ActivityResultRegistryOwner, so
                // whoever handles the event gets a registry owner to work with.
                UiEvent.SignInWithMicrosoftClicked(activity)
            }.subscribe(uiEvents)
            .addTo(disposeBag)

        viewSignInWithGoogle = rootView.findViewById(R.id.view_signin_with_google)
        viewSignInWithGoogle.clicks()
            .map {
                UiEvent.SignInWithGoogleClicked(activity)
            }.subscribe(uiEvents)
            .addTo(disposeBag)
        groupProgress = rootView.findViewById(R.id.group_signin_loading)
        // The rxbinding visibility consumer shows the progress group while isLoading is true and
        // sets it to GONE when false; distinctUntilChanged skips repeated values.
        states.map(ViewModel::isLoading)
            .distinctUntilChanged()
            .subscribe(groupProgress.visibility())
            .addTo(disposeBag)
        // Wired last, once every widget is bound, so the first error state can be shown at once.
        configureNotifications(rootView)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        activity.makeStatusBarControlsDark()
    }

    /**
     * Undoes the status-bar change from onResume, hides the keyboard when the owner is a Fragment
     * with a view, and drops any open Snackbar.
     */
    override fun onPause(owner: LifecycleOwner) {
        activity.makeStatusBarControlsLight()
        (owner as? Fragment)?.view?.hideSoftKeyboard()
        notificationsError?.let {
            it.dismiss()
            notificationsError = null
        }
    }

    /**
     * States are compared by their error alone, so typing that changes email but keeps the same
     * error does not show the Snackbar again. Throwable equality is identity unless a subclass
     * overrides it, so a new error instance does show again.
     */
    private fun configureNotifications(view: View) {
        states
            .distinctUntilChanged { oldState, newState ->
                oldState.error == newState.error
            }
            .subscribe { state ->
                if (state.error != null && view.isShown) {
                    // AppError and SocialSignInError carry their own text. The two validation
                    // errors map to fixed strings, and any other type gets the generic message.
                    val textError = when(state.error)  {
                        is AppError -> state.error.messageError
                        is SocialSignInError -> state.error.message
                        is EmailValidationError -> view.resources
                            .getString(R.string.validation_error_invalid_email)
                        is PasswordValidationError -> view.resources
                            .getString(R.string.validation_error_invalid_password)
                        else -> view.resources
                            .getString(R.string.something_went_wrong_error)
                    }
                    // The old Snackbar is dismissed before it is replaced, so at most one is kept.
                    // LENGTH_INDEFINITE keeps it up until it is dismissed here or in onPause.
                    notificationsError?.dismiss()
                    notificationsError = Snackbar.make(
                        view,
                        textError,
                        Snackbar.LENGTH_INDEFINITE
                    )
                    notificationsError?.show()
                } else {
                    // Reached when the error is cleared or the view is not shown; either way the
                    // open Snackbar is closed.
                    notificationsError?.dismiss()
                    notificationsError = null
                }
            }.addTo(disposeBag)
    }

    /**
     * The inputs this view sends upstream. Only the two text events carry field content.
     */
    sealed class UiEvent {
        class EmailChanged(val email: String) : UiEvent()
        class PasswordChanged(val password: String) : UiEvent()
        object HidePasswordClicked : UiEvent()
        object SignInClicked : UiEvent()
        object SignUpClicked : UiEvent()
        object ResetPasswordClicked : UiEvent()
        class SignInWithMicrosoftClicked(val registryOwner: ActivityResultRegistryOwner) : UiEvent()
        class SignInWithGoogleClicked(val registryOwner: ActivityResultRegistryOwner) : UiEvent()
    }

    /**
     * The state rendered by bindViews. email and password are checked against field text to
     * suppress echo events, and a non-null error drives the Snackbar.
     */
    data class ViewModel(
        val email: String,
        val password: String,
        val passwordHidden: Boolean,
        val isLoading : Boolean,
        val error: Throwable?
    )
}
