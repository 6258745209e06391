/*
 * Renders the calendar agenda screen from a stream of ViewModel states and turns user input into
 * UiEvent values. bindViews looks up the views and then wires each one. Each binding subscribes to
 * `states`, often behind distinctUntilChanged so it reacts only to the fields it draws, and feeds
 * events into `uiEvents`. All subscriptions are collected in `disposeBag`. Dates travel as strings
 * whose first ten characters are parsed as an ISO yyyy-MM-dd date. bindViews must run before
 * onStart or onPause, since both read the lateinit agenda list.
 */
package com.prilelin.client.features.agenda.calendar

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.getActivityLogoResourceId
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarLayout
import com.jakewharton.rxbinding3.recyclerview.scrollStateChanges
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.ActivityOptionsMenuItem
import com.prilelin.client.common.platform.recyclerview.adapters.IconedTextAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyLayoutManager
import com.prilelin.client.common.platform.recyclerview.stickyheaders.exposed.StickyHeaderListener
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.ActivityEntity
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.ActivityTypeEntity
import com.prilelin.client.domain.entities.EventEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.CalendarPermissionRequiredError
import com.prilelin.client.features.agenda.emptyItemDelegate
import com.prilelin.client.features.agenda.activityItemDelegate
import com.prilelin.client.features.agenda.headerItemDelegate
import com.prilelin.client.features.agenda.phoneEventItemDelegate
import io.reactivex.Observable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.withLatestFrom
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.collections.equalTo

/**
 * The fragment manager is used only to show the add-new-activity bottom dialog.
 */
class CalendarView(
    private val fragmentManager: FragmentManager
) : MviCoreView<CalendarView.UiEvent, CalendarView.ViewModel>() {

    /**
     * selectedDate and currentDate are cut to their first ten characters before parsing. An empty
     * string makes the title and calendar scroll skip that state. A non-null error keeps an
     * indefinite snackbar on screen.
     */
    data class ViewModel(
        val selectedDate: String,
        val currentDate: String,
        val items: List<StickyHeaderHeterogeneousAdapter.Item>,
        val addNewActivityMenuVisible: Boolean,
        val activityTypes: List<ActivityTypeEntity>,
        val isLoading: Boolean,
        val isLoadingMoreTop: Boolean,
        val isLoadingMoreBottom: Boolean,
        val error: Throwable?
    )

    /**
     * SelectedDateChanged carries the picked day at start of day in ISO_LOCAL_DATE_TIME form,
     * yyyy-MM-ddT00:00:00. Both LoadMore events pass on the state's selectedDate unchanged.
     */
    sealed class UiEvent {
        data object ScreenResumed : UiEvent()
        data object AddNewActivityCanceled : UiEvent()
        data object AddTaskClicked : UiEvent()
        data object AddEventClicked : UiEvent()
        data object AddCallClicked : UiEvent()
        data class AddCustomActivityClicked(val typeId: String) : UiEvent()
        data class SelectedDateChanged(val date: String) : UiEvent()
        data class AddNewActivityClicked(val date: String) : UiEvent()
        data class LoadMoreTopDataRequested(val date: String) : UiEvent()
        data class LoadMoreBottomDataRequested(val date: String) : UiEvent()
        data class ActivityCompletionClicked(val activityId: String, val nestedActivityId: String, val activityType: ActivityType, val completedTime: String?) : UiEvent()
        data class ActivityImportanceClicked(val activityId: String, val nestedActivityId: String, val activityType: ActivityType, val isImportant: Boolean) : UiEvent()
        data class ActivityClicked(val activity: ActivityEntity, val date: String) : UiEvent()
        data class PhoneEventClicked(val phoneEvent: EventEntity, val date: String) : UiEvent()
    }

    /**
     * The click listener compares menu ids by string. No branch matches the separator id, so
     * tapping the separator emits nothing. All custom activity items share one id and are told
     * apart by their typeId.
     */
    private companion object {
        private const val TAG_ADD_NEW_ACTIVITY_MENU = "tag:add_new_activity_menu"

        private const val ID_MENU_ITEM_TASK = "id:menu_item_task"
        private const val ID_MENU_ITEM_EVENT = "id:menu_item_event"
        private const val ID_MENU_ITEM_CALL = "id:menu_item_call"
        private const val ID_MENU_ITEM_CUSTOM_ACTIVITIES_SEPARATOR = "id:menu_item_custom_activities_separator"
        private const val ID_MENU_ITEM_CUSTOM_ACTIVITY = "id:menu_item_custom_activity"
    }

    internal lateinit var textTitle: TextView
    private lateinit var containerCalendar: CalendarLayout
    internal lateinit var viewCalendar: com.haibin.calendarview.CalendarView
    private lateinit var listAgenda: RecyclerView
    private lateinit var viewProgressTop: View
    private lateinit var viewProgressBottom: View

    /**
     * Holds the snackbar currently showing an error, or null when none is shown. showNotification
     * and onPause both reset it.
     */
    private var notificationsError: Snackbar? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_calendar, container, false)

    /**
     * Every lateinit field is assigned first, because the bind helpers and the later lifecycle
     * hooks read these views.
     */
    override fun bindViews(rootView: View) {
        textTitle = rootView.findViewById(R.id.calendarview_calendar_title)
        containerCalendar = rootView.findViewById(R.id.calendarlayout_calendar)
        viewCalendar = rootView.findViewById(R.id.calendarview_calendar)
        listAgenda = rootView.findViewById(R.id.recyclerview_calendar)
        viewProgressTop = rootView.findViewById(R.id.container_calendar_progress_top)
        viewProgressBottom = rootView.findViewById(R.id.container_calendar_progress_bottom)

        bindTextTitle(textTitle)
        bindViewCalendar(viewCalendar)
        bindListAgenda(listAgenda)
        bindViewProgressTop(viewProgressTop)
        bindViewProgressBottom(viewProgressBottom)
        configureNotifications(rootView)
        configureAddActivityMenu(rootView, rootView.context)
    }

    private fun bindTextTitle(
        view: TextView
    ) {
        // The title is recomputed only when either date changes, and only once both dates are
        // non-empty.
        states
            .distinctUntilChanged { oldModel, newModel ->
                oldModel.currentDate == newModel.currentDate &&
                    oldModel.selectedDate == newModel.selectedDate
            }
            .filter { model ->
                model.currentDate.isNotEmpty() && model.selectedDate.isNotEmpty()
            }
            .map { model ->
                val parsedCurrentDate = LocalDate.parse(model.currentDate.take(10))
                val parsedSelectedDate = LocalDate.parse(model.selectedDate.take(10))

                // The year is shown only when the selected date falls in a different year from the
                // current one. For example, a selected date in the current year gives just the
                // month name. ofPattern without a locale uses the default locale for month names.
                if (parsedSelectedDate.year == parsedCurrentDate.year) {
                    parsedSelectedDate.format(DateTimeFormatter.ofPattern("MMMM"))
                } else {
                    parsedSelectedDate.format(DateTimeFormatter.ofPattern("MMMM yyyy"))
                }
            }
            .subscribe {
                view.text = it
            }
            .addTo(disposeBag)
    }

    private fun bindViewCalendar(
        view: com.haibin.calendarview.CalendarView
    ) {
        // Wraps the calendar's select listener in an Observable. setCancellable removes the
        // listener when the subscription is disposed. Because of withLatestFrom, selections made
        // before the first state arrives are dropped.
        Observable
            .create<Calendar> { emitter ->
                view.setOnCalendarSelectListener(object : com.haibin.calendarview.CalendarView.OnCalendarSelectListener {
                    override fun onCalendarOutOfRange(calendar: Calendar?) {}

                    override fun onCalendarSelect(calendar: Calendar?, isClick: Boolean) {
                        calendar?.let { emitter.onNext(it) }
                    }
                })
                emitter.setCancellable { view.setOnCalendarSelectListener(null) }
            }
            .withLatestFrom(states)
            .filter { (calendar, model) ->
                LocalDate.of(calendar.year, calendar.month, calendar.day).toString() != model.selectedDate.take(10)
            }
            .map { (calendar, _) ->
                UiEvent.SelectedDateChanged(date = LocalDate.of(calendar.year, calendar.month, calendar.day).atStartOfDay().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME))
            }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // Moves the calendar to the selected day whenever the state's selectedDate changes. This
        // keeps the widget in step with dates chosen elsewhere, for example by the reducer.
        states
            .distinctUntilChanged { oldModel, newModel ->
                oldModel.selectedDate == newModel.selectedDate
            }
            .filter { model ->
                model.selectedDate.isNotEmpty()
            }
            .subscribe {
                val selectedDate = LocalDate.parse(it.selectedDate.take(10))

                view.scrollToCalendar(selectedDate.year, selectedDate.monthValue, selectedDate.dayOfMonth)
            }
            .addTo(disposeBag)
    }

    private fun bindListAgenda(
        view: RecyclerView
    ) {
        // With no item animator, replacing the whole list through acceptItems redraws without
        // change animations.
        view.itemAnimator = null

        // Each delegate's handler is given this view, so clicks inside list rows can reach
        // uiEvents.
        val agendaAdapter = StickyHeaderHeterogeneousAdapter().apply {
            addDelegate(headerItemDelegate())
            addDelegate(emptyItemDelegate(EmptyItemClickHandler(this@CalendarView)))
            addDelegate(activityItemDelegate(
                ActivityItemClickHandler(this@CalendarView),
                ActivityCompletionHandler(this@CalendarView),
                ActivityImportanceHandler(this@CalendarView)
            ))
            addDelegate(phoneEventItemDelegate(PhoneEventClickHandler(this@CalendarView)))
        }
        // The adapter gets a new list only when the items differ by equals from the previous
        // state.
        states
            .distinctUntilChanged { oldModel, newModel ->
                oldModel.items == newModel.items
            }
            .subscribe {
                agendaAdapter.acceptItems(it.items)
            }
            .addTo(disposeBag)

        view.adapter = agendaAdapter
        // The cast of view.adapter relies on the adapter having been set on the line above.
        val stickyLayoutManager = StickyLayoutManager(
            view.context,
            view.adapter as StickyHeaderHeterogeneousAdapter
        ).apply {
            elevateHeaders(true)
            setStickyHeaderListener(object : StickyHeaderListener {
                override fun headerAttached(headerView: View, adapterPosition: Int) {
                    // Each time a sticky header attaches, it fades in from transparent to opaque
                    // over 300 ms.
                    headerView.startAnimation(
                        AlphaAnimation(0f, 1f).apply {
                            duration = 300
                        }
                    )
                }

                override fun headerDetached(headerView: View, adapterPosition: Int) {}
            })
        }
        view.layoutManager = stickyLayoutManager

        // The scroll position is re-derived whenever the selected date or the item list changes,
        // so the list follows both new dates and newly loaded data.
        states
            .distinctUntilChanged { oldModel, newModel ->
                oldModel.selectedDate == newModel.selectedDate &&
                    oldModel.items == newModel.items
            }
            .map(Function1Mapper(SelectedDayPositionFinder(view)))
            .subscribe(Function1Consumer(ScrollToPositionAction(stickyLayoutManager)))
            .addTo(disposeBag)

        // Requests older data when the list cannot scroll further up while a drag or fling is in
        // progress. SCROLL_STATE_IDLE is excluded. Requests are suppressed while isLoadingMoreTop
        // is set, so further scroll events during one load do not ask again.
        view
            .scrollStateChanges()
            .withLatestFrom(states)
            .filter {
                val newState = it.first
                val newModel = it.second

                if (newModel.isLoadingMoreTop) {
                    return@filter false
                }

                // canScrollVertically(-1) is false only when the list is already at its top edge.
                if (!view.canScrollVertically(-1) && newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return@filter true
                }

                return@filter false
            }
            .map {
                val newModel = it.second

                UiEvent.LoadMoreTopDataRequested(date = newModel.selectedDate)
            }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // Mirror of the top loader for the bottom edge: canScrollVertically(1) is false at the end
        // of the list, and isLoadingMoreBottom blocks repeat requests.
        view
            .scrollStateChanges()
            .withLatestFrom(states)
            .filter {
                val newState = it.first
                val newModel = it.second

                if (newModel.isLoadingMoreBottom) {
                    return@filter false
                }

                if (!view.canScrollVertically(1) && newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return@filter true
                }

                return@filter false
            }
            .map {
                val newModel = it.second

                UiEvent.LoadMoreBottomDataRequested(date = newModel.selectedDate)
            }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    private fun bindViewProgressTop(
        view: View
    ) {
        // The RxBinding visibility consumer shows the view for true and hides it with GONE for
        // false. distinctUntilChanged avoids reapplying the same visibility.
        states
            .map {
                it.isLoadingMoreTop
            }
            .distinctUntilChanged()
            .subscribe(
                view.visibility()
            )
            .addTo(disposeBag)
    }

    private fun bindViewProgressBottom(
        view: View
    ) {
        states
            .map {
                it.isLoadingMoreBottom
            }
            .distinctUntilChanged()
            .subscribe(
                view.visibility()
            )
            .addTo(disposeBag)
    }

    /**
     * Re-applies the sticky header that onPause cleared. The nullable cast tolerates a list that
     * has no layout manager.
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)

        (listAgenda.layoutManager as StickyLayoutManager?)?.updateHeader()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)

        // The owner is assumed to be a Fragment. No ScreenResumed is sent while that fragment is
        // detached.
        if (!(owner as Fragment).isDetached) {
            uiEvents.accept(UiEvent.ScreenResumed)
        }
    }

    /**
     * Drops the error snackbar and the sticky header while the screen is paused.
     * configureNotifications reacts only when error changes, so an error still held in the state
     * is not shown again after resuming.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
        (listAgenda.layoutManager as StickyLayoutManager?)?.clearHeader()
    }

    private fun configureNotifications(
        view: View
    ) {
        // Errors are compared with equals. The same error object arriving again does not
        // re-trigger the snackbar.
        states
            .distinctUntilChanged { oldModel, newModel ->
                oldModel.error == newModel.error
            }
            .subscribe { model ->
                showNotification(view, model)
            }
            .addTo(disposeBag)
    }

    private fun showNotification(
        view: View,
        model: ViewModel
    ) {
        when {
            // A new Snackbar is made whenever there is an error, replacing one still shown.
            // Every other case, that is the error clearing, dismisses and forgets the current one.
            model.error != null -> {
                notificationsError?.dismiss()
                // Message choice follows the order of checks: AppError is tested first and
                // supplies its own messageError; the permission error and any other Throwable use
                // string resources. LENGTH_INDEFINITE keeps the snackbar until this class
                // dismisses it.
                notificationsError = Snackbar.make(
                    view,
                    when (model.error) {
                        is AppError -> model.error.messageError
                        is CalendarPermissionRequiredError -> view.resources.getString(R.string.calendar_permissions_required_error)
                        else -> view.resources.getString(R.string.something_went_wrong_error)
                    },
                    Snackbar.LENGTH_INDEFINITE
                ).apply {
                    show()
                }
            }
            else -> {
                notificationsError?.dismiss()
                notificationsError = null
            }
        }
    }

    private fun configureAddActivityMenu(
        view: View,
        context: Context
    ) {
        // One dialog and one adapter are built per bindViews call and reused for every show.
        val dialog = ListBottomDialogFragment().apply {
            setTitle(context.getString(R.string.add_new))
        }
        // These three built-in entries always come first in the menu.
        val items = listOf(
            ActivityOptionsMenuItem(
                menuId = ID_MENU_ITEM_TASK,
                icon = ContextCompat.getDrawable(context, R.drawable.ic_check_red),
                text = context.resources.getString(R.string.task)
            ),
            ActivityOptionsMenuItem(
                menuId = ID_MENU_ITEM_EVENT,
                icon = ContextCompat.getDrawable(context, R.drawable.ic_event_purple),
                text = context.resources.getString(R.string.event)
            ),
            ActivityOptionsMenuItem(
                menuId = ID_MENU_ITEM_CALL,
                icon = ContextCompat.getDrawable(context, R.drawable.ic_phone_pink),
                text = context.resources.getString(R.string.call)
            )
        )
        val adapter = IconedTextAdapter<ActivityOptionsMenuItem>().apply {
            // The menu is rebuilt when activityTypes change. The three fixed entries come first,
            // then a separator only if there are custom types, then one entry per type. For
            // example, two types give 3 + 1 + 2 = 6 rows, and no types give just 3. A type whose
            // logo id resolves to null gets no icon.
            states
                .distinctUntilChanged { oldModel, newModel ->
                    oldModel.activityTypes.equalTo(newModel.activityTypes)
                }
                .subscribe {
                    acceptItems(
                        items + listOf(
                            if (it.activityTypes.isNotEmpty()) {
                                ActivityOptionsMenuItem(menuId = ID_MENU_ITEM_CUSTOM_ACTIVITIES_SEPARATOR, text = context.getString(R.string.custom_activities), textColor = R.color.cpv_text_label_light, separator = true)
                            } else null
                        ).filterNotNull() + it.activityTypes.map {
                            ActivityOptionsMenuItem(
                                menuId = ID_MENU_ITEM_CUSTOM_ACTIVITY,
                                typeId = it.typeId,
                                icon = view.getActivityLogoResourceId(it.logoId)?.let { id -> ContextCompat.getDrawable(context, id) },
                                text = it.typeName
                            )
                        }
                    )
                    notifyDataSetChanged()
                }
                .addTo(disposeBag)

            // Maps a tapped row back to its event by menuId.
            setItemClickListener {
                when (it.menuId) {
                    ID_MENU_ITEM_TASK -> uiEvents.accept(UiEvent.AddTaskClicked)
                    ID_MENU_ITEM_EVENT -> uiEvents.accept(UiEvent.AddEventClicked)
                    ID_MENU_ITEM_CALL -> uiEvents.accept(UiEvent.AddCallClicked)
                    // The non-null assertion relies on every row with this id having been built
                    // with typeId set from its activity type above.
                    ID_MENU_ITEM_CUSTOM_ACTIVITY -> uiEvents.accept(UiEvent.AddCustomActivityClicked(it.typeId!!))
                }
            }
        }

        dialog.setAdapter(adapter)
        dialog.addItemDecoration(CommonListPaddingDecoration(16, 0))

        // Opens or closes the dialog to match addNewActivityMenuVisible. The isVisible checks
        // avoid showing an already visible dialog or dismissing a hidden one.
        states
            .map {
                it.addNewActivityMenuVisible
            }
            .distinctUntilChanged()
            .subscribe {
                if (it && !dialog.isVisible) {
                    dialog.show(fragmentManager, TAG_ADD_NEW_ACTIVITY_MENU)
                } else if (!it && dialog.isVisible) {
                    dialog.dismiss()
                }
            }
            .addTo(disposeBag)

        // Cancelling the dialog only reports AddNewActivityCanceled. It does not change
        // addNewActivityMenuVisible itself; a later state must set it to false.
        dialog.setCancelListener {
            uiEvents.accept(UiEvent.AddNewActivityCanceled)
        }
    }
}
