/*
 * Renders the activity notification settings screen and turns user input into events, in MVI
 * style. Each ViewModel emitted on `states` drives the form rows, the progress group, the error
 * Snackbar and a bottom-sheet list for choosing how long before an alert fires. Clicks, switch
 * changes and dialog choices become UiEvent values pushed into `uiEvents`. `bindViews` must run on
 * the layout from `createView`: it assigns the three view properties, whose didSet blocks set up
 * their own subscriptions, and then subscribes the error and dialog streams. Every subscription,
 * and the form adapter itself, is added to `disposeBag`.
 */
package com.prilelin.client.features.notifications.activity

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
import com.prilelin.client.common.platform.recyclerview.adapters.NotificationTimeBeforeTypeItem
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.SettingsLineDividerItemDecoration
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.ActivityAlertType
import com.prilelin.client.domain.entities.AlertTimeBeforeType
import com.prilelin.client.domain.errors.AppError
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom

/**
 * `activity` is used only to set up the toolbar; `fragmentManager` hosts the time-before bottom
 * dialog.
 */
class ActivityNotificationsView(
    activity: AppCompatActivity,
    private val fragmentManager: FragmentManager
) : MviCoreView<ActivityNotificationsView.UiEvent, ActivityNotificationsView.ViewModel>() {

    /**
     * The error Snackbar now on screen, or null when no error is shown.
     */
    private var notificationsError: Snackbar? = null

    /**
     * The assigned toolbar becomes the support action bar, and each navigation click is sent as
     * BackClicked.
     */
    private var toolbar: Toolbar by didSet {
        activity.setSupportActionBar(it)
        it.title = activity.getString(R.string.activities)
        it.navigationClicks()
            .map { UiEvent.BackClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    private var formView: RecyclerView by didSet {
        // Existing decorations are removed first, so assigning the RecyclerView again does not
        // stack a second divider decoration.
        it.removeItemDecorations()
        it.itemAnimator = null
        it.addItemDecoration(SettingsLineDividerItemDecoration())

        // Rows are added in pairs: a configured row, then its description label. Each configure*
        // call wires its clicks and state subscriptions before the delegate reaches the adapter.
        it.adapter = FormAdapter().apply {
            addTo(disposeBag)
            addDelegate(SettingsEmptyItemDelegate())

            //region Calls alerts

            addDelegate(
                configureCallsNotificationsItem(
                    SettingsTextItemDelegate(
                        label = it.context.getString(R.string.call_reminder)
                    )
                )
            )
            addDelegate(
                SettingsLabelItemDelegate(
                    label = it.context.getString(R.string.call_reminder_description)
                )
            )

            //endregion

            //region Activities alerts

            addDelegate(
                configureActivitiesNotificationsItem(
                    SettingsTextItemDelegate(
                        label = it.context.getString(R.string.custom_activity_reminder)
                    )
                )
            )
            addDelegate(
                SettingsLabelItemDelegate(
                    label = it.context.getString(R.string.custom_activity_reminder_description)
                )
            )

            //endregion

            //region Event alerts

            addDelegate(
                configureEventsNotificationsItem(
                    SettingsTextItemDelegate(
                        label = it.context.getString(R.string.event_reminder)
                    )
                )
            )
            addDelegate(
                SettingsLabelItemDelegate(
                    label = it.context.getString(R.string.event_reminder_description)
                )
            )

            //endregion

            //region Follow up after event

            addDelegate(
                configureFollowUpAfterEventsItem(
                    SettingsSwitchItemDelegate(
                        label = it.context.getString(R.string.event_followup_reminder)
                    )
                )
            )
            addDelegate(
                SettingsLabelItemDelegate(
                    label = it.context.getString(R.string.event_followup_reminder_description)
                )
            )

            //endregion
        }
    }

    /**
     * The group's visibility follows `isLoading`, and distinctUntilChanged skips repeated equal
     * flags.
     */
    private var groupProgress: Group by didSet {
        states
            .map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(it.visibility())
            .addTo(disposeBag)
    }

    /**
     * The view is inflated without attaching it to `container`; the caller does the attaching.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_notifications)
        formView = rootView.findViewById(R.id.recyclerview_notifications_form)
        groupProgress = rootView.findViewById(R.id.group_notifications_loading)

        // These run after the view properties are assigned, because they read `rootView` and its
        // context directly.
        configureNotifications(rootView)
        configureNotificationTimeBeforeDialog(rootView.context)
    }

    /**
     * The Snackbar is LENGTH_INDEFINITE, so it is dismissed here to keep it from outliving the
     * pause. It is set to null so no stale Snackbar is kept for the next error.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * States pass only when `error` stops being equal to the previous one. For example, errors e1,
     * e1 then null show one Snackbar and then dismiss it.
     */
    private fun configureNotifications(view: View) {
        states
            .distinctUntilChanged { old, new -> old.error == new.error }
            .subscribe {
                // Dismisses instead of showing when the error is cleared or the view is off screen.
                // A new error that arrives while one is visible replaces the current Snackbar
                // rather than stacking a second.
                if (it.error == null || view.isShown.not()) {
                    notificationsError?.dismiss()
                    notificationsError = null
                } else {
                    // An AppError supplies its own message; any other Throwable falls back to a
                    // generic string resource.
                    val message = when (it.error) {
                        is AppError -> it.error.messageError
                        else -> view.resources.getString(R.string.something_went_wrong_error)
                    }
                    notificationsError?.dismiss()
                    notificationsError =
                        Snackbar.make(
                            view,
                            message,
                            Snackbar.LENGTH_INDEFINITE
                        )
                    notificationsError?.show()
                }
            }
            .addTo(disposeBag)
    }

    /**
     * The dialog and its adapter are built once per bind. There is one row per AlertTimeBeforeType
     * entry, in declaration order.
     */
    private fun configureNotificationTimeBeforeDialog(context: Context) {
        val fragment = ListBottomDialogFragment()
        val adapter = SimpleTextAdapter<NotificationTimeBeforeTypeItem>().apply {
            val items = AlertTimeBeforeType.entries.map {
                val title = when (it) {
                    // Never is shown by its name alone; every other entry gets the localized
                    // "before" word appended, so an entry prints as "<entry> before".
                    AlertTimeBeforeType.Never -> it.toString()
                    else -> "$it ${context.getString(R.string.before)}"
                }
                NotificationTimeBeforeTypeItem(it, title)
            }
            acceptItems(items)
            // Picking an item only emits an event; the sheet closes later, when the state sets
            // `alertTimeBeforeVisible` to false.
            itemClickListener = { item -> uiEvents.accept(UiEvent.NotificationTimeBeforeChanged(item.type)) }
        }
        fragment.setAdapter(adapter)

        states
            .map { it.alertTimeBeforeVisible }
            .distinctUntilChanged()
            .subscribe {
                // The isVisible checks stop a second show of a visible fragment and a dismiss of
                // one that is not shown.
                if (it && fragment.isVisible.not()) {
                    fragment.show(fragmentManager, TAG_NOTIFICATION_TIME_BEFORE)
                } else if (it.not() && fragment.isVisible) {
                    fragment.dismiss()
                }
            }
            .addTo(disposeBag)

        // Cancelling lets the state clear `alertTimeBeforeVisible`. While it stays true,
        // distinctUntilChanged filters the next true, so the sheet could not be shown again.
        fragment.cancelListener = { uiEvents.accept(UiEvent.NotificationTimeBeforeHidden) }
    }

    /**
     * A tap asks to open the time-before choice for Event alerts, and the current label from state
     * is pushed into the row. The calls and activities methods below differ only in the alert type
     * and the state field they read.
     */
    private fun configureEventsNotificationsItem(delegate: SettingsTextItemDelegate): SettingsTextItemDelegate {
        delegate.clicks
            .map { UiEvent.NotificationTimeBeforeClicked(ActivityAlertType.Event) }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        states
            .map { it.eventAlertTimeBefore }
            .distinctUntilChanged()
            .subscribe(delegate.values)
            .addTo(disposeBag)

        return delegate
    }

    /**
     * Same wiring as the events row, for Call alerts and `callAlertTimeBefore`.
     */
    private fun configureCallsNotificationsItem(delegate: SettingsTextItemDelegate): SettingsTextItemDelegate {
        delegate.clicks
            .map { UiEvent.NotificationTimeBeforeClicked(ActivityAlertType.Call) }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        states
            .map { it.callAlertTimeBefore }
            .distinctUntilChanged()
            .subscribe(delegate.values)
            .addTo(disposeBag)

        return delegate
    }

    /**
     * Same wiring as the events row, for Activity alerts and `activityAlertTimeBefore`.
     */
    private fun configureActivitiesNotificationsItem(delegate: SettingsTextItemDelegate): SettingsTextItemDelegate {
        delegate.clicks
            .map { UiEvent.NotificationTimeBeforeClicked(ActivityAlertType.Activity) }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        states
            .map { it.activityAlertTimeBefore }
            .distinctUntilChanged()
            .subscribe(delegate.values)
            .addTo(disposeBag)

        return delegate
    }

    /**
     * `delegate.values` carries both user toggles and values pushed from state, so echoes are
     * filtered out. If state is true and pushes true, the echoed true matches the latest state and
     * is dropped. If the user switches to false while state is still true,
     * FollowUpAfterEventsAlertChanged(false) is emitted. Nothing passes before `states` has
     * emitted once.
     */
    private fun configureFollowUpAfterEventsItem(delegate: SettingsSwitchItemDelegate): SettingsSwitchItemDelegate {
        delegate.values
            .distinctUntilChanged()
            .withLatestFrom(states)
            .filter { (value, viewModel) -> value != viewModel.followUpAfterEventAlert }
            .map { (value) -> UiEvent.FollowUpAfterEventsAlertChanged(value) }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        states
            .map { it.followUpAfterEventAlert }
            .distinctUntilChanged()
            .subscribe(delegate.values)
            .addTo(disposeBag)

        return delegate
    }

    /**
     * Rendered screen state. The three `...AlertTimeBefore` strings are ready-made row labels, and
     * `alertTimeBeforeVisible` controls the bottom dialog.
     */
    data class ViewModel(
        val activityAlertBefore: Boolean,
        val eventAlertTimeBefore: String,
        val callAlertTimeBefore: String,
        val activityAlertTimeBefore: String,
        val followUpAfterEventAlert: Boolean,
        val alertTimeBeforeVisible: Boolean,
        val isLoading: Boolean,
        val error: Throwable?
    )

    /**
     * Intents sent from this view on `uiEvents`.
     */
    sealed class UiEvent {
        data object BackClicked : UiEvent()

        /**
         * Sent when a time-before row is tapped; `type` names which alert row it was.
         */
        data class NotificationTimeBeforeClicked(
            val type: ActivityAlertType
        ) : UiEvent()

        /**
         * Sent with the option chosen in the bottom dialog.
         */
        data class NotificationTimeBeforeChanged(
            val type: AlertTimeBeforeType
        ) : UiEvent()

        data class FollowUpAfterEventsAlertChanged(val value: Boolean) : UiEvent()
        /**
         * Sent when the bottom dialog is cancelled without a choice.
         */
        data object NotificationTimeBeforeHidden : UiEvent()
    }

    private companion object {
        /**
         * Fragment tag used when showing the time-before dialog through `fragmentManager`.
         */
        const val TAG_NOTIFICATION_TIME_BEFORE = "tag:notification_time_before"
    }
}
