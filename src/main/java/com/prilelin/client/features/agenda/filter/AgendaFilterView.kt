/*
 * Renders the agenda filter screen and links it to a state stream. Each ViewModel emitted on
 * states is pushed into the toolbar, the filter list's items, a snackbar and a dialog, and user
 * input is turned into UiEvent values sent to uiEvents. bindViews must run first, because
 * assigning toolbar and listFilters through the didSet delegate is what sets up their
 * subscriptions. All subscriptions go into the shared disposeBag. Each switch item both receives
 * state and emits user changes through one values stream, so user values are compared with the
 * latest model before an event is sent.
 */
package com.prilelin.client.features.agenda.filter

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.delegates.ChoosableItemDelegate
import com.prilelin.client.common.platform.form.delegates.SwtichableCalendarsItemDelegate
import com.prilelin.client.common.platform.form.delegates.SwtichableItemDelegate
import com.prilelin.client.common.platform.recyclerview.decorations.FormListPaddingDecoration
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.CalendarEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.CalendarPermissionRequiredError
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Delegate that must be set before it is read and runs [onSet] on every assignment.
 */
private inline fun <T : Any> didSet(crossinline onSet: (T) -> Unit): ReadWriteProperty<Any?, T> =
        object : ReadWriteProperty<Any?, T> {
            // Null marks the unset state, which is why T is bounded to Any: a stored value can
            // never be mistaken for "not assigned".
            private var value: T? = null

            // Reading before the first assignment throws instead of returning a default, so
            // toolbar and listFilters are usable only after bindViews has set them.
            override fun getValue(thisRef: Any?, property: KProperty<*>): T =
                    value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

            // The value is stored before onSet runs, so the callback sees the new value through
            // the property. Every assignment reruns onSet, so assigning the same property twice
            // repeats its wiring and its subscriptions.
            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
                this.value = value
                onSet(value)
            }
        }

/**
 * The activity parameter is captured only by the toolbar delegate's callback, which installs the
 * toolbar as the support action bar.
 */
class AgendaFilterView(activity: AppCompatActivity) : MviCoreView<AgendaFilterView.UiEvent, AgendaFilterView.ViewModel>() {

    private var toolbar: Toolbar by didSet<Toolbar> { toolbar ->
        activity.setSupportActionBar(toolbar)
        // Every navigation click becomes BackClicked; the subscription ends when disposeBag is
        // disposed.
        toolbar.navigationClicks()
                .map { UiEvent.BackClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
    }
    /**
     * Existing decorations are removed first, so the padding decoration is not stacked on a list
     * that already has one.
     */
    private var listFilters: RecyclerView by didSet<RecyclerView> { list ->
        list.removeItemDecorations()
        // With no item animator, item rebinds caused by state changes appear without change
        // animations.
        list.itemAnimator = null
        list.addItemDecoration(FormListPaddingDecoration)
        // The adapter is added to disposeBag, so it is disposed together with the subscriptions
        // made by the configure methods.
        list.adapter = FormAdapter().apply {
            addTo(disposeBag)
            // Each configure method wires the delegate's streams to states and uiEvents and
            // returns the same instance, so it can be passed straight to addDelegate.
            addDelegate(configureNimbleCalendarItem(
                    item = SwtichableCalendarsItemDelegate(label = list.context.getString(R.string.show_nimble_calendar))
            ))
            addDelegate(configurePhoneCalendarItem(
                    item = SwtichableCalendarsItemDelegate(label = list.context.getString(R.string.show_phone_calendar))
            ))
            addDelegate(configureShowTasksItem(
                    item = SwtichableItemDelegate(label = list.context.getString(R.string.show_tasks))
            ))
            addDelegate(configureShowCallsItem(
                    item = SwtichableItemDelegate(label = list.context.getString(R.string.show_calls))
            ))
            addDelegate(configureShowEventsItem(
                    item = SwtichableItemDelegate(label = list.context.getString(R.string.show_events))
            ))
            addDelegate(configureShowCustomActivitiesItem(
                    item = SwtichableItemDelegate(label = list.context.getString(R.string.show_custom_activities))
            ))
            addDelegate(configureAssignedToItem(
                    item = ChoosableItemDelegate(
                            endIcon = ContextCompat.getDrawable(list.context, R.drawable.ic_right_arrow_borderles_grey),
                            label = list.context.getString(R.string.assigned_to),
                            hintText = list.context.getString(R.string.assigned_to)
                    )
            ))
            addDelegate(configureTaggedWithItem(
                    item = ChoosableItemDelegate(
                            endIcon = ContextCompat.getDrawable(list.context, R.drawable.ic_right_arrow_borderles_grey),
                            label = list.context.getString(R.string.tagged_with),
                            hintText = list.context.getString(R.string.tagged_with)
                    )
            ))
        }
    }

    /**
     * Holds the dialog currently shown so a later state can dismiss it; null when none is tracked.
     */
    private var emptyCalendarsDialog: AlertDialog? = null
    /**
     * Holds the snackbar shown for the current error so a new state or onPause can dismiss it.
     */
    private var notificationsError: Snackbar? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
            inflater.inflate(R.layout.fragment_agenda_filter, container, false)

    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_agendafilter)
        listFilters = rootView.findViewById(R.id.recyclerview_agendafilter)

        configureNotifications(rootView)
        configureEmptyCalendarsMessage(rootView.context)
    }

    /**
     * The snackbar is indefinite, so without this it would stay visible across the pause.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * distinctUntilChanged keyed on error means this block runs only when the error value changes,
     * not on every state. An error is shown only while the view is on screen; otherwise, and when
     * error is null, the else branch dismisses any current snackbar.
     */
    private fun configureNotifications(view: View) {
        states
                .distinctUntilChanged { model -> model.error }
                .subscribe { model ->
                    if (model.error != null && view.isShown) {
                        // The old snackbar is dismissed before a new one replaces the reference,
                        // so at most one is tracked and visible.
                        notificationsError?.dismiss()
                        // An AppError supplies its own messageError, the permission error gets a
                        // fixed string, and any other throwable gets a generic message.
                        val errorText = when (model.error) {
                            is AppError -> model.error.messageError
                            is CalendarPermissionRequiredError -> view.resources.getString(R.string.calendar_permissions_required_error)
                            else -> view.resources.getString(R.string.something_went_wrong_error)
                        }
                        // LENGTH_INDEFINITE keeps it up until a state with no or another error
                        // arrives, or onPause dismisses it.
                        Snackbar.make(view, errorText, Snackbar.LENGTH_INDEFINITE).also {
                            it.show()
                            notificationsError = it
                        }
                    } else {
                        notificationsError?.dismiss()
                        notificationsError = null
                    }
                }
                .addTo(disposeBag)
    }

    /**
     * Keyed on emptyCalendarsMessageVisible, so only flag changes get here: false to true shows
     * the dialog, true to false dismisses it.
     */
    private fun configureEmptyCalendarsMessage(context: Context) {
        states
                .distinctUntilChanged { model -> model.emptyCalendarsMessageVisible }
                .subscribe { model ->
                    if (model.emptyCalendarsMessageVisible && emptyCalendarsDialog?.isShowing != true) {
                        // The OK button and cancellation both send EmptyCalendarsMessageCanceled;
                        // an AlertDialog button click dismisses without calling the cancel
                        // listener, so one user action yields one event.
                        emptyCalendarsDialog = AlertDialog.Builder(context)
                                .setMessage(R.string.select_calendar_error)
                                .setPositiveButton(android.R.string.ok) { _, _ ->
                                    uiEvents.accept(UiEvent.EmptyCalendarsMessageCanceled)
                                }
                                .setOnCancelListener {
                                    // Reached by back press or touching outside, which close the
                                    // dialog without a button click.
                                    uiEvents.accept(UiEvent.EmptyCalendarsMessageCanceled)
                                }
                                .show()
                    } else {
                        // Also runs when the flag turns false after the user already closed the
                        // dialog; dismissing an already dismissed dialog has no effect.
                        emptyCalendarsDialog?.dismiss()
                        emptyCalendarsDialog = null
                    }
                }
                .addTo(disposeBag)
    }

    /**
     * Two-way binding for the first calendar switch. Because item.values is both fed from states
     * and observed here, state values come back through it; the filter drops them. Example:
     * model.showNimbleCalendar is true, state pushes true, the echo true equals the model and is
     * dropped; the user switches off, false differs from true, so ShowNimbleCalendarChanged(false)
     * is sent. withLatestFrom emits nothing until states has produced a model.
     */
    private fun configureNimbleCalendarItem(item: SwtichableCalendarsItemDelegate): SwtichableCalendarsItemDelegate {
        item.values
                .distinctUntilChanged()
                .withLatestFrom(states)
                .filter { (value, model) -> value != model.showNimbleCalendar }
                .map { (value, _) -> UiEvent.ShowNimbleCalendarChanged(value) }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        // Only changed flags are pushed, which limits the echoes the filter above has to drop.
        states
                .map { it.showNimbleCalendar }
                .distinctUntilChanged()
                .subscribe(item.values)
                .addTo(disposeBag)
        // Each calendar is paired with a Boolean; the list is pushed only when it differs from the
        // previous one by equals.
        states
                .map { it.calendars }
                .distinctUntilChanged()
                .subscribe(item.calendarValues)
                .addTo(disposeBag)
        // Each click pair of calendar and checked flag becomes a CalendarClicked event.
        item.calendarClicks
                .map { (calendar, isChecked) ->
                    UiEvent.CalendarClicked(calendar, isChecked)
                }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        return item
    }

    /**
     * Same binding and echo filter as the first calendar switch, but driven by showPhoneCalendar
     * and phoneCalendars and emitting PhoneCalendarClicked for calendar clicks.
     */
    private fun configurePhoneCalendarItem(item: SwtichableCalendarsItemDelegate): SwtichableCalendarsItemDelegate {
        item.values
                .distinctUntilChanged()
                .withLatestFrom(states)
                .filter { (value, model) -> value != model.showPhoneCalendar }
                .map { (value, _) -> UiEvent.ShowPhoneCalendarChanged(value) }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        states
                .map { it.showPhoneCalendar }
                .distinctUntilChanged()
                .subscribe(item.values)
                .addTo(disposeBag)
        states
                .map { it.phoneCalendars }
                .distinctUntilChanged()
                .subscribe(item.calendarValues)
                .addTo(disposeBag)
        item.calendarClicks
                .map { (calendar, isChecked) ->
                    UiEvent.PhoneCalendarClicked(calendar, isChecked)
                }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        return item
    }

    /**
     * Same echo filter on showTasks: a user value is sent as ShowTasksChanged only when it differs
     * from the latest model.
     */
    private fun configureShowTasksItem(item: SwtichableItemDelegate): SwtichableItemDelegate {
        item.values
                .distinctUntilChanged()
                .withLatestFrom(states)
                .filter { (value, model) -> value != model.showTasks }
                .map { (value, _) -> UiEvent.ShowTasksChanged(value) }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        states
                .map { it.showTasks }
                .distinctUntilChanged()
                .subscribe(item.values)
                .addTo(disposeBag)
        return item
    }

    /**
     * Same pattern for showCalls.
     */
    private fun configureShowCallsItem(item: SwtichableItemDelegate): SwtichableItemDelegate {
        item.values
                .distinctUntilChanged()
                .withLatestFrom(states)
                .filter { (value, model) -> value != model.showCalls }
                .map { (value, _) -> UiEvent.ShowCallsChanged(value) }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        states
                .map { it.showCalls }
                .distinctUntilChanged()
                .subscribe(item.values)
                .addTo(disposeBag)
        return item
    }

    /**
     * Same pattern for showEvents.
     */
    private fun configureShowEventsItem(item: SwtichableItemDelegate): SwtichableItemDelegate {
        item.values
                .distinctUntilChanged()
                .withLatestFrom(states)
                .filter { (value, model) -> value != model.showEvents }
                .map { (value, _) -> UiEvent.ShowEventsChanged(value) }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        states
                .map { it.showEvents }
                .distinctUntilChanged()
                .subscribe(item.values)
                .addTo(disposeBag)
        return item
    }

    /**
     * Same pattern for showCustomActivities.
     */
    private fun configureShowCustomActivitiesItem(item: SwtichableItemDelegate): SwtichableItemDelegate {
        item.values
                .distinctUntilChanged()
                .withLatestFrom(states)
                .filter { (value, model) -> value != model.showCustomActivities }
                .map { (value, _) -> UiEvent.ShowCustomActivitiesChanged(value) }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        states
                .map { it.showCustomActivities }
                .distinctUntilChanged()
                .subscribe(item.values)
                .addTo(disposeBag)
        return item
    }

    /**
     * Clicks only send AssignedToClicked; the chosen user comes back through states and is shown
     * as the item's text.
     */
    private fun configureAssignedToItem(item: ChoosableItemDelegate): ChoosableItemDelegate {
        item.clicks
                .map { UiEvent.AssignedToClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        // Label falls back from fullName to email to an empty string; with assignedTo null the
        // item shows "".
        states
                .map { it.assignedTo?.fullName ?: it.assignedTo?.email ?: "" }
                .distinctUntilChanged()
                .subscribe(item.values)
                .addTo(disposeBag)
        return item
    }

    private fun configureTaggedWithItem(item: ChoosableItemDelegate): ChoosableItemDelegate {
        item.clicks
                .map { UiEvent.TaggedWithClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        // Tags are joined for display: ["a", "b"] becomes "a, b", and an empty list gives "".
        states
                .map { it.tags.joinToString(separator = ", ") }
                .distinctUntilChanged()
                .subscribe(item.values)
                .addTo(disposeBag)
        return item
    }

    /**
     * One snapshot of the screen state; every emission on states is compared field by field by the
     * subscriptions above, which react only to the fields they map.
     */
    data class ViewModel(
            val showNimbleCalendar: Boolean,
            val showPhoneCalendar: Boolean,
            val showTasks: Boolean,
            val showCalls: Boolean,
            val showEvents: Boolean,
            val showCustomActivities: Boolean,
            val calendars: List<Pair<CalendarEntity, Boolean>>,
            val phoneCalendars: List<Pair<CalendarEntity, Boolean>>,
            val assignedTo: UserEntity?,
            val tags: List<String>,
            val isLoading: Boolean,
            val emptyCalendarsMessageVisible: Boolean,
            val error: Throwable?
    )

    /**
     * Events the view sends to uiEvents; the Changed events carry the switch's new value, not a
     * toggle.
     */
    sealed class UiEvent {
        object BackClicked : UiEvent()

        class ShowTasksChanged(val value: Boolean) : UiEvent()
        class ShowCallsChanged(val value: Boolean) : UiEvent()
        class ShowEventsChanged(val value: Boolean) : UiEvent()
        class ShowCustomActivitiesChanged(val value: Boolean) : UiEvent()
        class ShowNimbleCalendarChanged(val value: Boolean) : UiEvent()
        class ShowPhoneCalendarChanged(val value: Boolean) : UiEvent()
        /**
         * isSelected is the checked flag from the click pair emitted by the calendar item.
         */
        class CalendarClicked(val calendar: CalendarEntity, val isSelected: Boolean): UiEvent()
        class PhoneCalendarClicked(val calendar: CalendarEntity, val isSelected: Boolean) : UiEvent()

        object AssignedToClicked : UiEvent()
        object TaggedWithClicked : UiEvent()

        /**
         * Sent when the empty calendars dialog is closed by its OK button or by cancellation.
         */
        object EmptyCalendarsMessageCanceled : UiEvent()
    }
}
