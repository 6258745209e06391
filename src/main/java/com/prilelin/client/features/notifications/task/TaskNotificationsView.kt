/*
 * Builds the task notification settings screen: a toolbar, a form list with a due-time row and an
 * assignee-change switch, a loading overlay, an error snackbar and a bottom dialog holding a time
 * picker. Rendering comes from the states stream and user input is pushed into uiEvents as UiEvent
 * values. Most wiring runs inside didSet delegates that fire when bindViews assigns each found
 * view, so bindViews must follow createView. Every subscription is added to disposeBag. The
 * assignee switch both shows state and reports changes, and a filter keeps values that already
 * match the state from becoming events.
 */
package com.prilelin.client.features.notifications.task

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.didSet
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.delegates.SettingsEmptyItemDelegate
import com.prilelin.client.common.platform.form.delegates.SettingsLabelItemDelegate
import com.prilelin.client.common.platform.form.delegates.SettingsSwitchItemDelegate
import com.prilelin.client.common.platform.form.delegates.SettingsTextItemDelegate
import com.prilelin.client.common.platform.recyclerview.timePickerDelegate
import com.prilelin.client.common.platform.recyclerview.TimePickerItem
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.SettingsLineDividerItemDecoration
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.datetime.formatAlertTime
import com.prilelin.client.domain.errors.AppError
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import kotlinx.splitTime

/**
 * activity is used only to install the toolbar. fragmentManager hosts the time dialog.
 */
class TaskNotificationsView(activity: AppCompatActivity, private val fragmentManager: FragmentManager) :
    MviCoreView<TaskNotificationsView.UiEvent, TaskNotificationsView.ViewModel>() {

    /**
     * NotificationDueTaskTimeChanged carries the time string from formatAlertTime plus the
     * picker's never flag. NotificationDueTaskTimeHidden is sent when the dialog is cancelled.
     */
    sealed class UiEvent {
        data object BackClicked : UiEvent()
        data object NotificationDueTaskTimeClicked : UiEvent()
        data object NotificationDueTaskTimeHidden : UiEvent()
        data class NotificationDueTaskTimeChanged(val time: String, val never: Boolean) : UiEvent()
        data class AssigneeChangeAlertChanged(val value: Boolean) : UiEvent()
    }

    /**
     * When dueTaskAlert is false, the time row shows the never string and the picker starts with
     * never set. A non-null error shows the snackbar, and alertDueTaskTimeVisible opens or closes
     * the dialog.
     */
    data class ViewModel(
        val dueTaskAlert: Boolean,
        val dueTaskAlertTime: String,
        val alertDueTaskTimeVisible: Boolean,
        val taskAssigneeAlert: Boolean,
        val isLoading: Boolean,
        val error: Throwable?
    )

    /**
     * Runs once the toolbar is assigned in bindViews. Navigation taps become BackClicked.
     */
    private var toolbar: Toolbar by didSet {
        activity.setSupportActionBar(it)
        it.title = activity.getString(R.string.tasks)
        it.navigationClicks()
            .map { UiEvent.BackClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    private var formView: androidx.recyclerview.widget.RecyclerView by didSet {
        // Existing decorations are cleared before the divider is added, so assigning the list
        // again does not stack dividers. Item animations are turned off.
        it.removeItemDecorations()
        it.itemAnimator = null
        it.addItemDecoration(SettingsLineDividerItemDecoration())

        // The adapter is added to disposeBag so it is released with the view. Delegates are
        // registered in this order: spacer, due-time text, its label, assignee switch, its label.
        val adapter = FormAdapter()
        adapter.addTo(disposeBag)
        adapter.addDelegate(SettingsEmptyItemDelegate())
        adapter.addDelegate(
            configureDueTaskAlertTimeItem(
                SettingsTextItemDelegate(it.context.getString(R.string.task_due_reminder)),
                it.context
            )
        )
        adapter.addDelegate(SettingsLabelItemDelegate(it.context.getString(R.string.task_due_reminder_description)))
        adapter.addDelegate(configureChangeAssigneeAlertItem(SettingsSwitchItemDelegate(it.context.getString(R.string.task_assignee_change))))
        adapter.addDelegate(SettingsLabelItemDelegate(it.context.getString(R.string.task_assignee_change_description)))
        it.adapter = adapter
    }

    private var groupProgress: Group by didSet {
        // isLoading drives the group's visibility. distinctUntilChanged skips repeated values.
        states
            .map { model -> model.isLoading }
            .distinctUntilChanged()
            .subscribe(it.visibility())
            .addTo(disposeBag)
    }

    /**
     * Kept so the snackbar can be dismissed on pause or when the error clears.
     */
    private var notificationsError: Snackbar? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_notifications)
        formView = rootView.findViewById(R.id.recyclerview_notifications_form)
        groupProgress = rootView.findViewById(R.id.group_notifications_loading)
        configureNotifications(rootView)
        configureNotificationDueTasksTimeDialog(rootView.context)
    }

    override fun onPause(owner: LifecycleOwner) {
        // Because configureNotifications reacts only to changes in error, the same error is not
        // shown again after resume.
        notificationsError?.dismiss()
        notificationsError = null
    }

    // Shows an indefinite snackbar while an error is present, hides it otherwise.
    private fun configureNotifications(view: View) {
        // Only changes to the error matter here. If the view is hidden when an error arrives, the
        // snackbar is not shown later unless the error value changes. A new error replaces the
        // one shown.
        states.distinctUntilChanged { old, new -> old.error == new.error }
            .subscribe { model ->
                if (model.error != null && view.isShown) {
                    // An AppError supplies its own message. Any other Throwable gets the generic
                    // error text.
                    val message = if (model.error is AppError) {
                        model.error.messageError
                    } else {
                        view.resources.getString(R.string.something_went_wrong_error)
                    }
                    notificationsError?.dismiss()
                    notificationsError = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE)
                    notificationsError?.show()
                } else {
                    notificationsError?.dismiss()
                    notificationsError = null
                }
            }
            .addTo(disposeBag)
    }

    private fun configureNotificationDueTasksTimeDialog(context: Context) {
        // The dialog and its adapter are created once per bindViews. The picker callback turns
        // hour and minute into a time string with formatAlertTime.
        val dialog = ListBottomDialogFragment()
        val adapter = HeterogeneousAdapter()
        adapter.addDelegate(
            timePickerDelegate { hour, minute, never ->
                uiEvents.accept(
                    UiEvent.NotificationDueTaskTimeChanged(
                        formatAlertTime(hour, minute),
                        never
                    )
                )
            }
        )
        // The picker item is rebuilt when the time string or dueTaskAlert changes, so its never
        // flag stays current.
        states
            .distinctUntilChanged { old, new -> old.dueTaskAlertTime == new.dueTaskAlertTime && old.dueTaskAlert == new.dueTaskAlert }
            .subscribe { model ->
                val (hour, minute) = model.dueTaskAlertTime.splitTime()
                // splitTime breaks the stored time string into hour and minute. The never flag is
                // the inverse of dueTaskAlert, so a disabled alert gives TimePickerItem(hour,
                // minute, true).
                adapter.setItems(listOf(TimePickerItem(hour, minute, model.dueTaskAlert.not())))
            }
            .addTo(disposeBag)
        dialog.setAdapter(adapter)

        // The dialog's own isVisible is checked so it is neither shown twice nor dismissed when
        // already hidden. It is shown under TAG_ALERT_TIME.
        states
            .map { model -> model.alertDueTaskTimeVisible }
            .distinctUntilChanged()
            .subscribe { isVisible ->
                if (isVisible && dialog.isVisible.not()) {
                    dialog.show(fragmentManager, TAG_ALERT_TIME)
                } else if (isVisible.not() && dialog.isVisible) {
                    dialog.dismiss()
                }
            }
            .addTo(disposeBag)

        // Cancelling the dialog sends Hidden. If alertDueTaskTimeVisible stayed true in the state,
        // distinctUntilChanged would drop the next true, and the dialog could not reopen.
        dialog.cancelListener = {
            uiEvents.accept(UiEvent.NotificationDueTaskTimeHidden)
        }
    }

    private fun configureDueTaskAlertTimeItem(
        delegate: SettingsTextItemDelegate,
        context: Context
    ): SettingsTextItemDelegate {
        // A tap only asks for the dialog. The new time comes back through the picker callback.
        delegate.clicks
            .map { UiEvent.NotificationDueTaskTimeClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // The row shows the stored time when the alert is on, otherwise the never string.
        // distinctUntilChanged avoids pushing the same text again.
        states
            .map { model ->
                if (model.dueTaskAlert) {
                    model.dueTaskAlertTime
                } else {
                    context.getString(R.string.never)
                }
            }
            .distinctUntilChanged()
            .subscribe(delegate.values)
            .addTo(disposeBag)
        return delegate
    }

    private fun configureChangeAssigneeAlertItem(delegate: SettingsSwitchItemDelegate): SettingsSwitchItemDelegate {
        // Each switch value is checked against the latest state, and only values that differ
        // become events. For example, with taskAssigneeAlert true, toggling off emits
        // AssigneeChangeAlertChanged(false). Any value equal to the state's own value is dropped.
        delegate.values
            .distinctUntilChanged()
            .withLatestFrom(states)
            .filter { (value, model) -> value != model.taskAssigneeAlert }
            .map { (value, _) -> UiEvent.AssigneeChangeAlertChanged(value) }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // The state's value is pushed into the switch, so it follows the model.
        states
            .map { model -> model.taskAssigneeAlert }
            .distinctUntilChanged()
            .subscribe(delegate.values)
            .addTo(disposeBag)
        return delegate
    }

    private companion object {
        /**
         * Fragment tag under which the time dialog is shown in fragmentManager.
         */
        const val TAG_ALERT_TIME = "tag:alert_time"
    }
}
