/*
 * Drives the daily-alert settings screen as an MVI view. It turns each ViewModel state from
 * `states` into a settings list, a loading indicator, an error snackbar and two bottom-sheet
 * dialogs, and turns toolbar, row, dialog and picker input into UiEvent values pushed to
 * `uiEvents`. `bindViews` assigns the view properties, and each property's didSet block subscribes
 * to `states` when assigned. Every subscription goes into `disposeBag`. Dialogs open and close
 * from state flags, and cancelling one sends a Hidden event so the state can drop its flag.
 */
package com.prilelin.client.features.notifications.dailyalert

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.delegates.SettingsEmptyItemDelegate
import com.prilelin.client.common.platform.form.delegates.SettingsLabelItemDelegate
import com.prilelin.client.common.platform.form.delegates.SettingsTextItemDelegate
import com.prilelin.client.common.platform.recyclerview.TimePickerItem
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.CommonHorizontalListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.decorations.SettingsLineDividerItemDecoration
import com.prilelin.client.common.platform.recyclerview.timePickerDelegate
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.datetime.formatAlertTime
import com.prilelin.client.domain.entities.WorkdayType
import com.prilelin.client.domain.errors.AppError
import io.reactivex.rxkotlin.addTo
import com.prilelin.client.common.platform.didSet
import kotlinx.splitTime

/**
 * The activity is used only by the toolbar's didSet block, and the fragment manager is used to
 * show both dialogs.
 */
class DailyAlertNotificationsView(
    activity: AppCompatActivity,
    private val fragmentManager: FragmentManager
) : MviCoreView<DailyAlertNotificationsView.UiEvent, DailyAlertNotificationsView.ViewModel>() {

    /**
     * `dailyAlertWorkdays` holds WorkdayType ordinals: the workdays dialog checks `ordinal in`
     * this list and the row maps each value through `WorkdayType.of`.
     */
    data class ViewModel(
        val dailyAlert: Boolean,
        val dailyAlertTime: String,
        val dailyAlertWorkdays: List<Int>,
        val dailyAlertWorkdaysVisible: Boolean,
        val dailyTimeVisible: Boolean,
        val isLoading: Boolean,
        val error: Throwable?
    )

    /**
     * Clicked events ask for a dialog to open, Hidden events report that the user cancelled it,
     * and Changed events carry an edit.
     */
    sealed class UiEvent {
        data object BackClicked : UiEvent()

        /**
         * `never` is the picker's delete flag, and `time` is the picked hour and minutes passed
         * through `formatAlertTime`.
         */
        data class NotificationDailyTimeChanged(val time: String, val never: Boolean) :
            UiEvent()

        data object NotificationDailyTimeClicked : UiEvent()
        data object NotificationDailyTimeHidden : UiEvent()

        data object DailyAlertWorkdaysClicked : UiEvent()
        data object DailyAlertWorkdaysHidden : UiEvent()

        /**
         * `checked` is the label's state after the click toggled it, not before.
         */
        data class DailyAlertWorkdaysChanged(val day: WorkdayType, val checked: Boolean) :
            UiEvent()
    }

    /**
     * One item per WorkdayType entry in the workdays dialog, checked when the state lists that
     * entry's ordinal.
     */
    data class WorkdayItem(val day: WorkdayType, val isChecked: Boolean) :
        HeterogeneousAdapter.Item

    /**
     * Tags passed to `show` on the fragment manager, one per dialog.
     */
    private companion object {
        const val TAG_ALERT_TIME = "tag:alert_time"
        const val TAG_WORKDAYS = "tag:workdays"
    }

    /**
     * The error snackbar now on screen. It is kept so it can be dismissed when the error clears,
     * when a new error replaces it, or on pause.
     */
    private var notificationsError: Snackbar? = null

    /**
     * The block runs on the assigned toolbar: it becomes the support action bar, and each
     * navigation click becomes BackClicked.
     */
    private var toolbar: Toolbar by didSet {
        activity.setSupportActionBar(this)
        title = activity.getString(R.string.daily_alert)

        navigationClicks()
            .map { UiEvent.BackClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * Existing decorations are removed before the divider is added, so assigning a list twice does
     * not stack dividers.
     */
    private var formView: RecyclerView by didSet {
        removeItemDecorations()
        itemAnimator = null

        addItemDecoration(SettingsLineDividerItemDecoration())

        // The adapter goes into `disposeBag`, so it is disposed together with the view's
        // subscriptions.
        val adapter = FormAdapter()
        adapter.addTo(disposeBag)
        adapter.addDelegate(SettingsEmptyItemDelegate())
        // Both text rows are configured before they are added, so their click and value streams
        // are already subscribed.
        adapter.addDelegate(
            configureDailyAlertTimeItem(
                SettingsTextItemDelegate(context.getString(R.string.daily_alert)),
                context
            )
        )
        adapter.addDelegate(SettingsLabelItemDelegate(context.getString(R.string.daily_alert_reminder_description)))
        adapter.addDelegate(
            configureDailyAlertWorkdaysItem(
                SettingsTextItemDelegate(context.getString(R.string.workdays))
            )
        )
        adapter.addDelegate(SettingsLabelItemDelegate(context.getString(R.string.workdays_description)))

        this.adapter = adapter
    }

    /**
     * The loading group is visible exactly while `isLoading` is true, and distinctUntilChanged
     * skips states that do not change it.
     */
    private var groupProgress: Group by didSet {
        states
            .map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(visibility())
            .addTo(disposeBag)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    /**
     * Each assignment runs that property's didSet wiring. The three configure calls then subscribe
     * the snackbar and both dialogs.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_notifications)
        formView = rootView.findViewById(R.id.recyclerview_notifications_form)
        groupProgress = rootView.findViewById(R.id.group_notifications_loading)

        configureNotifications(rootView)
        configureNotificationDailyTimeDialog()
        configureWorkdaysDialog()
    }

    /**
     * The snackbar is indefinite, so it is dismissed here and the reference cleared, so the next
     * error starts fresh.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * States pass only when `error` differs by equality from the previous one. An equal error in a
     * later state neither re-shows nor dismisses the snackbar.
     */
    private fun configureNotifications(view: View) {
        states
            .distinctUntilChanged { old, new -> old.error == new.error }
            .subscribe { viewModelError ->
                val error = viewModelError.error
                // An error that arrives while the view is not shown falls through to the dismiss
                // branch and is not displayed.
                if (error != null && view.isShown) {
                    // A second error while a snackbar is visible replaces it rather than stacking
                    // a new one.
                    notificationsError?.dismiss()
                    // AppError supplies its own message, and any other Throwable gets the generic
                    // text.
                    val message = if (error is AppError) {
                        error.messageError
                    } else {
                        view.resources.getString(R.string.something_went_wrong_error)
                    }

                    val snackBar =
                        Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE)
                    snackBar.show()

                    notificationsError = snackBar
                    return@subscribe
                }
                // Reached when the error is cleared or the view is not shown.
                notificationsError?.dismiss()
                notificationsError = null
            }
            .addTo(disposeBag)
    }

    private fun configureNotificationDailyTimeDialog() {
        val dailyTimeDialogFragment = ListBottomDialogFragment()

        val adapter = HeterogeneousAdapter()
        // The picker callback reports hour and minutes formatted through `formatAlertTime`, with
        // its delete flag as `never`.
        adapter.addDelegate(
            timePickerDelegate { hour, minutes, delete ->
                uiEvents.accept(
                    UiEvent.NotificationDailyTimeChanged(
                        formatAlertTime(hour, minutes),
                        delete
                    )
                )
            }
        )

        // The picker item is rebuilt only when `dailyTimeVisible` flips, so each opening starts
        // from the stored time. For example, with `dailyAlert` false the picker starts with delete
        // set.
        states
            .distinctUntilChanged { old, new -> old.dailyTimeVisible == new.dailyTimeVisible }
            .subscribe {
                val hour = it.dailyAlertTime.splitTime().first
                val minute = it.dailyAlertTime.splitTime().second
                val delete = !it.dailyAlert
                adapter.items = listOf(TimePickerItem(hour, minute, delete))
            }
            .addTo(disposeBag)

        dailyTimeDialogFragment.setAdapter(adapter)

        states
            .map { it.dailyTimeVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                if (visible && !dailyTimeDialogFragment.isVisible) {
                    dailyTimeDialogFragment.show(fragmentManager, TAG_ALERT_TIME)
                } else if (visible == false && dailyTimeDialogFragment.isVisible) {
                    dailyTimeDialogFragment.dismiss()
                }
            }
            .addTo(disposeBag)

        // Cancelling sends NotificationDailyTimeHidden so the state can reset `dailyTimeVisible`.
        // While that flag stays true, distinctUntilChanged lets no new show through.
        dailyTimeDialogFragment.cancelListener = {
            uiEvents.accept(UiEvent.NotificationDailyTimeHidden)
        }
    }

    private fun configureWorkdaysDialog() {
        val workdaysDialogFragment = ListBottomDialogFragment()
        // The workday chips are laid out in a horizontal row with padding.
        with(workdaysDialogFragment) {
            addItemDecoration(CommonHorizontalListPaddingDecoration(12, 32))
            setLayoutOrientation(LinearLayout.HORIZONTAL)
        }

        val adapter = HeterogeneousAdapter()
        adapter.addDelegate(
            adapterDelegate<WorkdayItem, HeterogeneousAdapter.Item>(R.layout.item_workday) {

                val labelView =
                    findViewById<CheckedTextView>(R.id.textview_itemworkday_label)

                bind {
                    // The label shows the enum constant's name as is.
                    labelView.text = item.day.name
                    labelView.isChecked = item.isChecked

                    // A click flips the label on screen first, then emits the new value. The
                    // subscription goes into `disposeBag`.
                    itemView.clicks()
                        .map {
                            labelView.isChecked = !labelView.isChecked
                            labelView.isChecked
                        }
                        .subscribe { checked ->
                            val day = item.day
                            uiEvents.accept(UiEvent.DailyAlertWorkdaysChanged(day, checked))
                        }
                        .addTo(disposeBag)
                }
            }
        )

        // Items are rebuilt only when the workday list changes. For example, [0, 2] checks the
        // first and third WorkdayType entries and leaves the rest unchecked.
        states
            .distinctUntilChanged { old, new -> old.dailyAlertWorkdays == new.dailyAlertWorkdays }
            .subscribe { model ->
                adapter.items = WorkdayType.entries
                    .map { WorkdayItem(it, it.ordinal in model.dailyAlertWorkdays) }
            }
            .addTo(disposeBag)

        workdaysDialogFragment.setAdapter(adapter)

        states
            .map { it.dailyAlertWorkdaysVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                if (visible && !workdaysDialogFragment.isVisible) {
                    // Same show and dismiss guard as the time dialog, keyed on
                    // `dailyAlertWorkdaysVisible`.
                    workdaysDialogFragment.show(fragmentManager, TAG_WORKDAYS)
                } else if (visible == false && workdaysDialogFragment.isVisible) {
                    workdaysDialogFragment.dismiss()
                }
            }
            .addTo(disposeBag)

        // Cancelling sends DailyAlertWorkdaysHidden, for the same reason as the time dialog's
        // listener.
        workdaysDialogFragment.cancelListener = {
            uiEvents.accept(UiEvent.DailyAlertWorkdaysHidden)
        }
    }

    /**
     * Row clicks become NotificationDailyTimeClicked. The row's value is the stored time while the
     * alert is on, and the "never" string otherwise, so the time is hidden when the alert is off.
     */
    private fun configureDailyAlertTimeItem(
        item: SettingsTextItemDelegate,
        context: Context
    ): SettingsTextItemDelegate {
        item.clicks
            .map<UiEvent> { UiEvent.NotificationDailyTimeClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        states
            .map { state ->
                if (state.dailyAlert) {
                    state.dailyAlertTime
                } else {
                    context.getString(R.string.never)
                }
            }
            .distinctUntilChanged()
            .subscribe(item.values)
            .addTo(disposeBag)

        return item
    }

    /**
     * Row clicks become DailyAlertWorkdaysClicked. The value joins the names of the listed
     * ordinals with ", " in list order, so [1, 0] shows the second entry's name first, and an
     * empty list shows an empty string.
     */
    private fun configureDailyAlertWorkdaysItem(
        item: SettingsTextItemDelegate
    ): SettingsTextItemDelegate {
        item.clicks
            .map<UiEvent> { UiEvent.DailyAlertWorkdaysClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        states
            .map { state ->
                state.dailyAlertWorkdays.joinToString(separator = ", ") { workday ->
                    WorkdayType.of(workday).name
                }
            }
            .distinctUntilChanged()
            .subscribe(item.values)
            .addTo(disposeBag)

        return item
    }
}
