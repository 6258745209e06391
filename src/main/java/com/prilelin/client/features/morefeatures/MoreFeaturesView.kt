/*
 * Builds the "more features" screen: a toolbar with an edit action, a list of navigation rows with
 * a log-out row at the end, a loading overlay and an error snackbar, all driven by the `states`
 * stream of `ViewModel`. User actions travel the other way: toolbar item clicks and row clicks are
 * mapped to `UiEvent` values and pushed into `uiEvents`. Views are wired through `didSet`
 * properties, so the subscriptions for each widget start at the moment `bindViews` assigns it.
 * Every subscription, and the form adapter, is added to `disposeBag`, so they all end together
 * when that bag is disposed.
 */
package com.prilelin.client.features.morefeatures

import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.ActivityResultRegistryOwner
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations

import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.delegates.SettingsEmptyItemDelegate
import com.prilelin.client.common.platform.form.delegates.SettingsTextItemDelegate
import com.prilelin.client.common.platform.recyclerview.decorations.LineDividerItemDecoration
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.NimbleNavigationItem
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.CameraPermissionRequiredError
import com.prilelin.client.domain.errors.LargeFileSizeError
import com.prilelin.client.domain.errors.StoragePermissionRequiredError

import io.reactivex.rxkotlin.addTo

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

import kotlinx.collections.equalTo

/**
 * Keeps a reference to the hosting activity. It is used to install the toolbar as the support
 * action bar and is passed as the payload of `CardScannerClicked`.
 */
@Suppress("StaticFieldLeak")
class MoreFeaturesView(private val activity: AppCompatActivity) : MviCoreView<MoreFeaturesView.UiEvent, MoreFeaturesView.ViewModel>(),
    HasMenu {

    /**
     * The snackbar now on screen, or null when none is shown. It is replaced whenever the error
     * changes, and it is cleared when the error goes null or the view pauses.
     */
    private var notificationsError: Snackbar? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_more_features, container, false)

    /**
     * Each assignment below runs that property's `didSet` block right away, so the toolbar, form
     * and progress subscriptions start in that order. Only after them does the error handler
     * subscribe, using the root view as the snackbar's anchor.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_morefeatures)
        formView = rootView.findViewById(R.id.recyclerview_morefeatures_form)
        groupProgress = rootView.findViewById(R.id.group_morefeatures_loading)

        configureNotifications(rootView)
    }

    /**
     * Inflates the menu that holds `menuitem_edit`, the only item id the toolbar handler maps to
     * an event.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) =
        inflater.inflate(R.menu.menu_more_features, menu)

    /**
     * An indefinite snackbar stays up until dismissed, so it is removed here. Because the handler
     * filters out unchanged errors, the same error is not shown again after resume until the error
     * value changes.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    private fun configureNotifications(view: View) {
        // Emissions whose `error` equals the previous one by `==` are dropped. Changes to loading,
        // email or items therefore never re-show or hide the snackbar.
        states
            .distinctUntilChanged { currentState, newState -> currentState.error == newState.error }
            .subscribe { state ->
                if (state.error != null) {
                    // The first matching branch wins. The three specific error types get fixed
                    // strings before the general `AppError` branch, which uses the error's own
                    // `messageError`. Any other Throwable falls through to the generic string.
                    val message = when {
                        state.error is StoragePermissionRequiredError -> view.resources.getString(R.string.storage_permissions_required_error)
                        state.error is CameraPermissionRequiredError -> view.resources.getString(R.string.camera_permissions_required_error)
                        state.error is LargeFileSizeError -> view.resources.getString(R.string.large_file_size_error)
                        state.error is AppError -> state.error.messageError
                        else -> view.resources.getString(R.string.something_went_wrong_error)
                    }
                    // The earlier snackbar is dismissed before the new one is made, so at most one
                    // indefinite snackbar is visible at a time.
                    notificationsError?.dismiss()
                    notificationsError = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE).apply { show() }
                } else {
                    notificationsError?.dismiss()
                    notificationsError = null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Assigning the toolbar makes it the activity's action bar and turns its item clicks into
     * events. Any id other than `menuitem_edit` throws inside `map`. `retry()` then resubscribes
     * to `itemClicks`, so the unknown click is dropped and the stream keeps running instead of
     * ending.
     */
    private var toolbar by didSet<Toolbar> {
        (this@MoreFeaturesView.activity).setSupportActionBar(this)
        itemClicks()
            .map { item ->
                when (item.itemId) {
                    R.id.menuitem_edit -> UiEvent.EditMoreFeaturesClicked
                    else -> throw IllegalArgumentException()
                }
            }
            .retry()
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * Assigning the RecyclerView sets up its look, then attaches an adapter whose rows are rebuilt
     * from the state.
     */
    private var formView by didSet<RecyclerView> {
        val view = this

        // Existing decorations are removed first, so the single divider added below does not stack
        // on top of any earlier ones.
        view.removeItemDecorations()
        view.itemAnimator = null
        view.addItemDecoration(LineDividerItemDecoration(0))

        // The adapter goes into `disposeBag` and so shares the lifetime of the view's other
        // subscriptions.
        val adapter = FormAdapter().also { it.addTo(disposeBag) }

        // The whole list is rebuilt only when `navigationItems` changes by `equalTo`. The
        // delegates are cleared, then one row is added per item in list order, then the spacer and
        // log-out rows, then a full refresh. For example, [Agenda, More, Settings] yields four
        // rows: Agenda, Settings, spacer, Log out.
        states
            .distinctUntilChanged { state, newState -> state.navigationItems.equalTo(newState.navigationItems) }
            .subscribe { model ->
                adapter.clearDelegates()

                // Every row uses the same trailing arrow icon. Only the label, the leading icon
                // and the configure function differ per item.
                model.navigationItems.forEach { navItem ->
                    when (navItem) {
                        NimbleNavigationItem.Agenda -> adapter.addDelegate(
                                configureAgendaItem(
                                    SettingsTextItemDelegate(
                                        label = view.context.getString(R.string.nav_bar_agenda),
                                        startIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_calendar_grey),
                                        endIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_right_arrow_borderles_grey)
                                    )
                                )
                            )
                        NimbleNavigationItem.Workflows -> adapter.addDelegate(
                                configureWorkflowsItem(
                                    SettingsTextItemDelegate(
                                        label = view.context.getString(R.string.nav_bar_workflows),
                                        startIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_lead_grey),
                                        endIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_right_arrow_borderles_grey)
                                    )
                                )
                            )
                        NimbleNavigationItem.Contacts -> adapter.addDelegate(
                                configureContactsItem(
                                    SettingsTextItemDelegate(
                                        label = view.context.getString(R.string.nav_bar_contacts),
                                        startIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_contacts_grey),
                                        endIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_right_arrow_borderles_grey)
                                    )
                                )
                            )
                        NimbleNavigationItem.Deals -> adapter.addDelegate(
                                configureDealsItem(
                                    SettingsTextItemDelegate(
                                        label = view.context.getString(R.string.nav_bar_deals),
                                        startIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_deal_grey),
                                        endIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_right_arrow_borderles_grey)
                                    )
                                )
                            )
                        NimbleNavigationItem.Webforms -> adapter.addDelegate(
                                configureWebformsItem(
                                    SettingsTextItemDelegate(
                                        label = view.context.getString(R.string.nav_bar_webforms),
                                        startIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_webform_grey),
                                        endIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_right_arrow_borderles_grey)
                                    )
                                )
                            )
                        NimbleNavigationItem.Tasks -> adapter.addDelegate(
                                configureTasksItem(
                                    SettingsTextItemDelegate(
                                        label = view.context.getString(R.string.nav_bar_tasks),
                                        startIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_check_round_grey),
                                        endIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_right_arrow_borderles_grey)
                                    )
                                )
                            )
                        NimbleNavigationItem.EmailTracking -> adapter.addDelegate(
                                configureEmailItem(
                                    SettingsTextItemDelegate(
                                        label = view.context.getString(R.string.nav_bar_email_tracking),
                                        startIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_email_grey),
                                        endIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_right_arrow_borderles_grey)
                                    )
                                )
                            )
                        NimbleNavigationItem.CardScanner -> adapter.addDelegate(
                                configureCardScannerItem(
                                    SettingsTextItemDelegate(
                                        label = view.context.getString(R.string.nav_bar_card_scanner),
                                        startIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_photo_grey),
                                        endIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_right_arrow_borderles_grey)
                                    )
                                )
                            )
                        NimbleNavigationItem.Settings -> adapter.addDelegate(
                                configureSettingsItem(
                                    SettingsTextItemDelegate(
                                        label = view.context.getString(R.string.nav_bar_settings),
                                        startIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_settings_grey),
                                        endIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_right_arrow_borderles_grey)
                                    )
                                )
                            )
                        // `More` adds no row, so it never appears in this list.
                        NimbleNavigationItem.More -> {
                            // do nothing
                        }
                    }
                }
                // A blank spacer row separates the navigation rows from the log-out row. Both are
                // appended after every rebuild, even when `navigationItems` is empty.
                adapter.addDelegate(SettingsEmptyItemDelegate())
                // The log-out row is created without icons. Its extra values come from the user's
                // email, bound in `configureLogOutItem`.
                adapter.addDelegate(configureLogOutItem(SettingsTextItemDelegate(label = view.context.getString(R.string.log_out))))
                // A full data-set refresh is used because the whole delegate list was replaced,
                // not edited in place.
                adapter.notifyDataSetChanged()
            }
            .addTo(disposeBag)

        // The adapter is attached after the state subscription is set up. Rows added before
        // attachment are picked up once it is attached.
        view.adapter = adapter
    }

    /**
     * Sends the row's clicks into `uiEvents` as `AgendaClicked`. It returns the same delegate so
     * the call can wrap the constructor inside `addDelegate`. The other `configure…Item` functions
     * follow the same pattern with their own event.
     */
    private fun configureAgendaItem(item: SettingsTextItemDelegate): SettingsTextItemDelegate {
        item.clicks
            .map { UiEvent.AgendaClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        return item
    }

    /**
     * Each click on the Workflows row emits `WorkflowsClicked`.
     */
    private fun configureWorkflowsItem(item: SettingsTextItemDelegate): SettingsTextItemDelegate {
        item.clicks
            .map { UiEvent.WorkflowsClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        return item
    }

    /**
     * Each click on the Contacts row emits `ContactsClicked`.
     */
    private fun configureContactsItem(item: SettingsTextItemDelegate): SettingsTextItemDelegate {
        item.clicks
            .map { UiEvent.ContactsClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        return item
    }

    /**
     * Each click on the Deals row emits `DealsClicked`.
     */
    private fun configureDealsItem(item: SettingsTextItemDelegate): SettingsTextItemDelegate {
        item.clicks
            .map { UiEvent.DealsClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        return item
    }

    /**
     * Each click on the Webforms row emits `WebformsClicked`.
     */
    private fun configureWebformsItem(item: SettingsTextItemDelegate): SettingsTextItemDelegate {
        item.clicks
            .map { UiEvent.WebformsClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        return item
    }

    /**
     * Each click on the Tasks row emits `TasksClicked`.
     */
    private fun configureTasksItem(item: SettingsTextItemDelegate): SettingsTextItemDelegate {
        item.clicks
            .map { UiEvent.TasksClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        return item
    }

    /**
     * The Email Tracking row emits `EmailTrackingClicked` on each click.
     */
    private fun configureEmailItem(item: SettingsTextItemDelegate): SettingsTextItemDelegate {
        item.clicks
            .map { UiEvent.EmailTrackingClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        return item
    }

    /**
     * Unlike the other rows, this one builds an event with a payload: the hosting activity as its
     * `ActivityResultRegistryOwner`. A new event instance is made for each click.
     */
    private fun configureCardScannerItem(item: SettingsTextItemDelegate): SettingsTextItemDelegate {
        item.clicks
            .map { UiEvent.CardScannerClicked(activity) }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        return item
    }

    /**
     * Each click on the Settings row emits `SettingsClicked`.
     */
    private fun configureSettingsItem(item: SettingsTextItemDelegate): SettingsTextItemDelegate {
        item.clicks
            .map { UiEvent.SettingsClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        return item
    }

    /**
     * Besides mapping clicks to `LogOutClicked`, this function feeds the row's `values` from
     * state.
     */
    private fun configureLogOutItem(item: SettingsTextItemDelegate): SettingsTextItemDelegate {
        item.clicks
            .map { UiEvent.LogOutClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // The row's values track `userEmail`. `distinctUntilChanged` pushes only when the email
        // actually changes, not on every state emission.
        states
            .map { state -> state.userEmail }
            .distinctUntilChanged()
            .subscribe(item.values)
            .addTo(disposeBag)

        return item
    }

    /**
     * Assigning the group binds its visibility to `isLoading`. RxBinding's `visibility()` shows
     * the group on true and, by default, sets it to GONE on false.
     */
    private var groupProgress by didSet<Group> {
        states
            .map { state -> state.isLoading }
            .distinctUntilChanged()
            .subscribe(this.visibility())
            .addTo(disposeBag)
    }

    /**
     * Every user action this screen can report: one for the toolbar edit item and one per kind of
     * list row.
     */
    sealed class UiEvent {

        data object EditMoreFeaturesClicked : UiEvent()

        data object AgendaClicked : UiEvent()

        data object WorkflowsClicked : UiEvent()

        data object ContactsClicked : UiEvent()

        data object DealsClicked : UiEvent()

        data object WebformsClicked : UiEvent()

        data object TasksClicked : UiEvent()

        data object EmailTrackingClicked : UiEvent()

        /**
         * The only event with data. It carries the activity so the receiver has an
         * `ActivityResultRegistryOwner` to work with.
         */
        data class CardScannerClicked(val registryOwner: ActivityResultRegistryOwner) : UiEvent()

        data object SettingsClicked : UiEvent()

        data object LogOutClicked : UiEvent()

    }

    /**
     * The state this view renders. Each field is read by its own subscription and filtered for
     * changes separately, so a change to one field only updates the widgets that depend on it.
     */
    data class ViewModel(
        val navigationItems: List<NimbleNavigationItem>,
        val userEmail: String,
        val isLoading: Boolean,
        val error: Throwable?
    )

}

// Property delegate that must be set before it is read and runs [block] on every newly set value.
private inline fun <T : Any> didSet(crossinline block: T.() -> Unit): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        // Stays null until the first assignment. Reading before then throws, so `bindViews` must
        // assign a property before anything reads it.
        private var value: T? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        // The value is stored before `block` runs, so code inside `block` that reads the property
        // sees the new value. Every assignment runs `block` again and starts another set of
        // subscriptions, so each property should be assigned once per bound view.
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            this.value = value
            value.block()
        }
    }
