/*
 * Drives the add/edit-event screen from a stream of ViewModel states and sends each user action
 * back as a UiEvent. bindViews runs first on the inflated layout. It assigns the toolbar, form
 * list and progress group to delegated properties, whose blocks subscribe to slices of `states`,
 * and then calls the configure functions that show or dismiss pickers, bottom-sheet lists, the
 * attendee prompt and the error snackbar as the matching state flags change. The internal
 * configure…Item functions each bind one form row both ways: state values flow into the row, and
 * row input or clicks flow out as UiEvents. Date and time dialogs are held in shared fields, so
 * the start and end pickers of one kind never keep two dialogs at once. Every subscription is
 * added to `disposeBag`.
 */
package com.prilelin.client.features.addeditevent

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.hideSoftKeyboard
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.didSet as setter
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.delegates.CheckableItemDelegate
import com.prilelin.client.common.platform.form.delegates.ChoosableDateTimeItemDelegate
import com.prilelin.client.common.platform.form.delegates.ChoosableItemDelegate
import com.prilelin.client.common.platform.form.delegates.EditableItemDelegate
import com.prilelin.client.common.platform.form.delegates.TagsItemDelegate
import com.prilelin.client.common.platform.recyclerview.adapters.CalendarItem
import com.prilelin.client.common.platform.recyclerview.adapters.EventRepetitionTypeItem
import com.prilelin.client.common.platform.recyclerview.adapters.IconedTextAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.decorations.FormListPaddingDecoration
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.datetime.formatDateShortDay
import com.prilelin.client.domain.datetime.formatTime
import com.prilelin.client.domain.datetime.getIsoDate
import com.prilelin.client.domain.datetime.getIsoDateTime
import com.prilelin.client.domain.datetime.parseIsoDateTime
import com.prilelin.client.domain.entities.AttendeeEntity
import com.prilelin.client.domain.entities.CalendarEntity
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.EventRepetitionType
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.ValidationError
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import org.joda.time.DateTime

/**
 * screenType decides the toolbar title, the save item's label and whether the calendar row reacts
 * to clicks (Add only).
 */
class AddEditEventView(
    private val activity: AppCompatActivity,
    private val fragmentManager: FragmentManager,
    internal val screenType: ScreenType
) : MviCoreView<AddEditEventView.UiEvent, AddEditEventView.ViewModel>(), HasMenu {
    /**
     * Fragment tags passed to FragmentManager when the two bottom-sheet lists are shown.
     */
    private companion object {
        const val TAG_CALENDARS = "tag:calendars"
        const val TAG_REPETITION_TYPES = "tag:repetition_types"
    }

    /**
     * Shared by the start and end date pickers: a visibility change seen by either subscriber
     * while a dialog is held dismisses that dialog and clears the field, whichever picker opened
     * it.
     */
    private var datePickerDialog: DatePickerDialog? = null
    /**
     * Shared by the start and end time pickers, in the same way as datePickerDialog.
     */
    private var timePickerDialog: TimePickerDialog? = null

    /**
     * The snackbar now on screen for the current error; onPause and a cleared error dismiss it and
     * reset it to null.
     */
    private var notificationsError: Snackbar? = null

    /**
     * The attendee-notification dialog last built; it is kept so a later state without the flag
     * can dismiss it.
     */
    private var notifyAttendeesDialog: AlertDialog? = null

    /**
     * Sets the toolbar as the support action bar and turns its navigation and menu clicks into
     * UiEvents.
     */
    private var toolbar: Toolbar by setter { toolbar ->
        activity.setSupportActionBar(toolbar)
        toolbar.title = toolbar.resources.getString(
            if (this@AddEditEventView.screenType == ScreenType.Edit) R.string.edit_event else R.string.schedule_event
        )

        // The navigation (up) icon is reported as BackClicked, and the view leaves the actual
        // navigation to whatever handles that event.
        toolbar.navigationClicks()
            .map { UiEvent.BackClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // Only the save item has an event. Any other item maps to null, which RxJava does not let
        // through, so the stream errors; retry resubscribes so later clicks keep arriving.
        toolbar.itemClicks()
            .map {
                when (it.itemId) {
                    R.id.menuitem_save -> UiEvent.SaveClicked

                    else -> null
                }
            }
            .retry()
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * Assigned from onCreateOptionsMenu, so these subscriptions start only once the menu exists.
     * The label is "save" when editing and "create" when adding.
     */
    private var menuItemSave: MenuItem by setter { menuItem ->
        menuItem.title =
            activity.getString(if (screenType == ScreenType.Edit) R.string.save else R.string.create)

        // The item is disabled and its icon faded whenever isSaveAvailable is false, and both are
        // restored when it turns true.
        states.map { it.isSaveAvailable }
            .distinctUntilChanged()
            .subscribe {
                menuItem.isEnabled = it
                val alpha = if (it) 1f else 0.1f

                // Alpha is scaled to the 0–255 drawable range: 1f gives 255 and 0.1f gives (255 *
                // 0.1).toInt() = 25.
                menuItem.icon?.alpha = (0xFF * alpha).toInt()
            }
            .addTo(disposeBag)
    }

    /**
     * The group's views show while isLoading is true; rxbinding's visibility consumer hides them
     * (GONE by default) when it is false.
     */
    private var groupProgress: Group by setter { group ->
        states.map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(group.visibility())
            .addTo(disposeBag)
    }

    /**
     * Sets up the form list: padding decoration, a FormAdapter whose lifetime is tied to
     * disposeBag, and the row builder fed by calendar-filtered states.
     */
    private var formView: RecyclerView by setter { view ->
        view.removeItemDecorations()
        // Existing decorations are removed first so that a second assignment does not stack the
        // padding twice.
        view.addItemDecoration(FormListPaddingDecoration)

        val adapter = FormAdapter()
            .apply { addTo(disposeBag) }
        // The rows are rebuilt only when the calendar changes, as the deals row depends on it.
        // Between rebuilds, each delegate keeps itself current through the state subscriptions
        // set up in its configure function.
        states.distinctUntilChanged(CalendarStateComparator)
            .subscribe(FormDelegatesBuilder(adapter, this@AddEditEventView, view))
            .addTo(disposeBag)

        view.adapter = adapter
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_add_edit_event, container, false)
    }

    /**
     * The three view properties are assigned before the configure calls. The configure calls only
     * subscribe, so their own order matters only in that the date and time pickers share dialog
     * fields.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_addeditevent)
        formView = rootView.findViewById(R.id.recyclerview_addeditevent_form)
        groupProgress = rootView.findViewById(R.id.group_addeditevent_loading)

        // The snackbar is anchored to the root view, and the dialogs use its context.
        configureNotifications(rootView)
        configureStartDatePicker(rootView.context)
        configureStartTimePicker(rootView.context)
        configureEndDatePicker(rootView.context)
        configureEndTimePicker(rootView.context)
        configureRepetitionTypesDialog(rootView.context)
        configureCalendarsDialog()
        configureNotifyAttendeesMessage(rootView.context)
    }

    /**
     * Inflates the save menu and hands its item to menuItemSave, whose block then binds the
     * enabled state.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_add_edit, menu)
        menuItemSave = menu.findItem(R.id.menuitem_save)
    }

    /**
     * On pause the soft keyboard is hidden if the owner is a Fragment with a view, and any error
     * snackbar is dismissed and forgotten, so a later error builds a fresh one.
     */
    override fun onPause(owner: LifecycleOwner) {
        (owner as? Fragment)?.view?.hideSoftKeyboard()
        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * Shows an indefinite snackbar for each new non-null error and removes it when the error
     * clears.
     */
    private fun configureNotifications(view: View) {
        // A state passes only when its error differs from the previous one (by equals), so an
        // unchanged error never shows a second snackbar.
        states.distinctUntilChanged { oldState, newState ->
            oldState.error == newState.error
        }.subscribe {
            // An error is shown only while the anchor view is on screen. If the view is hidden,
            // the code falls through and dismisses any existing snackbar.
            if (it.error != null && view.isShown) {
                // A new error that arrives while a snackbar is still showing replaces it instead
                // of stacking a second one.
                notificationsError?.dismiss()
                // The first matching branch picks the text, so a ValidationError gets the "fill
                // empty fields" text even if it is also an AppError. Any other Throwable gets the
                // generic message.
                notificationsError = Snackbar.make(
                    view,
                    when (it.error) {
                        is ValidationError -> view.resources.getString(
                            R.string.validation_error_fill_empty_fields
                        )

                        is AppError -> it.error.messageError

                        else -> view.resources.getString(R.string.something_went_wrong_error)
                    },
                    Snackbar.LENGTH_INDEFINITE
                ).apply {
                    show()
                }

                // Returning here skips the dismiss below, which would otherwise remove the
                // snackbar just shown.
                return@subscribe
            }

            // Reached when the error is null or the view is not shown.
            notificationsError?.dismiss()
            notificationsError = null
        }
            .addTo(disposeBag)
    }

    /**
     * Opens the start date dialog when startDatePickerVisible turns on, and dismisses the held
     * date dialog when the flag changes otherwise.
     */
    private fun configureStartDatePicker(context: Context) {
        // Only changes in the visibility flag reach the block, so other state changes never
        // recreate or dismiss the dialog.
        states.distinctUntilChanged { oldState, newState ->
            oldState.startDatePickerVisible == newState.startDatePickerVisible
        }.subscribe { state ->
            var startDateTime: DateTime = DateTime(parseIsoDateTime(state.startDateTime))
            var endDateTime: DateTime = DateTime(parseIsoDateTime(state.endDateTime))

            // A new dialog is made only if no date dialog is held and the flag is on. Every other
            // case dismisses whatever dialog is held (start or end) and stores null.
            datePickerDialog = if (datePickerDialog == null && state.startDatePickerVisible) {
                // Android's DatePicker months are 0-based and Joda's are 1-based, hence month + 1
                // in the callback and monthOfYear - 1 in the initial value. For example, choosing
                // March arrives as 2 and is stored as 3.
                DatePickerDialog(
                    context,
                    { dialog, year, month, dayOfMonth ->
                        startDateTime = startDateTime
                            .withYear(year)
                            .withMonthOfYear(month + 1)
                            .withDayOfMonth(dayOfMonth)

                        // The new start is sent as both a full ISO date-time and a date-only form,
                        // built from the same millis.
                        uiEvents.accept(
                            UiEvent.StartDateTimeChanged(
                                getIsoDateTime(startDateTime.millis),
                                getIsoDate(startDateTime.millis)
                            )
                        )

                        // The end moves when it now lies before the start, or always for an
                        // all-day event (the flag is read from the state captured when the dialog
                        // opened). Example: start 10:00 and end the day before at 11:00; picking a
                        // new day for the start sends start 10:00 on that day, then end 11:00 on
                        // the same day.
                        if (endDateTime.millis < startDateTime.millis || state.allDayEvent) {
                            startDateTime = startDateTime.plusHours(1)
                            // Only date, hour and minute are copied from start + 1 hour, so the
                            // end keeps its own seconds and millis.
                            endDateTime = endDateTime
                                .withYear(startDateTime.year)
                                .withMonthOfYear(startDateTime.monthOfYear)
                                .withDayOfMonth(startDateTime.dayOfMonth)
                                .withHourOfDay(startDateTime.hourOfDay)
                                .withMinuteOfHour(startDateTime.minuteOfHour)

                            uiEvents.accept(
                                UiEvent.EndDateTimeChanged(
                                    getIsoDateTime(endDateTime.millis),
                                    getIsoDate(endDateTime.millis)
                                )
                            )
                        }
                    },
                    startDateTime.year,
                    startDateTime.monthOfYear - 1,
                    startDateTime.dayOfMonth
                ).apply {
                    // The dismiss listener runs on every dismissal, including the one after a date
                    // is confirmed and the one from the else branch below, so
                    // StartDateTimeCanceled follows any change events.
                    setOnDismissListener { uiEvents.accept(UiEvent.StartDateTimeCanceled) }
                    show()
                }
            } else {
                // Calling dismiss here also triggers that dialog's dismiss listener.
                datePickerDialog?.dismiss()
                null
            }
        }.addTo(disposeBag)
    }

    /**
     * Same flow as the start date picker, but for the start time and sharing timePickerDialog with
     * the end time picker.
     */
    private fun configureStartTimePicker(context: Context) {
        states.distinctUntilChanged { oldState, newState ->
            oldState.startTimePickerVisible == newState.startTimePickerVisible
        }.subscribe { state ->
            var startDateTime: DateTime = DateTime(parseIsoDateTime(state.startDateTime))
            var endDateTime: DateTime = DateTime(parseIsoDateTime(state.endDateTime))

            timePickerDialog = if (timePickerDialog == null && state.startTimePickerVisible) {
                // The false argument makes the dialog use a 12-hour clock.
                TimePickerDialog(
                    context,
                    { dialog, hourOfDay, minute ->
                        startDateTime = startDateTime
                            .withHourOfDay(hourOfDay)
                            .withMinuteOfHour(minute)

                        uiEvents.accept(
                            UiEvent.StartDateTimeChanged(
                                getIsoDateTime(startDateTime.millis),
                                getIsoDate(startDateTime.millis)
                            )
                        )

                        // Unlike the date picker, the all-day flag is not checked here. Example:
                        // start 09:00 and end 10:00 on the same day, with 11:30 picked as the new
                        // start: the end is earlier than 11:30, so the end becomes 12:30 on the
                        // start's day.
                        if (endDateTime.millis < startDateTime.millis) {
                            startDateTime = startDateTime.plusHours(1)
                            endDateTime = endDateTime
                                .withYear(startDateTime.year)
                                .withMonthOfYear(startDateTime.monthOfYear)
                                .withDayOfMonth(startDateTime.dayOfMonth)
                                .withHourOfDay(startDateTime.hourOfDay)
                                .withMinuteOfHour(startDateTime.minuteOfHour)

                            uiEvents.accept(
                                UiEvent.EndDateTimeChanged(
                                    getIsoDateTime(endDateTime.millis),
                                    getIsoDate(endDateTime.millis)
                                )
                            )
                        }
                    },
                    startDateTime.hourOfDay,
                    startDateTime.minuteOfHour,
                    false
                ).apply {
                    setOnDismissListener { uiEvents.accept(UiEvent.StartDateTimeCanceled) }
                    show()
                }
            } else {
                timePickerDialog?.dismiss()
                null
            }
        }.addTo(disposeBag)
    }

    /**
     * Opens the end date dialog when endDatePickerVisible turns on, using the datePickerDialog
     * field shared with the start picker.
     */
    private fun configureEndDatePicker(context: Context) {
        states.distinctUntilChanged { oldState, newState ->
            oldState.endDatePickerVisible == newState.endDatePickerVisible
        }.subscribe { state ->
            var startDateTime: DateTime = DateTime(parseIsoDateTime(state.startDateTime))
            var endDateTime: DateTime = DateTime(parseIsoDateTime(state.endDateTime))

            // The same rule as the start date picker: create only when none is held and the flag
            // is on, otherwise dismiss and clear.
            datePickerDialog = if (datePickerDialog == null && state.endDatePickerVisible) {
                DatePickerDialog(
                    context,
                    { dialog, year, month, dayOfMonth ->
                        endDateTime = endDateTime
                            .withYear(year)
                            .withMonthOfYear(month + 1)
                            .withDayOfMonth(dayOfMonth)

                        uiEvents.accept(
                            UiEvent.EndDateTimeChanged(
                                getIsoDateTime(endDateTime.millis),
                                getIsoDate(endDateTime.millis)
                            )
                        )

                        // For all-day events the start is moved to the chosen end date, keeping
                        // its own time of day, so both ends stay on one date.
                        if (state.allDayEvent) {
                            startDateTime = startDateTime
                                .withYear(endDateTime.year)
                                .withMonthOfYear(endDateTime.monthOfYear)
                                .withDayOfMonth(endDateTime.dayOfMonth)

                            uiEvents.accept(
                                UiEvent.StartDateTimeChanged(
                                    getIsoDateTime(startDateTime.millis),
                                    getIsoDate(startDateTime.millis)
                                )
                            )
                        }
                    },
                    endDateTime.year,
                    endDateTime.monthOfYear - 1,
                    endDateTime.dayOfMonth
                ).apply {
                    // For timed events the picker cannot go before the start's date. All-day
                    // events have no minimum, since the start follows the end instead.
                    if (!state.allDayEvent) {
                        datePicker.minDate = startDateTime.millis
                    }

                    setOnDismissListener { uiEvents.accept(UiEvent.EndDateTimeCanceled) }
                    show()
                }
            } else {
                datePickerDialog?.dismiss()
                null
            }
        }.addTo(disposeBag)
    }

    /**
     * Opens the end time dialog. The chosen time is sent as is, with no adjustment against the
     * start.
     */
    private fun configureEndTimePicker(context: Context) {
        states.distinctUntilChanged { oldState, newState ->
            oldState.endTimePickerVisible == newState.endTimePickerVisible
        }.subscribe { state ->
            var endDateTime: DateTime = DateTime(parseIsoDateTime(state.endDateTime))

            // Shares timePickerDialog with the start time picker, so a change to either flag
            // dismisses a dialog held by the other.
            timePickerDialog = if (timePickerDialog == null && state.endTimePickerVisible) {
                TimePickerDialog(
                    context,
                    { dialog, hourOfDay, minute ->
                        endDateTime = endDateTime
                            .withHourOfDay(hourOfDay)
                            .withMinuteOfHour(minute)

                        uiEvents.accept(
                            UiEvent.EndDateTimeChanged(
                                getIsoDateTime(endDateTime.millis),
                                getIsoDate(endDateTime.millis)
                            )
                        )
                    },
                    endDateTime.hourOfDay,
                    endDateTime.minuteOfHour,
                    false
                ).apply {
                    setOnDismissListener { uiEvents.accept(UiEvent.EndDateTimeCanceled) }
                    show()
                }
            } else {
                timePickerDialog?.dismiss()
                null
            }
        }.addTo(disposeBag)
    }

    /**
     * Keeps a single bottom-sheet fragment listing the calendars, rebuilding its adapter when the
     * list changes and showing or dismissing it from calendarsVisible.
     */
    private fun configureCalendarsDialog() {
        val listDialogFragment = ListBottomDialogFragment()
            .apply {
                addItemDecoration(CommonListPaddingDecoration(16, 0))
            }

        // Each distinct calendars list gets a fresh adapter; tapping a row sends CalendarChanged
        // with that row's calendar entity.
        states.map { it.calendars }
            .distinctUntilChanged()
            .subscribe { calendars ->
                listDialogFragment.setAdapter(
                    SimpleTextAdapter<CalendarItem>()
                        .apply {
                            acceptItems(calendars.map { CalendarItem(it, it.name) })
                            setItemClickListener { uiEvents.accept(UiEvent.CalendarChanged(it.calendar)) }
                        }
                )
            }
            .addTo(disposeBag)

        states.map { it.calendarsVisible }
            .distinctUntilChanged()
            .subscribe {
                // isVisible guards keep a showing sheet from being shown again and a hidden one
                // from being dismissed.
                if (it && !listDialogFragment.isVisible) {
                    listDialogFragment
                        .show(
                            fragmentManager,
                            TAG_CALENDARS
                        )
                } else if (!it && listDialogFragment.isVisible) {
                    listDialogFragment.dismiss()
                }
            }.addTo(disposeBag)

        // Cancelling the sheet (for example by swiping it away) sends CalendarsHidden.
        listDialogFragment.setCancelListener {
            uiEvents.accept(UiEvent.CalendarsHidden)
        }
    }

    /**
     * Same show/dismiss pattern as the calendars sheet, but with a fixed list of repetition
     * choices set up once.
     */
    private fun configureRepetitionTypesDialog(context: Context) {
        val listDialogFragment = ListBottomDialogFragment()
            .apply {
                addItemDecoration(CommonListPaddingDecoration(16, 0))
                setTitle(context.getString(R.string.repetition))
            }

        // Six fixed rows in order: none, daily, weekly, monthly, yearly and custom. A tap sends
        // RepetitionTypeChanged with the row's type.
        listDialogFragment.setAdapter(
            IconedTextAdapter<EventRepetitionTypeItem>()
                .apply {
                    acceptItems(
                        listOf(
                            EventRepetitionTypeItem(
                                EventRepetitionType.Nothing,
                                text = context.getString(R.string.doesnt_repeat)
                            ),
                            EventRepetitionTypeItem(
                                EventRepetitionType.Daily,
                                text = context.getString(R.string.every_day)
                            ),
                            EventRepetitionTypeItem(
                                EventRepetitionType.Weekly,
                                text = context.getString(R.string.every_week)
                            ),
                            EventRepetitionTypeItem(
                                EventRepetitionType.Monthly,
                                text = context.getString(R.string.every_month)
                            ),
                            EventRepetitionTypeItem(
                                EventRepetitionType.Yearly,
                                text = context.getString(R.string.every_year)
                            ),
                            EventRepetitionTypeItem(
                                EventRepetitionType.Custom,
                                text = context.getString(R.string.custom)
                            )
                        )
                    )
                    setItemClickListener { uiEvents.accept(UiEvent.RepetitionTypeChanged(it.type)) }
                }
        )

        states.map { it.repetitionTypesVisible }
            .distinctUntilChanged()
            .subscribe {
                if (it && !listDialogFragment.isVisible) {
                    listDialogFragment.show(fragmentManager, TAG_REPETITION_TYPES)
                } else if (!it && listDialogFragment.isVisible) {
                    listDialogFragment.dismiss()
                }
            }.addTo(disposeBag)

        // Cancelling the sheet sends RepetitionTypesHidden.
        listDialogFragment.setCancelListener {
            uiEvents.accept(UiEvent.RepetitionTypesHidden)
        }
    }

    /**
     * Builds the notify-attendees dialog when notifyAttendeesMessageVisible turns on, and
     * dismisses it when the flag turns off.
     */
    private fun configureNotifyAttendeesMessage(context: Context) {
        states.distinctUntilChanged { oldState, newState ->
            oldState.notifyAttendeesMessageVisible == newState.notifyAttendeesMessageVisible
        }.subscribe {
            if (it.notifyAttendeesMessageVisible) {
                val previousDialog = notifyAttendeesDialog
                // A new dialog is built only if none is showing. If one is still showing when the
                // flag turns on, control falls through and that dialog is dismissed and cleared.
                if (previousDialog?.isShowing != true) {
                    // Send maps to EventCreatingConfirmed(true), don't send maps to
                    // EventCreatingConfirmed(false), and "back to editing" maps to
                    // EventCreatingCanceled. The AlertDialog buttons dismiss the dialog without
                    // triggering the cancel listener.
                    notifyAttendeesDialog = AlertDialog.Builder(context)
                        .setTitle(R.string.notify_attendees)
                        .setMessage(R.string.notify_attendees_message)
                        .setPositiveButton(R.string.send) { _, _ ->
                            uiEvents.accept(UiEvent.EventCreatingConfirmed(true))
                        }
                        .setNegativeButton(R.string.dont_send) { _, _ ->
                            uiEvents.accept(UiEvent.EventCreatingConfirmed(false))
                        }
                        .setNeutralButton(R.string.back_to_editing) { _, _ ->
                            uiEvents.accept(UiEvent.EventCreatingCanceled)
                        }
                        .setOnCancelListener {
                            // A cancel by the back key or an outside touch is reported the same
                            // way as "back to editing".
                            uiEvents.accept(UiEvent.EventCreatingCanceled)
                        }
                        .show()

                    return@subscribe
                }
            }

            // Reached when the flag turns off, or through the fall-through above.
            notifyAttendeesDialog?.dismiss()
            notifyAttendeesDialog = null
        }.addTo(disposeBag)
    }

    /**
     * Binds the name row both ways and shows the selected calendar's color as the row's drawable.
     */
    internal fun configureNameItem(nameItem: EditableItemDelegate) =
        nameItem.apply {
            states.map { it.name }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)

            // A missing calendar maps to an empty color, which leaves the previous drawable in
            // place, since nothing is sent to drawables.
            states.map { it.calendar?.color ?: "" }
                .distinctUntilChanged()
                .subscribe { color ->
                    ContextCompat.getDrawable(
                        activity,
                        R.drawable.background_calendar_circle
                    )?.let { drawable ->
                        if (color.isNotEmpty()) {
                            // The color string is stored without a leading hash, so "#" is
                            // prefixed before parsing, e.g. "FF5722" becomes "#FF5722". mutate()
                            // keeps the tint from reaching other users of the same drawable
                            // resource.
                            drawable.mutate().setColorFilter(
                                Color.parseColor("#${color}"),
                                PorterDuff.Mode.SRC_IN
                            )

                            drawables.accept(drawable)
                        }
                    }
                }
                .addTo(disposeBag)

            // Text from the row is reported as NameChanged. distinctUntilChanged on the state side
            // keeps an unchanged name from being pushed back into the row.
            values.map { UiEvent.NameChanged(it) }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }

    /**
     * Binds the calendar row. It shows the selected calendar's name, or an empty string when none
     * is selected.
     */
    internal fun configureCalendarItem(calendarItem: ChoosableItemDelegate) =
        calendarItem.apply {
            // Clicks open the calendar list only on the Add screen; on Edit they are dropped, so
            // the calendar cannot be changed there.
            clicks.map { UiEvent.CalendarsClicked }
                .filter { screenType == ScreenType.Add }
                .subscribe(uiEvents)
                .addTo(disposeBag)

            states.map { it.calendar?.name ?: "" }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)
        }

    internal fun configureDescriptionItem(descriptionItem: EditableItemDelegate) =
        descriptionItem.apply {
            states.map { it.description }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)

            values.map { UiEvent.DescriptionChanged(it) }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }

    /**
     * Binds the start row. Its date and time halves are separate click targets that raise separate
     * picker events.
     */
    internal fun configureStartDateTimeContactsItem(contactsItem: ChoosableDateTimeItemDelegate) =
        contactsItem.apply {
            dateClicks.map { UiEvent.StartDateClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)

            timeClicks.map { UiEvent.StartTimeClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)

            // A null from the formatter shows as an empty string instead of failing.
            states.map { formatDateShortDay(it.startDateTime) ?: "" }
                .distinctUntilChanged()
                .subscribe(dateValues)
                .addTo(disposeBag)

            states.map { formatTime(it.startDateTime) ?: "" }
                .distinctUntilChanged()
                .subscribe(timeValues)
                .addTo(disposeBag)

            // The time half is hidden for all-day events.
            states.map { !it.allDayEvent }
                .distinctUntilChanged()
                .subscribe(timeVisibilityValues)
                .addTo(disposeBag)
        }

    /**
     * Binds the end row in the same way as the start row, using the end-picker events.
     */
    internal fun configureEndDateTimeItem(endItem: ChoosableDateTimeItemDelegate) =
        endItem.apply {
            dateClicks.map { UiEvent.EndDateClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)

            timeClicks.map { UiEvent.EndTimeClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)

            states.map { formatDateShortDay(it.endDateTime) ?: "" }
                .distinctUntilChanged()
                .subscribe(dateValues)
                .addTo(disposeBag)
            // This stream has no distinctUntilChanged, so every state pushes the formatted end
            // time again.
            states.map { formatTime(it.endDateTime) ?: "" }
                .subscribe(timeValues)
                .addTo(disposeBag)

            states.map { !it.allDayEvent }
                .distinctUntilChanged()
                .subscribe(timeVisibilityValues)
                .addTo(disposeBag)
        }

    /**
     * Binds the all-day checkbox both ways and resets the end time whenever all-day turns on.
     */
    internal fun configureAllDayEventItemItem(allDayItem: CheckableItemDelegate) =
        allDayItem.apply {
            // User toggles pass only if they differ from the latest state. When the state's own
            // value is pushed into the checkbox below it equals state.allDayEvent and is dropped,
            // so no echo event is sent. Example: the state is false and the user checks the box,
            // so true ≠ false and AllDayEventChanged(true) is sent.
            values
                .distinctUntilChanged()
                .withLatestFrom(states)
                .filter { it.first != it.second.allDayEvent }
                .map { UiEvent.AllDayEventChanged(it.first) }
                .subscribe(uiEvents)
                .addTo(disposeBag)

            // Keeps the checkbox in step with the state.
            states.map { it.allDayEvent }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)
            // Each time allDayEvent becomes true, including on the first state if it is already
            // true, the end is set to start + 1 hour (e.g. start 09:00 gives end 10:00), so both
            // date pickers work from a known pair.
            states.distinctUntilChanged { oldState, newState -> oldState.allDayEvent == newState.allDayEvent }
                .filter { it.allDayEvent }
                .map { state ->
                    val time = DateTime(parseIsoDateTime(state.startDateTime))
                        .plusHours(1)
                    UiEvent.EndDateTimeChanged(
                        getIsoDateTime(time.millis),
                        getIsoDate(time.millis)
                    )
                }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }

    /**
     * Binds the repetition row. A click opens the list, and the current type is shown as text.
     */
    internal fun configureRepetitionItem(
        repetitionItem: ChoosableItemDelegate,
        context: Context
    ) = repetitionItem.apply {
        clicks.map { UiEvent.RepetitionTypeClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // A null type shows as an empty string. Nothing shows the enum name itself, and any other
        // type is inserted in lowercase into the template, e.g. Weekly becomes "weekly".
        states.map {
            it.repetitionType?.let { repetitionType ->
                when (repetitionType) {
                    EventRepetitionType.Nothing -> repetitionType.name
                    else -> context.getString(
                        R.string.repeats_every_template,
                        repetitionType.name.lowercase()
                    )
                        ?: repetitionType.name
                }
            } ?: ""
        }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
    }

    /**
     * Binds the attendee row: a click sends AttendeeClicked, and the attendees are shown as one
     * line.
     */
    internal fun configureAttendeeItem(attendeeItem: ChoosableItemDelegate) =
        attendeeItem.apply {
            clicks.map { UiEvent.AttendeeClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)

            states.map {
                // Names are joined with ", ", and an attendee without a name is shown by its id
                // instead.
                it.attendee.joinToString(", ") { item -> item.name ?: item.id }
            }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)
        }

    /**
     * Binds the deals row as tags. Clicks send DealsClicked, and the tags come from both existing
     * and new deals.
     */
    internal fun configureDealsItem(dealsItem: TagsItemDelegate) =
        dealsItem.apply {
            clicks.map { UiEvent.DealsClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)

            // Existing deal names come first, then new-deal subjects, with a null subject shown as
            // an empty tag.
            states.map {
                listOf(
                    it.deals
                        .map { deal -> deal.name },
                    it.newDeals
                        .map { newDeal -> newDeal.subject.orEmpty() }
                ).flatten()
            }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)
        }

    /**
     * Binds the location row both ways, in the same way as the name row.
     */
    internal fun configureLocationItem(locationItem: EditableItemDelegate) =
        locationItem.apply {
            states.map { it.location }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)

            values.map { UiEvent.LocationChanged(it) }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }

    /**
     * Binds the meeting URL row both ways. The text is passed on unchecked.
     */
    internal fun configureMeetingUrlItem(meetingUrlItem: EditableItemDelegate) =
        meetingUrlItem.apply {
            states.map { it.meetingUrl }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)

            values.map { UiEvent.MeetingUrlChanged(it) }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }

    /**
     * Binds the meeting notes row both ways.
     */
    internal fun configureMeetingNotesItem(notesItem: EditableItemDelegate) =
        notesItem.apply {
            states.map { it.meetingNotes }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)

            values.map { UiEvent.MeetingNotesChanged(it) }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }

    /**
     * Screen state consumed by the subscriptions above. The start and end date-times are ISO
     * strings parsed by the pickers, each *Visible flag drives one dialog or sheet, and a non-null
     * error drives the snackbar.
     */
    data class ViewModel(
        val name: String,
        val description: String,
        val calendars: List<CalendarEntity>,
        val calendar: CalendarEntity?,
        val startDateTime: String,
        val endDateTime: String,
        val repeatRule: String,
        val attendee: List<AttendeeEntity>,
        val deals: List<DealEntity>,
        val newDeals: List<NewDealEntity>,
        val location: String,
        val meetingUrl: String,
        val meetingNotes: String,
        val startDatePickerVisible: Boolean,
        val startTimePickerVisible: Boolean,
        val endDatePickerVisible: Boolean,
        val endTimePickerVisible: Boolean,
        val allDayEvent: Boolean,
        val calendarsVisible: Boolean,
        val repetitionType: EventRepetitionType?,
        val repetitionTypesVisible: Boolean,
        val notifyAttendeesMessageVisible: Boolean,
        val isSaveAvailable: Boolean,
        val isLoading: Boolean,
        val error: Throwable?
    )

    /**
     * Every user action the view emits. Each *Clicked event asks for a picker or list, and the
     * matching Changed, Canceled or Hidden event reports its result.
     */
    sealed class UiEvent {
        object BackClicked : UiEvent()
        object SaveClicked : UiEvent()
        class NameChanged(val name: String) : UiEvent()

        object CalendarsClicked : UiEvent()
        object CalendarsHidden : UiEvent()
        class CalendarChanged(val calendar: CalendarEntity) : UiEvent()

        class DescriptionChanged(val description: String) : UiEvent()

        object StartDateClicked : UiEvent()
        object StartTimeClicked : UiEvent()
        /**
         * dateTime is the full ISO date-time and allDayDate is the date-only form of the same
         * instant; the end event has the same shape.
         */
        class StartDateTimeChanged(val dateTime: String, val allDayDate: String) : UiEvent()
        object StartDateTimeCanceled : UiEvent()

        object EndDateClicked : UiEvent()
        object EndTimeClicked : UiEvent()
        class EndDateTimeChanged(val dateTime: String, val allDayDate: String) : UiEvent()
        object EndDateTimeCanceled : UiEvent()

        class AllDayEventChanged(val allDayEvent: Boolean) : UiEvent()

        object RepetitionTypeClicked : UiEvent()
        object RepetitionTypesHidden : UiEvent()
        class RepetitionTypeChanged(val repetitionType: EventRepetitionType) : UiEvent()

        object AttendeeClicked : UiEvent()
        object DealsClicked : UiEvent()

        class LocationChanged(val location: String) : UiEvent()
        class MeetingUrlChanged(val meetingUrl: String) : UiEvent()
        class MeetingNotesChanged(val meetingNotes: String) : UiEvent()

        /**
         * notifyAttendees is true for "send" and false for "don't send" in the attendee dialog.
         */
        class EventCreatingConfirmed(val notifyAttendees: Boolean) : UiEvent()
        object EventCreatingCanceled : UiEvent()
    }
}
