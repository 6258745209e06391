/*
 * Builds and drives the reset-password screen in an MVI style: user actions become UiEvent values
 * pushed into uiEvents, and each incoming ViewModel state updates the widgets. createView inflates
 * the layout, then bindViews assigns each widget to a property delegated to didSet, whose
 * assignment immediately subscribes that widget to states or uiEvents and adds the subscription to
 * disposeBag. States switch the screen between the email form with its reset button and the
 * link-sent message, and show the progress group while loading. Errors in the state appear as an
 * indefinite snackbar that onPause dismisses.
 */
package com.prilelin.client.common.Resetpassword

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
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
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import java.util.concurrent.TimeUnit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ResetPasswordView(
    private val activity: AppCompatActivity
) : MviCoreView<ResetPasswordView.UiEvent, ResetPasswordView.ViewModel>() {

    /**
     * Actions sent to uiEvents; only EmailChanged carries data, the debounced text of the email
     * field.
     */
    sealed class UiEvent {
        object ResetPasswordClicked : UiEvent()
        object ResendLinkClicked : UiEvent()
        class EmailChanged(val email: String) : UiEvent()
        object SignInClicked : UiEvent()
    }

    /**
     * One screen state; passwordResetedMessageVisible picks which half of the screen is shown and
     * error picks the snackbar text.
     */
    data class ViewModel(
        val email: String,
        val passwordResetedMessageVisible: Boolean,
        val isLoading: Boolean,
        val error: Throwable?
    )

    /**
     * The snackbar currently on screen, kept so the next error or onPause can dismiss it; null
     * when none is shown.
     */
    private var notificationsError: Snackbar? = null

    /**
     * The debounced text is paired with the latest state, and no event is sent when it equals the
     * state's email, so text put in by setText below does not come back as an EmailChanged.
     */
    private var editEmail: EditText by didSet {
        textChanges()
            .debounce(300, TimeUnit.MILLISECONDS)
            .map { it.toString() }
            .withLatestFrom(states)
            .filter { it.first != it.second.email }
            .map { UiEvent.EmailChanged(it.first) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        // The field shows the state's email, e.g. the one the screen was opened with. Text already
        // in the field is not written again.
        states
            .map { it.email }
            .distinctUntilChanged()
            .filter { it != text.toString() }
            .subscribe { setText(it) }
            .addTo(disposeBag)
        // The field is hidden once the link-sent message is visible, the inverse of testLinkSent.
        states
            .map { it.passwordResetedMessageVisible.not() }
            .distinctUntilChanged()
            .subscribe(visibility())
            .addTo(disposeBag)
    }

    private var testSignIn: TextView by didSet {
        clicks()
            .map { UiEvent.SignInClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * The text is the reset message, a space, then the resend text coloured orange; tapping
     * anywhere on the view sends ResendLinkClicked.
     */
    private var testLinkSent: TextView by didSet {
        val message = SpannableStringBuilder()
            .append(context.getString(R.string.password_reseted_message))
            .append(" ")
        // The span starts after the space, e.g. a 20-character message gives start 21, so only the
        // resend text is coloured.
        val start = message.length
        message.append(context.getString(R.string.resend_the_email))
        message.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.orange_light)), start, message.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        text = SpannedString(message)
        clicks()
            .map { UiEvent.ResendLinkClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        states
            .map { it.passwordResetedMessageVisible }
            .distinctUntilChanged()
            .subscribe(visibility())
            .addTo(disposeBag)
    }

    private var testResetPassword: TextView by didSet {
        clicks()
            .map {
                // The keyboard is hidden as a side effect of mapping each click, before the event
                // reaches uiEvents.
                hideSoftKeyboard()
                UiEvent.ResetPasswordClicked
            }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        // The reset button is shown only while the email form is shown.
        states
            .map { it.passwordResetedMessageVisible.not() }
            .distinctUntilChanged()
            .subscribe(visibility())
            .addTo(disposeBag)
    }

    /**
     * The loading group is visible exactly while isLoading is true.
     */
    private var groupProgress: Group by didSet {
        states
            .map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(visibility())
            .addTo(disposeBag)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_reset_password, container, false)

    /**
     * Each assignment runs that property's didSet block, so each widget gets its subscriptions
     * here; calling this twice would subscribe the widgets again.
     */
    override fun bindViews(rootView: View) {
        editEmail = rootView.findViewById(R.id.edittext_resetpassword_email)
        testSignIn = rootView.findViewById(R.id.textview_resetpassword_sign_in)
        testLinkSent = rootView.findViewById(R.id.textview_resetpassword_link_sent)
        testResetPassword = rootView.findViewById(R.id.textview_resetpassword_reset_password)
        groupProgress = rootView.findViewById(R.id.group_resetpassword_loading)

        configureNotifications(rootView)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        activity.makeStatusBarControlsDark()
    }

    override fun onPause(owner: LifecycleOwner) {
        // Status bar and keyboard changes from onResume and typing are undone, and any error
        // snackbar is dropped so it is not left showing.
        activity.makeStatusBarControlsLight()
        (owner as? Fragment)?.view?.hideSoftKeyboard()
        notificationsError?.dismiss()
        notificationsError = null
    }

    private fun configureNotifications(view: View) {
        // States pass only when error differs from the previous one; Throwable uses identity
        // equality, so the same error instance in two states shows one snackbar.
        states
            .distinctUntilChanged { previos, current -> previos.error == current.error }
            .subscribe {
                // A snackbar is shown only for a non-null error while the view is on screen.
                // Otherwise any current one is dismissed. A new error arriving while one is showing
                // replaces it.
                if (it.error == null || view.isShown.not()) {
                    notificationsError?.dismiss()
                    notificationsError = null
                    return@subscribe
                }
                // AppError supplies its own message, the two validation errors map to fixed
                // strings, and any other Throwable gets the generic message.
                val text = when (it.error) {
                    is AppError -> it.error.messageError
                    is EmailValidationError -> view.resources.getString(R.string.validation_error_invalid_email)
                    is PasswordValidationError -> view.resources.getString(R.string.validation_error_invalid_password)
                    else -> view.resources.getString(R.string.something_went_wrong_error)
                }
                // The old snackbar is dismissed first so that at most one is tracked and shown at
                // a time.
                notificationsError?.dismiss()
                notificationsError = Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE)
                notificationsError?.show()
            }
            .addTo(disposeBag)
    }

}

// Holds a non-null value and runs the given block on it each time the value is assigned.
private inline fun <T : Any> didSet(crossinline onSet: T.() -> Unit): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        // Null only until the first assignment; reading before then throws instead of returning
        // null.
        private var value: T? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        // The value is stored before onSet runs, so the block can read the property through the
        // delegate.
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            this.value = value
            value.onSet()
        }
    }
