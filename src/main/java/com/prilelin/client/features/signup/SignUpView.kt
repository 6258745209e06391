/*
 * Renders the sign-up form, turns user input into UiEvent values pushed to uiEvents, and applies
 * each ViewModel from states back onto the widgets. bindViews looks up each widget and assigns it
 * to a property backed by didSet, so every assignment wires that widget at once. Text fields emit
 * debounced change events and clickable views emit click events. Subscriptions to states toggle
 * password masking, the checkbox icons, the loading group and the error Snackbar. Every
 * subscription is added to disposeBag, and a property must be assigned before it is read, since
 * the delegate throws otherwise.
 */
package com.prilelin.client.features.signup

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.hideSoftKeyboard
import android.widget.EditText
import android.widget.ImageView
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
import com.prilelin.client.domain.errors.AgreementValidationError
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.EmailValidationError
import com.prilelin.client.domain.errors.FirstNameValidationError
import com.prilelin.client.domain.errors.LastNameValidationError
import com.prilelin.client.domain.errors.ShortPasswordValidationError
import com.prilelin.client.domain.errors.SimplePasswordValidationError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import java.util.concurrent.TimeUnit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The activity is used only to switch the status bar control colors on resume and pause.
 */
class SignUpView(private val activity: AppCompatActivity) : MviCoreView<SignUpView.UiEvent, SignUpView.ViewModel>() {

    // region Types

    sealed class UiEvent {
        /**
         * Text events carry the whole field text after debouncing, not a single change.
         */
        class FirstNameChanged(val firstName: String) : UiEvent()
        class LastNameChanged(val lastName: String) : UiEvent()
        class EmailChanged(val email: String) : UiEvent()
        class CompanyChanged(val company: String) : UiEvent()
        class PasswordChanged(val password: String) : UiEvent()
        /**
         * Object events carry no payload, so they say only which control was clicked.
         */
        object AcceptAgreementClicked : UiEvent()
        object ReceiveNewsClicked : UiEvent()
        object HidePasswordClicked : UiEvent()
        object SignUpClicked : UiEvent()
        object SignInClicked : UiEvent()
        object TermsOfServiceClicked : UiEvent()
        object PrivacyPolicyClicked : UiEvent()
    }

    /**
     * A snapshot read from states: the text pipelines compare typed text against it, and error
     * picks the Snackbar message, with null meaning no message.
     */
    data class ViewModel(
        val firstName: String,
        val lastName: String,
        val email: String,
        val company: String,
        val password: String,
        val passwordHidden: Boolean,
        val acceptAgreement: Boolean,
        val receiveNews: Boolean,
        val isLoading: Boolean,
        val error: Throwable?
    )

    // endregion

    // region View

    private var notificationsError: Snackbar? = null

    /**
     * Inflated without attaching to container; the caller attaches the returned view.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_sing_up, container, false)

    /**
     * Each assignment below runs that property's didSet block immediately, so subscriptions start
     * here in field order.
     */
    override fun bindViews(rootView: View) {
        editFirstName = rootView.findViewById(R.id.edittext_signup_first_name)
        editLastName = rootView.findViewById(R.id.edittext_signup_last_name)
        editEmail = rootView.findViewById(R.id.edittext_signup_email)
        editCompany = rootView.findViewById(R.id.edittext_signup_company)
        editPassword = rootView.findViewById(R.id.edittext_signup_password)
        iconHidePassword = rootView.findViewById(R.id.imageview_signup_hide_password)
        textAgreement = rootView.findViewById(R.id.textview_signup_agreement)
        textNews = rootView.findViewById(R.id.textview_signup_news)
        textSignUp = rootView.findViewById(R.id.textview_signup_sign_up)
        textSignIn = rootView.findViewById(R.id.textview_signup_sign_in)
        groupProgress = rootView.findViewById(R.id.group_signup_loading)

        // Runs after the widgets are wired, so its states subscription is added last.
        configureNotifications(rootView)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // Status bar controls are dark while this screen is visible; onPause switches them back to
        // light.
        activity.makeStatusBarControlsDark()
    }

    /**
     * Hides the keyboard through the fragment's root view when the owner is a Fragment; other
     * owners skip that step.
     */
    override fun onPause(owner: LifecycleOwner) {
        activity.makeStatusBarControlsLight()
        (owner as? Fragment)?.view?.hideSoftKeyboard()
        // An indefinite Snackbar would otherwise stay on screen after leaving; clearing the
        // reference leaves nothing to dismiss next time.
        notificationsError?.dismiss()
        notificationsError = null
    }

    private fun configureNotifications(view: View) {
        // Only emissions whose error differs from the previous one pass, using Throwable equality,
        // so edits to other fields neither re-show nor dismiss the message.
        states
            .distinctUntilChanged { currentState, newState -> currentState.error == newState.error }
            .subscribe { viewModel ->
                if (viewModel.error == null || !view.isShown) {
                    // A null error, or a root view that is not currently shown, removes any
                    // visible message.
                    notificationsError?.dismiss()
                    notificationsError = null
                } else {
                    // The earlier Snackbar is dismissed first, so at most one error message is on
                    // screen.
                    notificationsError?.dismiss()
                    // Validation errors map to fixed strings, AppError supplies its own text, and
                    // any other error gets the generic string.
                    val messageError = when (viewModel.error) {
                        is AppError -> viewModel.error.messageError
                        is FirstNameValidationError -> view.resources.getString(R.string.validation_error_invalid_first_name)
                        is LastNameValidationError -> view.resources.getString(R.string.validation_error_invalid_last_name)
                        is EmailValidationError -> view.resources.getString(R.string.validation_error_invalid_email)
                        is ShortPasswordValidationError -> view.resources.getString(R.string.validation_error_short_password)
                        is SimplePasswordValidationError -> view.resources.getString(R.string.validation_error_simple_password)
                        is AgreementValidationError -> view.resources.getString(R.string.validation_error_accept_agreement)
                        else -> view.resources.getString(R.string.something_went_wrong_error)
                    }

                    // LENGTH_INDEFINITE keeps the Snackbar up until it is dismissed here or in
                    // onPause, which is why the instance is stored.
                    Snackbar.make(view, messageError, Snackbar.LENGTH_INDEFINITE)
                        .apply { show() }
                        .also { snackbar -> notificationsError = snackbar }
                }
            }
            .addTo(disposeBag)
    }

    // endregion

    // region Views

    private var editFirstName: EditText by didSet { view: EditText ->
        view.textChanges()
            .debounce(300L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.toString() }
            .withLatestFrom(states)
            .filter { (firstName, state) -> firstName != state.firstName }
            .map { (firstName, _) -> UiEvent.FirstNameChanged(firstName) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * Each text field uses the same pipeline. debounce waits 300 ms after the last change, so
     * typing "Ann" quickly yields a single "Ann". debounce delivers on a background scheduler, so
     * observeOn returns to the main thread. withLatestFrom pairs the text with the newest state
     * and emits nothing until states has emitted once. The filter drops text equal to the state's
     * value, so unchanged text sends no event.
     */
    private var editLastName: EditText by didSet { view: EditText ->
        view.textChanges()
            .debounce(300L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.toString() }
            .withLatestFrom(states)
            .filter { (lastName, state) -> lastName != state.lastName }
            .map { (lastName, _) -> UiEvent.LastNameChanged(lastName) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    private var editEmail: EditText by didSet { view: EditText ->
        view.textChanges()
            .debounce(300L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.toString() }
            .withLatestFrom(states)
            .filter { (email, state) -> email != state.email }
            .map { (email, _) -> UiEvent.EmailChanged(email) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    private var editCompany: EditText by didSet { view: EditText ->
        view.textChanges()
            .debounce(300L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.toString() }
            .withLatestFrom(states)
            .filter { (company, state) -> company != state.company }
            .map { (company, _) -> UiEvent.CompanyChanged(company) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * Besides the text pipeline, the password field also follows passwordHidden.
     */
    private var editPassword: EditText by didSet { view: EditText ->
        view.textChanges()
            .debounce(300L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.toString() }
            .withLatestFrom(states)
            .filter { (password, state) -> password != state.password }
            .map { (password, _) -> UiEvent.PasswordChanged(password) }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // distinctUntilChanged applies the masking once for the first state and afterwards only
        // when the flag flips.
        states
            .map { it.passwordHidden }
            .distinctUntilChanged()
            .subscribe { hidden ->
                if (hidden) {
                    // Masks the displayed characters while leaving the field's text unchanged.
                    view.transformationMethod = PasswordTransformationMethod()
                } else {
                    // Null removes the transformation, showing the password as typed.
                    view.transformationMethod = null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Each click emits HidePasswordClicked; the icon changes only when a later state flips
     * passwordHidden.
     */
    private var iconHidePassword: ImageView by didSet { view: ImageView ->
        view.clicks()
            .map { UiEvent.HidePasswordClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        states
            .map { it.passwordHidden }
            .distinctUntilChanged()
            .subscribe { hidden ->
                view.setImageDrawable(
                    ContextCompat.getDrawable(
                        view.context,
                        if (hidden) R.drawable.ic_pass_hide_blue
                        else R.drawable.ic_pass_show_blue
                    )
                )
            }
            .addTo(disposeBag)
    }

    /**
     * LinkMovementMethod is what lets the ClickableSpans below receive taps.
     */
    private var textAgreement: TextView by didSet { view: TextView ->
        view.movementMethod = LinkMovementMethod.getInstance()

        // Builds: prefix, space, terms title, newline, the "and" string, space, privacy title.
        val message = SpannableStringBuilder().apply {
            append(view.context.getString(R.string.have_read_and_agree_to))
            append(" ")
            val termsColor = ContextCompat.getColor(view.context, R.color.orange_light)
            val termsColorSpan = ForegroundColorSpan(termsColor)
            // The color span and the click span start at the same index, since nothing is appended
            // between the two reads of length.
            val termsColorFromIndex = length
            val termsSpan = object : ClickableSpan() {
                override fun onClick(v: View) = uiEvents.accept(UiEvent.TermsOfServiceClicked)
                // super keeps the default link drawing; only the underline is removed.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }
            val termsFromIndex = length
            append(view.context.getString(R.string.nimbles_terms_of_service))
            // The end is length after the append, so the span covers exactly the title: a
            // 25-character prefix plus space and a 16-character title give 25..41.
            // INCLUSIVE_EXCLUSIVE keeps the newline appended next outside the span.
            setSpan(termsSpan, termsFromIndex, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            setSpan(termsColorSpan, termsColorFromIndex, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            append("\n")
            append(view.context.getString(R.string.and))
            append(" ")
            val privacyColor = ContextCompat.getColor(view.context, R.color.orange_light)
            val privacyColorSpan = ForegroundColorSpan(privacyColor)
            val privacyColorFromIndex = length
            val privacySpan = object : ClickableSpan() {
                override fun onClick(v: View) = uiEvents.accept(UiEvent.PrivacyPolicyClicked)
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }
            val privacyFromIndex = length
            append(view.context.getString(R.string.privacy_policy))
            // Same scheme as the terms link, applied to the privacy title.
            setSpan(privacySpan, privacyFromIndex, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            setSpan(privacyColorSpan, privacyColorFromIndex, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        // Copied into an immutable SpannedString once building ends.
        view.text = SpannedString(message)

        // The checkbox is the left compound drawable, and its state comes only from
        // acceptAgreement in states.
        states
            .map { it.acceptAgreement }
            .distinctUntilChanged()
            .subscribe { accept ->
                view.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(
                        view.context,
                        if (accept) R.drawable.ic_checkbox_checked_white
                        else R.drawable.ic_checkbox_unchecked_white
                    ), null, null, null
                )
            }
            .addTo(disposeBag)

        // A click anywhere on the text emits AcceptAgreementClicked.
        view.clicks()
            .map { UiEvent.AcceptAgreementClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * Same checkbox pattern as the agreement text, driven by receiveNews.
     */
    private var textNews: TextView by didSet { view: TextView ->
        states
            .map { it.receiveNews }
            .distinctUntilChanged()
            .subscribe { receive ->
                view.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(
                        view.context,
                        if (receive) R.drawable.ic_checkbox_checked_white
                        else R.drawable.ic_checkbox_unchecked_white
                    ), null, null, null
                )
            }
            .addTo(disposeBag)

        view.clicks()
            .map { UiEvent.ReceiveNewsClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    private var textSignUp: TextView by didSet { view: TextView ->
        view.clicks()
            .map {
                // The keyboard is hidden as a side effect on each click, before SignUpClicked is
                // emitted.
                view.hideSoftKeyboard()
                UiEvent.SignUpClicked
            }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    private var textSignIn: TextView by didSet { view: TextView ->
        val message = SpannableStringBuilder().apply {
            append(view.context.getString(R.string.already_have_an_account))
            append(" ")
            val color = ContextCompat.getColor(view.context, R.color.orange_light)
            val span = ForegroundColorSpan(color)
            // Only the sign-in part is colored; the span starts after the prefix and its space.
            val fromIndex = length
            append(view.context.getString(R.string.sign_in))
            setSpan(span, fromIndex, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        view.text = SpannedString(message)

        // The whole text is the click target, not just the colored part.
        view.clicks()
            .map { UiEvent.SignInClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * The rxbinding visibility consumer shows the group for true and sets GONE for false, so every
     * view in the group follows isLoading together.
     */
    private var groupProgress: Group by didSet { group: Group ->
        states
            .map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(group.visibility())
            .addTo(disposeBag)
    }

    // endregion
}

// Non-null property delegate that runs [onSet] with every newly assigned value.
private inline fun <T : Any> didSet(crossinline onSet: (T) -> Unit): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        // Null means never assigned; T : Any keeps null from being a value that can be assigned.
        private var value: T? = null

        // Reading before bindViews assigns the view throws IllegalStateException naming the
        // property.
        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        // Every assignment, not only the first, stores the value and runs onSet, so a second
        // assignment adds another set of subscriptions.
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            this.value = value
            // onSet runs after the value is stored, so the property can already be read inside the
            // block.
            onSet(value)
        }
    }
