/*
 * Binds the main Android screen to a stream of view models and turns user and lifecycle actions
 * into a stream of events. Callers push each ViewModel through accept into a BehaviorRelay. Each
 * widget, dialog and Snackbar subscribes to the fields it shows, mostly through
 * distinctUntilChanged, so only changes reach the UI. Clicks, dialog buttons and lifecycle
 * callbacks flow back out through a PublishRelay, which observers reach through subscribe.
 * setContentView inflates the layout and assigns the view properties, whose bind blocks create the
 * view subscriptions, and onStart with an Activity owner builds the dialogs once. All
 * subscriptions share one CompositeDisposable, which dispose ends.
 */
package com.prilelin.client.main

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.visibility
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import com.prilelin.client.R
import com.prilelin.client.common.platform.recyclerview.adapters.EnvironmentItem
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.didSet as bind
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.domain.entities.NimbleNavigationItem
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.evironment.EnvironmentEntity
import io.reactivex.ObservableSource
import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo

/**
 * Acts as both sides of the screen's loop. It is a Consumer of ViewModel for incoming state and an
 * ObservableSource of UiEvent for outgoing actions. As a lifecycle observer it reports lifecycle
 * changes as events, and as a Disposable it ends every subscription at once.
 */
class MainView private constructor(
    internal val activity: MainActivity,
    private val uiEvents: Relay<UiEvent>,
    private val states: Relay<ViewModel>,
    private val disposeBag: CompositeDisposable
) : Consumer<MainView.ViewModel>,
    ObservableSource<MainView.UiEvent>,
    Disposable,
    DefaultLifecycleObserver {

    /**
     * Builds the production wiring. Events go into a PublishRelay, which drops events sent while
     * no observer is subscribed. States go into a BehaviorRelay, which replays the latest model to
     * each new subscriber, so a model accepted before a view is bound still reaches that view.
     */
    constructor(activity: MainActivity) : this(
        activity,
        PublishRelay.create(),
        BehaviorRelay.create(),
        CompositeDisposable()
    )

    /**
     * The PublishRelay does not replay, so Created only reaches observers that subscribed before
     * the lifecycle reached this callback.
     */
    override fun onCreate(owner: LifecycleOwner) {
        uiEvents.accept(UiEvent.Created)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)

        // Dialogs need an Activity context, so a non-Activity owner configures nothing. This runs
        // on the first start only, so the environment dialog and its subscriptions are made once.
        if (owner is Activity && !dialogsConfigured) {
            dialogsConfigured = true
            configureMessageNotifications(owner)
            configureEnvironmentsDialog()
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        uiEvents.accept(UiEvent.Resumed)
    }

    override fun onPause(owner: LifecycleOwner) {
        uiEvents.accept(UiEvent.Paused)

        // The dialog is only referenced while it may be open. An open confirmation is reported as
        // canceled before it is dismissed, and dismiss does not invoke the cancel listener, so the
        // event is sent once here.
        notificationsMessageDialog?.let {
            uiEvents.accept(UiEvent.PushNotificationsConfirmationCanceled)
            it.dismiss()
        }
        notificationsMessageDialog = null

        // Clearing the reference drops the dismissed Snackbar, and the next error state shows a
        // fresh one.
        notificationsError?.dismiss()
        notificationsError = null
    }

    override fun onDestroy(owner: LifecycleOwner) {
        uiEvents.accept(UiEvent.Destroyed)
        super.onDestroy(owner)
    }

    /**
     * The layout is inflated into the activity, but the decorView argument is what hosts the error
     * Snackbar and receives the insets. Call this before relying on any view property, because the
     * bind blocks of those properties hold all view subscriptions.
     */
    fun setContentView(decorView: View) {
        activity.setContentView(R.layout.activity_main)

        textEnvironment = activity.findViewById(R.id.textview_environment)
        bottomNavView = activity.findViewById(R.id.navigation)
        viewProgress = activity.findViewById(R.id.view_loading)

        configureErrorNotifications(decorView)

        // Each insets dispatch replaces the previous subscription. Because states is a
        // BehaviorRelay, the new subscription gets the latest model at once, so the nav bar
        // visibility is recomputed with the keyboard state from these insets.
        decorView.setOnApplyWindowInsetsListener { view, insets ->
            bottomNavVisibilitySubscription?.let { disposeBag.remove(it) }
            bottomNavVisibilitySubscription = states.map { it.bottomNavigationVisible }
                .distinctUntilChanged()
                .subscribe {
                    // The keyboard takes priority. With the IME visible, the bar is GONE even when
                    // the model asks for it. Otherwise the model flag decides, so
                    // bottomNavigationVisible=false also gives GONE.
                    bottomNavView.visibility =
                        if (WindowInsetsCompat.toWindowInsetsCompat(insets, view)
                                .isVisible(WindowInsetsCompat.Type.ime())
                        ) {
                            View.GONE
                        } else {
                            if (it) {
                                View.VISIBLE
                            } else {
                                View.GONE
                            }
                        }
                }
                .addTo(disposeBag)

            // Returning the view's own inset handling keeps the default behaviour after the
            // visibility subscription has been replaced.
            view.onApplyWindowInsets(insets)
        }
    }

    // region Bindings

    private var textEnvironment: TextView by bind { view ->
        states.map { it.selectEnvironmentAvailable }.distinctUntilChanged().subscribe(view.visibility()).addTo(disposeBag)
        // The label shows the current environment's type id, updated only when that id changes.
        states.map { it.currentEnvironment.type.id }.distinctUntilChanged()
            .subscribe { view.text = it }
            .addTo(disposeBag)
        // Clicks
        view.clicks().map { UiEvent.EnvironmentClicked }.subscribe(uiEvents).addTo(disposeBag)
    }

    /**
     * The menu is rebuilt only when the navigation list differs by equals from the previous one.
     * An empty list is filtered out, so the previous menu stays in place rather than being
     * cleared.
     */
    private var bottomNavView: BottomNavigationView by bind { view ->
        states.distinctUntilChanged { previous, new -> previous.navigationItems == new.navigationItems }
            .filter { it.navigationItems.isNotEmpty() }
            .subscribe { model ->
                // Rebuild the menu and bind every button to its new menu item
                view.menu.clear()
                // The list index becomes the menu order, so buttons appear in list order. Ids
                // matching none of the branches below still get a menu item, but with no icon,
                // click event or checked state.
                model.navigationItems.forEachIndexed { index, item ->
                    val menuItem = view.menu.add(Menu.NONE, item.id, index, item.title)
                    when (item.id) {
                        NavigationId.agendaId -> agendaButton = menuItem
                        NavigationId.workflows -> workflowsButton = menuItem
                        NavigationId.contacts -> contactsButton = menuItem
                        NavigationId.deals -> dealsButton = menuItem
                        NavigationId.webforms -> webformsButton = menuItem
                        NavigationId.tasks -> tasksButton = menuItem
                        NavigationId.emailTracking -> emailTrackingButton = menuItem
                        NavigationId.cardScanner -> cardScannerButton = menuItem
                        NavigationId.settings -> settingsButton = menuItem
                        NavigationId.more -> moreButton = menuItem
                    }
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Each navigation button follows the same pattern. It sets its selector icon, maps clicks to
     * its own event, and sets itself checked when the selected item's id becomes its id. filter
     * drops false, so nothing here unchecks the item when the selection moves away.
     */
    internal var agendaButton: MenuItem by bind { view ->
        view.setIcon(R.drawable.nav_bar_calendars_selector)
        // Clicks
        view.clicks().map { UiEvent.AgendaClicked }.subscribe(uiEvents).addTo(disposeBag)
        // Visibility, state
        states.map { it.selectedNavigationItem?.id == NavigationId.agendaId }.distinctUntilChanged().filter { it }
            .subscribe {
                // The check fires only on the transition to selected, because distinctUntilChanged
                // runs before filter.
                view.isChecked = true
            }
            .addTo(disposeBag)
    }

    internal var workflowsButton: MenuItem by bind { view ->
        view.setIcon(R.drawable.nav_bar_workflows_selector)
        // Clicks
        view.clicks().map { UiEvent.WorkflowsClicked }.subscribe(uiEvents).addTo(disposeBag)
        // Visibility, state
        states.map { it.selectedNavigationItem?.id == NavigationId.workflows }.distinctUntilChanged().filter { it }
            .subscribe {
                view.isChecked = true
            }
            .addTo(disposeBag)
    }

    internal var contactsButton: MenuItem by bind { view ->
        view.setIcon(R.drawable.nav_bar_contacts_selector)
        // Clicks
        view.clicks().map { UiEvent.ContactsClicked }.subscribe(uiEvents).addTo(disposeBag)
        // Visibility, state
        states.map { it.selectedNavigationItem?.id == NavigationId.contacts }.distinctUntilChanged().filter { it }
            .subscribe {
                view.isChecked = true
            }
            .addTo(disposeBag)
    }

    internal var dealsButton: MenuItem by bind { view ->
        view.setIcon(R.drawable.nav_bar_deals_selector)
        // Clicks
        view.clicks().map { UiEvent.DealsClicked }.subscribe(uiEvents).addTo(disposeBag)
        // Visibility, state
        states.map { it.selectedNavigationItem?.id == NavigationId.deals }.distinctUntilChanged().filter { it }
            .subscribe {
                view.isChecked = true
            }
            .addTo(disposeBag)
    }

    internal var webformsButton: MenuItem by bind { view ->
        view.setIcon(R.drawable.nav_bar_webforms_selector)
        // Clicks
        view.clicks().map { UiEvent.WebformsClicked }.subscribe(uiEvents).addTo(disposeBag)
        // Visibility, state
        states.map { it.selectedNavigationItem?.id == NavigationId.webforms }.distinctUntilChanged().filter { it }
            .subscribe {
                view.isChecked = true
            }
            .addTo(disposeBag)
    }

    internal var tasksButton: MenuItem by bind { view ->
        view.setIcon(R.drawable.nav_bar_tasks_selector)
        // Clicks
        view.clicks().map { UiEvent.TasksClicked }.subscribe(uiEvents).addTo(disposeBag)
        // Visibility, state
        states.map { it.selectedNavigationItem?.id == NavigationId.tasks }.distinctUntilChanged().filter { it }
            .subscribe {
                view.isChecked = true
            }
            .addTo(disposeBag)
    }

    internal var emailTrackingButton: MenuItem by bind { view ->
        view.setIcon(R.drawable.nav_bar_email_tracking_selector)
        // Clicks
        view.clicks().map { UiEvent.EmailTrackingClicked }.subscribe(uiEvents).addTo(disposeBag)
        // Visibility, state
        states.map { it.selectedNavigationItem?.id == NavigationId.emailTracking }.distinctUntilChanged().filter { it }
            .subscribe {
                view.isChecked = true
            }
            .addTo(disposeBag)
    }

    /**
     * Unlike the others, this button has no selected state. Its click event carries the activity
     * as an ActivityResultRegistryOwner so the receiver can register for a result.
     */
    internal var cardScannerButton: MenuItem by bind { view ->
        view.setIcon(com.prilelin.client.common.R.drawable.ic_photo_grey)
        // Clicks
        view.clicks().map { UiEvent.CardScannerClicked(activity) }.subscribe(uiEvents).addTo(disposeBag)
    }

    internal var settingsButton: MenuItem by bind { view ->
        view.setIcon(R.drawable.nav_bar_settings_selector)
        // Clicks
        view.clicks().map { UiEvent.SettingsClicked }.subscribe(uiEvents).addTo(disposeBag)
        // Visibility, state
        states.map { it.selectedNavigationItem?.id == NavigationId.settings }.distinctUntilChanged().filter { it }
            .subscribe {
                view.isChecked = true
            }
            .addTo(disposeBag)
    }

    internal var moreButton: MenuItem by bind { view ->
        view.setIcon(R.drawable.nav_bar_more_selector)
        // Clicks
        view.clicks().map { UiEvent.MoreClicked }.subscribe(uiEvents).addTo(disposeBag)
        // Visibility, state
        states.map { it.selectedNavigationItem?.id == NavigationId.more }.distinctUntilChanged().filter { it }
            .subscribe {
                view.isChecked = true
            }
            .addTo(disposeBag)
    }

    /**
     * Shows the loading view while isLoading is true and hides it with rxbinding's default GONE
     * otherwise.
     */
    private var viewProgress: View by bind { view ->
        states.map { it.isLoading }.distinctUntilChanged().subscribe(view.visibility()).addTo(disposeBag)
    }

    /**
     * Holds the blocking email verification dialog so later models can update its message or
     * dismiss it.
     */
    private var emailVerificationDueMessageDialog: AlertDialog? = null

    /**
     * Set on the first qualifying onStart so the dialog subscriptions are not duplicated on later
     * starts.
     */
    private var dialogsConfigured = false
    /**
     * Held so each insets dispatch can remove the previous visibility subscription from the bag
     * before adding a new one.
     */
    private var bottomNavVisibilitySubscription: Disposable? = null

    /**
     * The Snackbar currently showing an error or permission message, or null.
     */
    private var notificationsError: Snackbar? = null
    /**
     * The push notification confirmation dialog, kept so onPause and later models can dismiss it.
     */
    private var notificationsMessageDialog: AlertDialog? = null

    // endregion

    private fun configureMessageNotifications(context: Context) {
        // A visible flag builds and shows the dialog unless one is already showing. A hidden flag
        // dismisses it. Each button and a cancel report a distinct event. The dialog reference is
        // kept after a button closes it, and isShowing then reads false, so the next true flag
        // builds a new dialog.
        states.map { it.confirmNotificationsMessageVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                if (
                    visible &&
                    notificationsMessageDialog?.isShowing != true
                ) {
                    notificationsMessageDialog =
                        AlertDialog.Builder(context)
                            .setTitle(R.string.enable_push_notifications)
                            .setView(R.layout.dialog_push_notifications)
                            .setPositiveButton(R.string.enable) { _, _ ->
                                uiEvents.accept(UiEvent.PushNotificationsEnabled)
                            }
                            .setNegativeButton(R.string.not_now) { _, _ ->
                                uiEvents.accept(UiEvent.PushNotificationsDisabled)
                            }
                            .setOnCancelListener {
                                uiEvents.accept(UiEvent.PushNotificationsConfirmationCanceled)
                            }
                            .show()
                } else {
                    notificationsMessageDialog?.dismiss()
                    notificationsMessageDialog = null
                }
            }
            .addTo(disposeBag)

        // Reacts only when either of the two flags changes, giving three cases. If the flag is
        // visible and no dialog is showing, the dialog is built. If the flag is visible and the
        // dialog is already showing, a change of emailVerificationSent to true swaps the message
        // text. Otherwise the dialog is dismissed. Example: visible stays true and sent goes from
        // false to true, so the open dialog now reads letter_is_sent.
        states.distinctUntilChanged { previous, new ->
            previous.emailVerificationDueMessageVisible == new.emailVerificationDueMessageVisible
                    && previous.emailVerificationSent == new.emailVerificationSent
        }
            .subscribe { model ->
                if (
                    model.emailVerificationDueMessageVisible &&
                    emailVerificationDueMessageDialog?.isShowing != true
                ) {
                    // The title is the verification template formatted with the user's email from
                    // the same model.
                    val emailVerificationTemplate =
                        context.getString(R.string.verify_your_email_template, model.userEmail)
                    emailVerificationDueMessageDialog =
                        AlertDialog.Builder(context)
                            .setTitle(emailVerificationTemplate)
                            .setMessage(R.string.account_temporarily_restricted)
                            .setPositiveButton(R.string.resend_verification_email, null)
                            .setNegativeButton(R.string.sign_out) { _, _ ->
                                uiEvents.accept(UiEvent.SignOutClicked)
                            }
                            .setCancelable(false)
                            .show()
                            .also {
                                // Do not close dialog when positive button clicked
                                it.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                                    // Replacing the listener after show stops the dialog from
                                    // closing, so resend can be tapped repeatedly. The null
                                    // listener passed earlier is still needed so that the button
                                    // exists.
                                    uiEvents.accept(UiEvent.ResendEmailVerificationCodeClicked)
                                }
                            }
                } else if (model.emailVerificationDueMessageVisible) {
                    // The message view is found by the platform id of the dialog's message text.
                    if (model.emailVerificationSent) {
                        val messageTextView = emailVerificationDueMessageDialog
                            ?.findViewById<TextView>(android.R.id.message)
                        messageTextView?.setText(R.string.letter_is_sent)
                    }
                } else {
                    emailVerificationDueMessageDialog?.dismiss()
                    emailVerificationDueMessageDialog = null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * One bottom sheet instance is reused for the whole view. Its adapter is replaced each time
     * the environment list changes. Selecting a row emits EnvironmentSelected with that row's
     * entity, and a cancel emits EnvironmentsHidden.
     */
    private fun configureEnvironmentsDialog() {
        val selectEnvironmentBottomDialogFragment = ListBottomDialogFragment()

        selectEnvironmentBottomDialogFragment.addItemDecoration(CommonListPaddingDecoration(horizontal = 16, vertical = 0))

        states
            .map { it.environments }
            .distinctUntilChanged()
            .subscribe { environments ->
                selectEnvironmentBottomDialogFragment.setAdapter(
                    SimpleTextAdapter<EnvironmentItem>().apply {
                        // Each row wraps the entity and uses its type id as the displayed text.
                        this.acceptItems(environments.map { env -> EnvironmentItem(env, env.type.id) })
                        this.itemClickListener = { uiEvents.accept(UiEvent.EnvironmentSelected(it.value)) }
                    })
            }
            .addTo(disposeBag)

        states.map { it.environmentsVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                val fragmentManager = activity.supportFragmentManager
                // The isVisible checks keep a repeated flag from showing the same fragment twice
                // or dismissing one that is not shown.
                if (visible && !selectEnvironmentBottomDialogFragment.isVisible) {
                    selectEnvironmentBottomDialogFragment.show(fragmentManager, "EnvironmentItem")
                } else if (!visible && selectEnvironmentBottomDialogFragment.isVisible) {
                    selectEnvironmentBottomDialogFragment.dismiss()
                }
            }
            .addTo(disposeBag)

        selectEnvironmentBottomDialogFragment.cancelListener = { uiEvents.accept(UiEvent.EnvironmentsHidden) }
    }

    /**
     * Shows a single indefinite Snackbar while the permission flag is set or an error is present,
     * and only if the view is on screen. Otherwise any current Snackbar is dismissed.
     */
    private fun configureErrorNotifications(view: View) {
        states
            .distinctUntilChanged { previous, new ->
                previous.notificationsPermissionRequiredMessageVisible == new.notificationsPermissionRequiredMessageVisible
                        && previous.error == new.error
            }
            .subscribe { model ->
                if ((
                            model.notificationsPermissionRequiredMessageVisible ||
                                    model.error != null
                            ) &&
                    view.isShown
                ) {
                    // The permission message wins over an error. Otherwise an AppError supplies
                    // its own text, and any other Throwable gets the generic message. Example:
                    // flag false and a non-AppError error gives something_went_wrong_error.
                    val errorText = when {
                        model.notificationsPermissionRequiredMessageVisible ->
                            view.resources.getString(com.prilelin.client.common.R.string.notifications_permissions_required_error)
                        model.error is AppError ->
                            (model.error as AppError).messageError
                        else ->
                            view.resources.getString(com.prilelin.client.common.R.string.something_went_wrong_error)
                    }
                    // An indefinite Snackbar stays until a state change or onPause dismisses it. It
                    // replaces one already showing.
                    notificationsError?.dismiss()
                    notificationsError = Snackbar
                        .make(view, errorText, Snackbar.LENGTH_INDEFINITE)
                        .also(Snackbar::show)
                } else {
                    notificationsError?.dismiss()
                    notificationsError = null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Each model fans out to every subscription created from states. The relay keeps the latest
     * one, so views bound later start from it.
     */
    override fun accept(viewModel: ViewModel) {
        states.accept(viewModel)
    }

    /**
     * Ends every subscription in the bag, including those of views and dialogs. A disposed
     * CompositeDisposable also disposes anything added to it afterwards.
     */
    override fun dispose() {
        disposeBag.dispose()
    }

    override fun isDisposed(): Boolean {
        return disposeBag.isDisposed
    }

    /**
     * Observers only get events sent after they subscribe, because the relay does not replay.
     */
    override fun subscribe(observer: Observer<in UiEvent>) {
        uiEvents.subscribe(observer)
    }

    /**
     * Every action the screen reports outward, covering navigation clicks, dialog choices,
     * environment selection and lifecycle steps.
     */
    sealed class UiEvent {
        data class CardScannerClicked(
            val registryOwner: ActivityResultRegistryOwner
        ) : UiEvent()

        data object ContactsClicked : UiEvent()
        data object DealsClicked : UiEvent()
        data object TasksClicked : UiEvent()
        data object AgendaClicked : UiEvent()
        data object EmailTrackingClicked : UiEvent()
        data object MoreClicked : UiEvent()
        data object SettingsClicked : UiEvent()
        data object SignOutClicked : UiEvent()
        data object WebformsClicked : UiEvent()
        data object WorkflowsClicked : UiEvent()
        data object ResendEmailVerificationCodeClicked : UiEvent()
        data object PushNotificationsConfirmationCanceled : UiEvent()
        data object PushNotificationsDisabled : UiEvent()
        data object PushNotificationsEnabled : UiEvent()
        data object EnvironmentClicked : UiEvent()
        data object EnvironmentsHidden : UiEvent()
        data class EnvironmentSelected(val environment: EnvironmentEntity) : UiEvent()
        data object Resumed : UiEvent()
        data object Paused : UiEvent()
        data object Created : UiEvent()
        data object Destroyed : UiEvent()
    }

    /**
     * A plain class, so two models are never equal unless they are the same instance. The
     * subscriptions therefore compare individual fields. error is compared by equals, so only a
     * different Throwable instance shows a new Snackbar.
     */
    class ViewModel(
        val navigationItems: List<NimbleNavigationItem>,
        val selectedNavigationItem: NimbleNavigationItem?,
        val bottomNavigationVisible: Boolean,
        val confirmNotificationsMessageVisible: Boolean,
        val emailVerificationDueMessageVisible: Boolean,
        val emailVerificationSent: Boolean,
        val userEmail: String,
        val notificationsPermissionRequiredMessageVisible: Boolean,
        val environments: List<EnvironmentEntity>,
        val currentEnvironment: EnvironmentEntity,
        val selectEnvironmentAvailable: Boolean,
        val environmentsVisible: Boolean,
        val isLoading: Boolean,
        val error: Throwable?
    )
}
