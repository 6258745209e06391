/*
 * Renders the settings screen as an MVI view: it inflates a layout, and bindViews assigns the
 * toolbar, list and progress group through property delegates whose setters connect each widget to
 * the view's states stream and uiEvents relay. All of these subscriptions are kept in disposeBag.
 * Clickable rows turn clicks into UiEvent objects, while value rows follow fields of the incoming
 * ViewModel. A model error shows a snackbar, and the emails list and its visibility flag drive a
 * bottom dialog whose pick or cancel comes back as an event. The delegated properties throw if
 * read before bindViews assigns them.
 */
package com.prilelin.client.features.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.ActivityResultRegistryOwner
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations

import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.delegates.SettingsAppVersionItemDelegate
import com.prilelin.client.common.platform.form.delegates.SettingsEmptyItemDelegate
import com.prilelin.client.common.platform.form.delegates.SettingsSwitchItemDelegate
import com.prilelin.client.common.platform.form.delegates.SettingsTextItemDelegate
import com.prilelin.client.common.platform.recyclerview.adapters.EmailItem
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.SettingsLineDividerItemDecoration
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.ContactPermissionRequiredError

import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * registryOwner travels inside ImportContactsClicked events, fragmentManager hosts the emails
 * dialog, and hasNavigateBack is read by ToolbarDelegate to choose the navigation icon.
 */
class SettingsView(
    activity: AppCompatActivity,
    private val registryOwner: ActivityResultRegistryOwner,
    private val fragmentManager: FragmentManager,
    internal val hasNavigateBack: Boolean
) : MviCoreView<SettingsView.UiEvent, SettingsView.ViewModel>() {

    /**
     * Assigning the toolbar makes it the support action bar and routes its navigation clicks to
     * uiEvents as BackClicked.
     */
    private var toolbar: Toolbar by ToolbarDelegate(activity, this)

    // Assigning the list view builds the settings form and wires every item to the view's streams
    private var formView: RecyclerView by object : ReadWriteProperty<Any?, RecyclerView> {
        // Stays null until bindViews assigns the list, so any earlier read fails in getValue.
        private var value: RecyclerView? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): RecyclerView {
            return value ?: throw IllegalStateException(
                "Property ${property.name} should be initialized before get."
            )
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: RecyclerView) {
            this.value = value

            value.apply {
                // Existing decorations are cleared first, so the divider added below is not
                // stacked on earlier ones.
                removeItemDecorations()
                // With no item animator, rows change in place without an animation when model
                // values update.
                itemAnimator = null
                addItemDecoration(SettingsLineDividerItemDecoration())

                // The adapter is added to disposeBag with the other subscriptions, and each
                // configure call wires its row's streams and then returns that same delegate
                // through apply.
                adapter = FormAdapter().apply {
                    addTo(disposeBag)
                    addDelegate(configureImportContactsItem(SettingsTextItemDelegate(
                        context.getString(R.string.import_contacts),
                        endIcon = ContextCompat.getDrawable(context, R.drawable.ic_right_arrow_borderles_grey)
                    )))
                    addDelegate(configureNotificationsItem(SettingsTextItemDelegate(
                        context.getString(R.string.notifications),
                        endIcon = ContextCompat.getDrawable(context, R.drawable.ic_right_arrow_borderles_grey)
                    )))
                    addDelegate(SettingsEmptyItemDelegate())
                    addDelegate(configureDefaultEmailTrackingItem(SettingsSwitchItemDelegate(
                        context.getString(R.string.default_tracking)
                    )))
                    addDelegate(configureDefaultEmailItem(SettingsTextItemDelegate(
                        context.getString(R.string.default_email)
                    )))
                    addDelegate(SettingsEmptyItemDelegate())
                    addDelegate(configureContactUsItem(SettingsTextItemDelegate(
                        context.getString(R.string.contact_us)
                    )))
                    addDelegate(configureFaqItem(SettingsTextItemDelegate(
                        context.getString(R.string.faq)
                    )))
                    addDelegate(configurePrivacyPolicyItem(SettingsTextItemDelegate(
                        context.getString(R.string.privacy_policy)
                    )))
                    addDelegate(configureTermsOfServiceItem(SettingsTextItemDelegate(
                        context.getString(R.string.terms_of_service)
                    )))
                    // This row takes the list's context because it formats its text from a string
                    // template.
                    addDelegate(configureAppVersionItem(SettingsAppVersionItemDelegate(), context))
                }
            }
        }
    }

    // Assigning the progress group binds its visibility to the loading state
    private var groupProgress: Group by object : ReadWriteProperty<Any?, Group> {
        // Stays null until bindViews assigns the progress group.
        private var value: Group? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): Group {
            return value ?: throw IllegalStateException(
                "Property ${property.name} should be initialized before get."
            )
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Group) {
            this.value = value

            // Only a change in isLoading reaches the group, which is shown while loading and
            // hidden otherwise.
            states.map {
                it.isLoading
            }.distinctUntilChanged()
                .subscribe(value.visibility())
                .addTo(disposeBag)
        }
    }

    /**
     * The currently shown error snackbar, or null when none is shown; it is dismissed before a
     * second one is shown.
     */
    private var notificationsError: Snackbar? = null

    /**
     * User actions the view sends through uiEvents.
     */
    sealed class UiEvent {
        /**
         * Carries the registry owner given to the constructor.
         */
        class ImportContactsClicked(val registryOwner: ActivityResultRegistryOwner) : UiEvent()
        object NotificationsClicked : UiEvent()
        class DefaultEmailTrackingChanged(val value: Boolean) : UiEvent()
        object DefaultEmailClicked : UiEvent()
        /**
         * Sent with the address picked in the emails dialog.
         */
        class DefaultEmailChanged(val email: String) : UiEvent()
        /**
         * Sent when the emails dialog is cancelled.
         */
        object EmailsHidden : UiEvent()
        object ContactUsClicked : UiEvent()
        object FaqClicked : UiEvent()
        object PrivacyPolicyClicked : UiEvent()
        object TermsOfServiceClicked : UiEvent()
        object BackClicked : UiEvent()
    }

    /**
     * emails fills the dialog list, emailsVisible shows or hides it, isLoading drives the progress
     * group, and a non-null error drives the snackbar.
     */
    data class ViewModel(
        val defaultEmailTracking: Boolean,
        val defaultEmail: String,
        val appVersion: String,
        val emails: List<String>,
        val emailsVisible: Boolean,
        val isLoading: Boolean,
        val error: Throwable?
    )

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    /**
     * Assignment order matters only in that each setter subscribes to states at once, so every
     * widget is wired before the dialog and snackbar subscriptions below.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_settings)
        formView = rootView.findViewById(R.id.recyclerview_settings_form)
        groupProgress = rootView.findViewById(R.id.group_settings_loading)

        configureNotifications(rootView)
        configureEmailsDialog()
    }

    /**
     * Drops the snackbar when the screen pauses and clears the reference, so a later error creates
     * a new one.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    private fun configureImportContactsItem(item: SettingsTextItemDelegate) = item.apply {
        clicks.map { UiEvent.ImportContactsClicked(registryOwner) }.subscribe(uiEvents).addTo(disposeBag)
    }

    private fun configureNotificationsItem(item: SettingsTextItemDelegate) = item.apply {
        clicks.map { UiEvent.NotificationsClicked }.subscribe(uiEvents).addTo(disposeBag)
    }

    private fun configureDefaultEmailTrackingItem(item: SettingsSwitchItemDelegate) = item.apply {
        // Only user changes that differ from the current state become events
        values
            .distinctUntilChanged()
            .withLatestFrom(states)
            .filter { (value, model) -> value != model.defaultEmailTracking }
            .map { (value, _) -> UiEvent.DefaultEmailTrackingChanged(value) }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // The model value is pushed into the switch, and the filter above stops that echo from
        // becoming an event. If the model holds true, the echoed true equals it and is dropped,
        // while a user toggle to false differs and is sent.
        states.map { it.defaultEmailTracking }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
    }

    private fun configureDefaultEmailItem(item: SettingsTextItemDelegate) = item.apply {
        clicks.map { UiEvent.DefaultEmailClicked }.subscribe(uiEvents).addTo(disposeBag)
        // The row's text follows the model's defaultEmail, updating only when it changes.
        states.map { it.defaultEmail }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
    }

    private fun configureContactUsItem(item: SettingsTextItemDelegate) = item.apply {
        clicks.map { UiEvent.ContactUsClicked }.subscribe(uiEvents).addTo(disposeBag)
    }

    private fun configureFaqItem(item: SettingsTextItemDelegate) = item.apply {
        clicks.map { UiEvent.FaqClicked }.subscribe(uiEvents).addTo(disposeBag)
    }

    private fun configurePrivacyPolicyItem(item: SettingsTextItemDelegate) = item.apply {
        clicks.map { UiEvent.PrivacyPolicyClicked }.subscribe(uiEvents).addTo(disposeBag)
    }

    private fun configureTermsOfServiceItem(item: SettingsTextItemDelegate) = item.apply {
        clicks.map { UiEvent.TermsOfServiceClicked }.subscribe(uiEvents).addTo(disposeBag)
    }

    private fun configureAppVersionItem(item: SettingsAppVersionItemDelegate, context: Context) = item.apply {
        // Inserts appVersion into the version template; only a changed result is pushed to the
        // row.
        states.map {
            context.getString(R.string.nimble_version_template, it.appVersion)
        }.distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
    }

    private fun configureNotifications(view: View) {
        // The block runs only when the error differs by equals from the previous one, so loading
        // or email changes alone leave the snackbar alone.
        states.distinctUntilChanged { a, b ->
            a.error == b.error
        }.subscribe {
            // A snackbar is shown only for a non-null error, while the view is on screen, in place
            // of one already showing. Every other case dismisses any current one.
            if (it.error != null && view.isShown) {
                // An AppError supplies its own message, the contact-permission error uses a fixed
                // string, and any other throwable gets a generic message.
                val messageError = when (val error = it.error) {
                    is AppError -> {
                        error.messageError
                    }
                    is ContactPermissionRequiredError -> {
                        view.resources.getString(R.string.contact_permissions_required_error)
                    }
                    else -> {
                        view.resources.getString(R.string.something_went_wrong_error)
                    }
                }

                // The previous snackbar is dismissed before being replaced, so at most one is
                // shown.
                notificationsError?.dismiss()
                // An indefinite snackbar stays until this method or onPause dismisses it.
                notificationsError = Snackbar.make(view, messageError, Snackbar.LENGTH_INDEFINITE).also {
                    it.show()
                }
            } else {
                notificationsError?.dismiss()
                notificationsError = null
            }
        }.addTo(disposeBag)
    }

    private fun configureEmailsDialog() {
        // One dialog instance is reused for every show and dismiss.
        val fragment = ListBottomDialogFragment()

        states.map {
            it.emails
        }.distinctUntilChanged()
            .subscribe {
                // Each new email list gets a fresh adapter, with each address used for both
                // EmailItem arguments.
                val adapter = SimpleTextAdapter<EmailItem>().apply {
                    acceptItems(it.map {
                        EmailItem(it, it)
                    })
                    // Picking a row sends that row's value as the new default email.
                    itemClickListener = {
                        uiEvents.accept(UiEvent.DefaultEmailChanged(it.value))
                    }
                }
                fragment.setAdapter(adapter)
            }
            .addTo(disposeBag)

        states.map {
            it.emailsVisible
        }.distinctUntilChanged()
            .subscribe {
                // Checking isVisible means the dialog is shown only while hidden and dismissed
                // only while shown.
                if (it && !fragment.isVisible) {
                    fragment.show(fragmentManager, TAG_EMAILS)
                } else if (!it && fragment.isVisible) {
                    fragment.dismiss()
                }
            }
            .addTo(disposeBag)

        // Cancelling the dialog reports EmailsHidden.
        fragment.cancelListener = {
            uiEvents.accept(UiEvent.EmailsHidden)
        }
    }

    private companion object {
        /**
         * Fragment tag used when showing the emails dialog.
         */
        const val TAG_EMAILS = "tag:emails"
    }
}
