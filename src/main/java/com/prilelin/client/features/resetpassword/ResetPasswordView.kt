/*
 * Drives a reset-password screen: it inflates the layout, turns clicks and email typing into
 * UiEvent values sent to uiEvents, and renders each ViewModel from states onto the widgets. Each
 * widget field is a delegated property. Its setter, run once from bindViews, keeps the widget and
 * subscribes it to states and uiEvents, and each subscription is added to disposeBag. Reading a
 * field before bindViews has set it throws. The email field and reset button show while
 * passwordResetedMessageVisible is false, the link-sent text while it is true, and errors appear
 * as an indefinite snackbar that onPause dismisses.
 */
package com.prilelin.client.features.resetpassword

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.hideSoftKeyboard
import android.widget.EditText
import android.widget.TextView
import androidx.app.makeStatusBarControlsDark
import androidx.app.makeStatusBarControlsLight
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.text.buildSpannedString
import androidx.core.text.color
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.visibility
import com.jakewharton.rxbinding3.widget.textChanges
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.EmailValidationError
import com.prilelin.client.domain.errors.PasswordValidationError
import com.prilelin.client.features.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import java.util.concurrent.TimeUnit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The activity is used only to switch the status bar controls to dark on resume and back to light
 * on pause.
 */
class ResetPasswordView(
    private val activity: AppCompatActivity
) : MviCoreView<ResetPasswordView.UiEvent, ResetPasswordView.ViewModel>() {

    /**
     * The snackbar now on screen, or null; a new one is made only after the previous one is
     * dismissed, so at most one is held.
     */
    private var notificationsError: Snackbar? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_reset_password, container, false)

    /**
     * Each assignment below runs that delegate's setter, which subscribes the widget, so assigning
     * a field a second time would add a second set of subscriptions and send duplicate events.
     */
    override fun bindViews(rootView: View) {
        editEmail = rootView.findViewById(R.id.edittext_resetpassword_email)
        textSignIn = rootView.findViewById(R.id.textview_resetpassword_sign_in)
        textLinkSent = rootView.findViewById(R.id.textview_resetpassword_link_sent)
        textResetPassword = rootView.findViewById(R.id.textview_resetpassword_reset_password)
        groupProgress = rootView.findViewById(R.id.group_resetpassword_loading)

        // The root view anchors the snackbar, and its isShown decides whether an error may be
        // shown at all.
        configureNotifications(rootView)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        activity.makeStatusBarControlsDark()
    }

    /**
     * Undoes onResume's status bar change, closes the keyboard and drops any snackbar so it does
     * not stay up over the next screen.
     */
    override fun onPause(owner: LifecycleOwner) {
        activity.makeStatusBarControlsLight()
        // When the owner is not a Fragment, or its view is already null, the keyboard is left as
        // it is.
        if (owner is Fragment) {
            owner.view?.hideSoftKeyboard()
        }
        notificationsError?.dismiss()
        notificationsError = null
    }

    private fun configureNotifications(view: View) {
        // Errors are compared with ==, so a state that changes only isLoading or email while
        // keeping the same error does not rebuild the snackbar.
        states
            .distinctUntilChanged { current, new ->
                current.error == new.error
            }
            .subscribe {
                // No new snackbar while the view is off screen. Then messageError is null and the
                // current snackbar is dismissed; a new error arriving while one is shown replaces
                // it.
                val shouldShowError = it.error != null &&
                    view.isShown

                // For example, an EmailValidationError becomes the invalid-email string, an
                // AppError supplies its own messageError, and any other Throwable gets the generic
                // something-went-wrong text.
                val messageError = when {
                    shouldShowError -> when (it.error) {
                        is AppError -> it.error.messageError
                        is EmailValidationError -> view.resources.getString(R.string.validation_error_invalid_email)
                        is PasswordValidationError -> view.resources.getString(R.string.validation_error_invalid_password)
                        else -> view.resources.getString(R.string.something_went_wrong_error)
                    }
                    else -> null
                }

                when (messageError) {
                    null -> {
                        notificationsError?.dismiss()
                        notificationsError = null
                    }

                    else -> {
                        notificationsError?.dismiss()
                        notificationsError =
                            Snackbar.make(view, messageError, Snackbar.LENGTH_INDEFINITE)
                                .also { it.show() }
                    }
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Holds the EditText once set; the getter throws IllegalStateException naming the property if
     * read before bindViews.
     */
    private var editEmail: EditText by object : ReadWriteProperty<ResetPasswordView, EditText> {

        private var value: EditText? = null

        override fun getValue(thisRef: ResetPasswordView, property: KProperty<*>): EditText =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: ResetPasswordView, property: KProperty<*>, value: EditText) {
            this.value = value

            // Text changes settle for 300 ms before they count. withLatestFrom drops text until
            // states has emitted once, and the filter skips text equal to the email the state
            // already holds, such as the state's email written into the field below.
            value.textChanges()
                .debounce(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map { it.toString() }
                .withLatestFrom(states)
                .filter { (currentEmail, state) -> currentEmail != state.email }
                .map { (currentEmail) -> UiEvent.EmailChanged(currentEmail) }
                .subscribe(uiEvents)
                .addTo(disposeBag)

            // The field shows the state's email, e.g. the one the screen was opened with. Text
            // already in the field is not written again.
            states
                .map { it.email }
                .distinctUntilChanged()
                .filter { it != value.text.toString() }
                .subscribe { value.setText(it) }
                .addTo(disposeBag)

            // Hides the email field once the reset message is visible; RxBinding's visibility
            // consumer shows the view on true and sets it GONE on false.
            states
                .map { !it.passwordResetedMessageVisible }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
        }
    }

    /**
     * Same holder pattern as editEmail, for the button that starts the reset.
     */
    private var textResetPassword: TextView by object : ReadWriteProperty<ResetPasswordView, TextView> {

        private var value: TextView? = null

        override fun getValue(thisRef: ResetPasswordView, property: KProperty<*>): TextView =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: ResetPasswordView, property: KProperty<*>, value: TextView) {
            this.value = value

            value.clicks()
                .map {
                    // The keyboard is closed on each click, just before ResetPasswordClicked is
                    // emitted.
                    value.hideSoftKeyboard()
                    UiEvent.ResetPasswordClicked
                }
                .subscribe(uiEvents)
                .addTo(disposeBag)

            // Mirrors the email field: the button disappears as soon as
            // passwordResetedMessageVisible turns true.
            states
                .map { !it.passwordResetedMessageVisible }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
        }
    }

    /**
     * Shown only after a reset succeeds; tapping it asks for the link to be sent again.
     */
    private var textLinkSent: TextView by object : ReadWriteProperty<ResetPasswordView, TextView> {

        private var value: TextView? = null

        override fun getValue(thisRef: ResetPasswordView, property: KProperty<*>): TextView =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: ResetPasswordView, property: KProperty<*>, value: TextView) {
            this.value = value

            // Builds one text of the plain message, a space, then the resend phrase tinted
            // orange_light; the click listener covers the whole view, so tapping the plain part
            // also sends ResendLinkClicked.
            value.text = buildSpannedString {
                append(value.context.getString(R.string.password_reseted_message))
                append(" ")
                color(ContextCompat.getColor(value.context, R.color.orange_light)) {
                    append(value.context.getString(R.string.resend_the_email))
                }
            }

            value.clicks()
                .map { UiEvent.ResendLinkClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)

            // Unlike the other widgets, this one is visible when the flag is true.
            states
                .map { it.passwordResetedMessageVisible }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
        }
    }

    /**
     * Only forwards clicks as SignInClicked; it does not follow any state.
     */
    private var textSignIn: TextView by object : ReadWriteProperty<ResetPasswordView, TextView> {

        private var value: TextView? = null

        override fun getValue(thisRef: ResetPasswordView, property: KProperty<*>): TextView =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: ResetPasswordView, property: KProperty<*>, value: TextView) {
            this.value = value

            value.clicks()
                .map { UiEvent.SignInClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }
    }

    /**
     * A ConstraintLayout Group applies the visibility set on it to every view it references.
     */
    private var groupProgress: Group by object : ReadWriteProperty<ResetPasswordView, Group> {

        private var value: Group? = null

        override fun getValue(thisRef: ResetPasswordView, property: KProperty<*>): Group =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: ResetPasswordView, property: KProperty<*>, value: Group) {
            this.value = value

            // The loading views show while isLoading is true and are GONE otherwise.
            states
                .map { it.isLoading }
                .distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
        }
    }

    /**
     * Full screen state: email is echoed into the field, the flag swaps the form for the link-sent
     * message, isLoading drives the progress group, and a non-null error drives the snackbar.
     */
    data class ViewModel(
        val email: String,
        val passwordResetedMessageVisible: Boolean,
        val isLoading: Boolean,
        val error: Throwable?
    )

    /**
     * Events from the view to whatever consumes uiEvents; only EmailChanged carries data, the
     * debounced text that differs from the state's email.
     */
    sealed class UiEvent {
        object ResetPasswordClicked : UiEvent()
        object ResendLinkClicked : UiEvent()
        class EmailChanged(val email: String) : UiEvent()
        object SignInClicked : UiEvent()
    }
}
