/*
 * Builds the notifications settings screen and wires it to the `states` stream and `uiEvents` sink
 * inherited from MviCoreView. bindViews assigns the toolbar, form list and loading group through
 * didSet delegates, whose callbacks set up each view's subscriptions at the moment of assignment,
 * and then adds the error snackbar subscription. Each form row delegate is bound both ways: state
 * values are pushed into the row, and user changes or clicks go out as UiEvents, with switch rows
 * dropping values that only echo the current state. Every subscription is added to disposeBag, and
 * notificationsError is the one mutable field, shared by the error subscription and onPause.
 */
package com.prilelin.client.features.notifications

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations

import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.delegates.SettingsEmptyItemDelegate
import com.prilelin.client.common.platform.form.delegates.SettingsSwitchItemDelegate
import com.prilelin.client.common.platform.form.delegates.SettingsTextItemDelegate
import com.prilelin.client.common.platform.form.delegates.SettingsTitleItemDelegate
import com.prilelin.client.common.platform.recyclerview.decorations.SettingsLineDividerItemDecoration
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.errors.AppError

import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The type parameters fix UiEvent as the output and ViewModel as the rendered state; the activity
 * is used only to install the toolbar as the support action bar.
 */
class NotificationsView(
        activity: AppCompatActivity
) : MviCoreView<NotificationsView.UiEvent, NotificationsView.ViewModel>() {

    /**
     * Views
     */

    private var toolbar: Toolbar by didSet<Toolbar> {
        // This runs on every assignment of toolbar, so binding a new root view makes its toolbar
        // the action bar.
        activity.setSupportActionBar(it)
        // Navigation icon taps become BackClicked, and the subscription lasts until disposeBag is
        // disposed.
        it
                .navigationClicks()
                .map { UiEvent.BackClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
    }
    /**
     * A fresh FormAdapter and a fresh set of row subscriptions are created each time a
     * RecyclerView is assigned.
     */
    private var formView: RecyclerView by didSet<RecyclerView> {
        // Existing decorations are cleared first so that binding the same RecyclerView again does
        // not stack a second divider decoration.
        it.removeItemDecorations()
        // With no item animator, row updates driven by state changes are applied without the
        // default change animations.
        it.itemAnimator = null
        it.addItemDecoration(SettingsLineDividerItemDecoration())
        FormAdapter().apply {
            // The adapter is added to disposeBag, so it is disposed together with the view's
            // stream subscriptions.
            addTo(disposeBag)
            // Each configure call subscribes the row's streams and returns the same delegate, so
            // it can wrap the constructor inline. For a switch, a state of true is pushed into
            // item.values; that value comes back paired with the same state and is filtered out. A
            // user toggle to false differs from state.notificationAlert, so
            // NotificationAlertChanged(false) is emitted. withLatestFrom drops toggles made before
            // states has emitted anything.
            addDelegate(configureAllowNotificationsItem(SettingsSwitchItemDelegate(it.context.getString(R.string.allow_notifications))))
            addDelegate(SettingsTitleItemDelegate(it.context.getString(R.string.nav_bar_agenda)))
            addDelegate(configureActivitiesItem(SettingsTextItemDelegate(
                    it.context.getString(R.string.activities),
                    ContextCompat.getDrawable(it.context, R.drawable.ic_upcoming_activities),
                    ContextCompat.getDrawable(it.context, R.drawable.ic_right_arrow_borderles_grey))))
            addDelegate(configureDailyAlertItem(SettingsTextItemDelegate(
                    it.context.getString(R.string.daily_alert),
                    ContextCompat.getDrawable(it.context, R.drawable.ic_overdue_activities),
                    ContextCompat.getDrawable(it.context, R.drawable.ic_right_arrow_borderles_grey))))
            addDelegate(SettingsTitleItemDelegate(it.context.getString(R.string.messages)))
            addDelegate(configureMessageAlertItem(SettingsSwitchItemDelegate(
                    it.context.getString(R.string.message_opens_clicks),
                    ContextCompat.getDrawable(it.context, R.drawable.ic_stuck_workflow_contacts))))
            addDelegate(configureWatchedEmailAlertItem(SettingsSwitchItemDelegate(
                    it.context.getString(R.string.watched_email_notifications),
                    ContextCompat.getDrawable(it.context, R.drawable.ic_email_opens))))
            addDelegate(SettingsTitleItemDelegate(it.context.getString(R.string.tasks)))
            addDelegate(configureTasksAlertItem(SettingsTextItemDelegate(
                    it.context.getString(R.string.tasks),
                    ContextCompat.getDrawable(it.context, R.drawable.ic_tasks),
                    ContextCompat.getDrawable(it.context, R.drawable.ic_right_arrow_borderles_grey))))
            addDelegate(SettingsTitleItemDelegate(it.context.getString(R.string.webforms)))
            addDelegate(configureWebformAlertItem(SettingsSwitchItemDelegate(
                    it.context.getString(R.string.response_assignee_change),
                    ContextCompat.getDrawable(it.context, R.drawable.ic_webform_responses))))
            addDelegate(configureNewResponseChangeAlertItem(SettingsSwitchItemDelegate(
                    it.context.getString(R.string.new_webform_response),
                    ContextCompat.getDrawable(it.context, R.drawable.ic_webform_response))))
            addDelegate(SettingsEmptyItemDelegate())
        }.let { adapter -> it.adapter = adapter }
    }
    /**
     * isLoading drives the group's visibility through the RxBinding consumer, which shows the
     * group for true and hides it with GONE for false; distinctUntilChanged skips repeated values.
     */
    private var groupProgress: Group by didSet<Group> {
        states
                .map { state -> state.isLoading }
                .distinctUntilChanged()
                .subscribe(it.visibility())
                .addTo(disposeBag)
    }

    /**
     * Holds the snackbar currently shown so that a later state or onPause can dismiss it; it is
     * null when no snackbar is kept.
     */
    private var notificationsError: Snackbar? = null

    /**
     * Base
     */

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
            inflater.inflate(R.layout.fragment_notifications, container, false)

    /**
     * Each assignment runs its didSet block at once, so all view subscriptions exist before the
     * error subscription is added.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_notifications)
        formView = rootView.findViewById(R.id.recyclerview_notifications_form)
        groupProgress = rootView.findViewById(R.id.group_notifications_loading)

        configureNotifications(rootView)
    }

    /**
     * The error subscription stays active after pause. Because it filters on error equality, the
     * same error will not show again on resume; only a different error, or null followed by an
     * error, produces a new snackbar.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * Configuration
     */

    private fun configureNotifications(view: View) {
        // Errors are compared with equals. For the states (error=null), (error=E), (error=E,
        // isLoading=false), only the second reaches subscribe, so E is shown once.
        states
            .distinctUntilChanged { previousState, state -> previousState.error == state.error }
            .subscribe { viewModel ->
                if (viewModel.error != null && view.isShown) {
                    // The message comes from AppError.messageError; the generic string is used
                    // when the error is not an AppError or its messageError is null.
                    val errorMessage = (viewModel.error as? AppError)
                        ?.messageError
                        ?: view.resources.getString(R.string.something_went_wrong_error)
                    // Indefinite length, so it stays until the error clears or onPause dismisses
                    // it. A new error replaces the snackbar shown.
                    notificationsError?.dismiss()
                    Snackbar.make(view, errorMessage, Snackbar.LENGTH_INDEFINITE).apply {
                        show()
                        // The reference is kept so it can be dismissed later.
                        notificationsError = this
                    }
                } else {
                    // Runs when the error is null or the root view is not shown.
                    notificationsError?.dismiss()
                    // Cleared so that onPause and the next error do not dismiss a snackbar that is
                    // no longer shown.
                    notificationsError = null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Form configuration
     */

    private fun configureAllowNotificationsItem(item: SettingsSwitchItemDelegate): SettingsSwitchItemDelegate {

        // Values

        item.values
                .distinctUntilChanged()
                .withLatestFrom(states)
                .filter { (value, state) -> value != state.notificationAlert }
                .map { (value) -> UiEvent.NotificationAlertChanged(value) }
                .subscribe(uiEvents)
                .addTo(disposeBag)

        // States

        states
            .map { it.notificationAlert }
            .distinctUntilChanged()
            .subscribe(item.values)
            .addTo(disposeBag)

        // The allow-notifications switch is bound in both directions here, using the echo filter
        // traced in formView.
        return item
    }

    /**
     * Taps become ActivitiesClicked. The count is shown as text, so activitiesCount 3 becomes "3",
     * and distinctUntilChanged compares the strings.
     */
    private fun configureActivitiesItem(item: SettingsTextItemDelegate): SettingsTextItemDelegate {

        // Clicks

        item.clicks
                .map { UiEvent.ActivitiesClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)

        // Values

        states
                .map { it.activitiesCount.toString() }
                .distinctUntilChanged()
                .subscribe(item.values)
                .addTo(disposeBag)

        return item
    }

    /**
     * The same pattern as the activities row: taps emit DailyAlertClicked and dailyAlertCount is
     * shown as text.
     */
    private fun configureDailyAlertItem(item: SettingsTextItemDelegate): SettingsTextItemDelegate {

        // Clicks

        item.clicks
                .map { UiEvent.DailyAlertClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)

        // Values

        states
            .map { it.dailyAlertCount.toString() }
            .distinctUntilChanged()
            .subscribe(item.values)
            .addTo(disposeBag)

        return item
    }

    /**
     * Taps emit TasksClicked and taskCount is shown as text; the row title reuses the string of
     * the section header above it.
     */
    private fun configureTasksAlertItem(item: SettingsTextItemDelegate): SettingsTextItemDelegate {

        // Clicks

        item.clicks
                .map { UiEvent.TasksClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)

        // Values

        states
            .map { it.taskCount.toString() }
            .distinctUntilChanged()
            .subscribe(item.values)
            .addTo(disposeBag)

        return item
    }

    /**
     * The messageAlert switch is bound both ways. Values equal to the latest state are dropped, so
     * only user toggles emit MessageAlertChanged.
     */
    private fun configureMessageAlertItem(item: SettingsSwitchItemDelegate): SettingsSwitchItemDelegate {

        // Values

        item.values
                .distinctUntilChanged()
                .withLatestFrom(states)
                .filter { (value, state) -> value != state.messageAlert }
                .map { (value) -> UiEvent.MessageAlertChanged(value) }
                .subscribe(uiEvents)
                .addTo(disposeBag)

        // States

        states
                .map { it.messageAlert }
                .distinctUntilChanged()
                .subscribe(item.values)
                .addTo(disposeBag)

        return item
    }

    /**
     * The watchedEmailAlert switch follows the same two-way pattern; a toggle that differs from
     * the latest state emits WatchedEmailAlertChanged.
     */
    private fun configureWatchedEmailAlertItem(item: SettingsSwitchItemDelegate): SettingsSwitchItemDelegate {

        // Values

        item.values
                .distinctUntilChanged()
                .withLatestFrom(states)
                .filter { (value, state) -> value != state.watchedEmailAlert }
                .map { (value) -> UiEvent.WatchedEmailAlertChanged(value) }
                .subscribe(uiEvents)
                .addTo(disposeBag)

        // States

        states
                .map { it.watchedEmailAlert }
                .distinctUntilChanged()
                .subscribe(item.values)
                .addTo(disposeBag)

        return item
    }

    /**
     * The webformAlert switch follows the same two-way pattern and emits WebformAlertChanged on
     * user toggles.
     */
    private fun configureWebformAlertItem(item: SettingsSwitchItemDelegate): SettingsSwitchItemDelegate {

        // Values

        item.values
                .distinctUntilChanged()
                .withLatestFrom(states)
                .filter { (value, state) -> value != state.webformAlert }
                .map { (value) -> UiEvent.WebformAlertChanged(value) }
                .subscribe(uiEvents)
                .addTo(disposeBag)

        // States

        states
                .map { it.webformAlert }
                .distinctUntilChanged()
                .subscribe(item.values)
                .addTo(disposeBag)

        return item
    }

    /**
     * The newResponseAlert switch follows the same two-way pattern and emits
     * NewResponseAlertChanged on user toggles.
     */
    private fun configureNewResponseChangeAlertItem(item: SettingsSwitchItemDelegate): SettingsSwitchItemDelegate {

        // Values

        item.values
                .distinctUntilChanged()
                .withLatestFrom(states)
                .filter { (value, state) -> value != state.newResponseAlert }
                .map { (value) -> UiEvent.NewResponseAlertChanged(value) }
                .subscribe(uiEvents)
                .addTo(disposeBag)

        // States

        states
                .map { it.newResponseAlert }
                .distinctUntilChanged()
                .subscribe(item.values)
                .addTo(disposeBag)

        return item
    }

    /**
     * Types
     */

    data class ViewModel(
            val notificationAlert: Boolean,
            val messageAlert: Boolean,
            val watchedEmailAlert: Boolean,
            val webformAlert: Boolean,
            val newResponseAlert: Boolean,
            val activitiesCount: Int,
            val dailyAlertCount: Int,
            val taskCount: Int,
            val isLoading: Boolean,
            val error: Throwable?
    )

    /**
     * Click events are objects with no payload, while switch events carry the new Boolean value
     * taken from the row.
     */
    sealed class UiEvent {
        data object BackClicked : UiEvent()
        data class NotificationAlertChanged(val value: Boolean) : UiEvent()
        data class MessageAlertChanged(val value: Boolean) : UiEvent()
        data class WatchedEmailAlertChanged(val value: Boolean) : UiEvent()
        data class WebformAlertChanged(val value: Boolean) : UiEvent()
        data class NewResponseAlertChanged(val value: Boolean) : UiEvent()
        data object ActivitiesClicked : UiEvent()
        data object DailyAlertClicked : UiEvent()
        data object TasksClicked : UiEvent()
    }
}

/**
 * Property that must be set before it is read and runs [onSet] with every new value.
 */
private inline fun <T : Any> didSet(crossinline onSet: (T) -> Unit): ReadWriteProperty<Any?, T> =
        object : ReadWriteProperty<Any?, T> {
            // The value stays null until the first assignment, which is how getValue detects a
            // read before set.
            private var value: T? = null

            // Reading toolbar, formView or groupProgress before bindViews assigns them throws here
            // rather than returning null.
            override fun getValue(thisRef: Any?, property: KProperty<*>): T =
                    value ?: throw IllegalStateException("Property " + property.name + " should be initialized before get.")

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
                // The value is stored before onSet runs, so reading the property inside the
                // callback already returns the new value.
                this.value = value
                onSet(value)
            }
        }
