/*
 * Renders the task add/edit screen from a stream of ViewModel states and turns toolbar, form,
 * dialog and picker input into UiEvent values. bindViews must run first. Assigning each bindOnSet
 * property subscribes that widget to states, and onCreateOptionsMenu later does the same for the
 * save item. The form rows are delegates whose configure helpers below wire each row both ways:
 * state fields flow into the row, and the row's clicks or edits flow back into uiEvents. The
 * bottom sheet and pickers open and close only from visibility flags in the state, and every
 * subscription is added to disposeBag.
 */
package com.prilelin.client.features.addedittask

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.getDueDateName
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.hideSoftKeyboard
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
import com.prilelin.client.common.platform.form.FormAdapter
import com.prilelin.client.common.platform.form.delegates.ChoosableDateTimeItemDelegate
import com.prilelin.client.common.platform.form.delegates.ChoosableItemDelegate
import com.prilelin.client.common.platform.form.delegates.EditableItemDelegate
import com.prilelin.client.common.platform.form.delegates.TagsItemDelegate
import com.prilelin.client.common.platform.recyclerview.adapters.DueDateTypeItem
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.FormListPaddingDecoration
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.datetime.formatDate
import com.prilelin.client.domain.datetime.formatTime
import com.prilelin.client.domain.datetime.getCurrentIsoDateTime
import com.prilelin.client.domain.datetime.getIsoDateTime
import com.prilelin.client.domain.datetime.parseIsoDateTime
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.DueDateType
import com.prilelin.client.domain.entities.NewDealEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.prilelin.client.domain.entities.ScreenType
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.ValidationError
import io.reactivex.rxkotlin.addTo
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import org.joda.time.DateTime

/**
 * screenType is read only to choose between edit and create wording for the toolbar title and the
 * save item.
 */
class AddEditTaskView(
    private val activity: AppCompatActivity,
    private val fragmentManager: FragmentManager,
    private val screenType: ScreenType
) : MviCoreView<AddEditTaskView.UiEvent, AddEditTaskView.ViewModel>(), HasMenu {

    /**
     * Assigning the toolbar makes it the support action bar and subscribes its clicks. The title
     * depends only on screenType, so it is set once per assignment.
     */
    private var toolbar: Toolbar by bindOnSet { view ->
        activity.setSupportActionBar(view)
        view.title = view.resources.getString(
            if (screenType == ScreenType.Edit) R.string.edit_task else R.string.schedule_task
        )
        view.navigationClicks()
            .map { UiEvent.BackClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        // Any menu item other than save throws inside map. retry then resubscribes to the item
        // clicks, so the toolbar keeps emitting after such an item is tapped.
        view.itemClicks()
            .map { item ->
                when (item.itemId) {
                    R.id.menuitem_save -> UiEvent.SaveClicked
                    else -> throw IllegalStateException()
                }
            }
            .retry()
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    /**
     * Assigned from onCreateOptionsMenu, after bindViews. Its enabled flag follows isSaveAvailable
     * and is pushed only when that flag changes.
     */
    private var menuItemSave: MenuItem by bindOnSet { item ->
        item.title = activity.getString(if (screenType == ScreenType.Edit) R.string.save else R.string.create)
        states
            .map { it.isSaveAvailable }
            .distinctUntilChanged()
            .subscribe { item.isEnabled = it }
            .addTo(disposeBag)
    }

    private var formView: RecyclerView by bindOnSet { view ->
        view.removeItemDecorations()
        view.addItemDecoration(FormListPaddingDecoration)
        // A fresh adapter is made for each binding. Adding it to disposeBag ties its lifetime to
        // the same disposal as the view's subscriptions.
        val adapter = FormAdapter()
        adapter.addTo(disposeBag)
        // The rows are rebuilt only when the due date type changes, as the date row exists only
        // for a specific date. Between rebuilds each row keeps itself current through the
        // subscriptions its configure helper adds.
        states
            .distinctUntilChanged(DueDateTypeComparator)
            .subscribe(FormDelegatesBuilder(adapter, this@AddEditTaskView, view))
            .addTo(disposeBag)
        view.adapter = adapter
    }

    /**
     * The loading widgets form a ConstraintLayout Group, so one visibility change covers them all.
     * The visibility consumer shows the group while isLoading is true and hides it otherwise.
     */
    private var groupProgress: Group by bindOnSet { group ->
        states
            .map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(group.visibility())
            .addTo(disposeBag)
    }

    /**
     * The error snackbar currently on screen, or null when none is shown.
     */
    private var notificationsError: Snackbar? = null

    /**
     * Non-null only while a picker dialog exists. The flags in the state decide when each one is
     * created and torn down.
     */
    private var datePickerDialog: DatePickerDialog? = null
    private var timePickerDialog: TimePickerDialog? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_add_edit_task, container, false)
    }

    /**
     * Each assignment goes through bindOnSet and subscribes at once. The configure calls that
     * follow add the error, due-date-type, date and time subscriptions.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_addedittask)

        formView = rootView.findViewById(R.id.recyclerview_addedittask_form)

        groupProgress = rootView.findViewById(R.id.group_addedittask_loading)

        configureNotifications(rootView)
        configureDueDateTypesDialog(rootView.context)
        configureDatePicker(rootView.context)
        configureDueTimePicker(rootView.context)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_add_edit, menu)

        menuItemSave = menu.findItem(R.id.menuitem_save)
    }

    /**
     * The keyboard is hidden only when the owner is a Fragment that has a view. Any other owner
     * skips that step.
     */
    override fun onPause(owner: LifecycleOwner) {
        (owner as? Fragment)?.view?.hideSoftKeyboard()
        notificationsError?.dismiss()
        // Clearing the reference lets the next error show a fresh snackbar.
        notificationsError = null
    }

    //region Configure
    private fun configureNotifications(view: View) {
        // Only changes in error pass through. A new error that arrives while a snackbar is shown
        // replaces it; one that arrives while the view is not on screen takes the else branch and
        // dismisses the current snackbar.
        states
            .distinctUntilChanged { previous, current -> previous.error == current.error }
            .subscribe { viewModel ->
                if (viewModel.error != null && view.isShown) {
                    notificationsError?.dismiss()
                    // LENGTH_INDEFINITE keeps the snackbar up until it is dismissed here. Because
                    // the when checks ValidationError first, that branch wins even for an error
                    // that is also an AppError. Other AppErrors show their own messageError, and
                    // anything else shows a generic text.
                    notificationsError = Snackbar.make(
                        view, when (val error = viewModel.error) {
                            is ValidationError -> view.resources.getString(R.string.validation_error_fill_empty_fields)
                            is AppError -> error.messageError
                            else -> view.resources.getString(R.string.something_went_wrong_error)
                        }, Snackbar.LENGTH_INDEFINITE
                    ).apply { show() }
                } else {
                    notificationsError?.dismiss()
                    notificationsError = null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * One bottom sheet is built per binding. It lists every DueDateType in declaration order, each
     * under its localized name, and a tap reports the chosen type.
     */
    private fun configureDueDateTypesDialog(context: Context) {
        val fragment = ListBottomDialogFragment()

        val adapter = SimpleTextAdapter<DueDateTypeItem>()
            .apply {
                acceptItems(DueDateType.values().map { DueDateTypeItem(it, context.getDueDateName(it)) })
                setItemClickListener { uiEvents.accept(UiEvent.DueDateTypeChanged(it.type)) }
            }
        fragment.setAdapter(adapter)

        states
            .map { it.dueDateTypesVisible }
            .distinctUntilChanged()
            .subscribe {
                // Comparing the flag with fragment.isVisible means show is never called on a sheet
                // already on screen, and dismiss is never called on one already gone.
                if (it && !fragment.isVisible) {
                    fragment.show(fragmentManager, TAG_DUE_DATE_TYPES)
                } else if (!it && fragment.isVisible) {
                    fragment.dismiss()
                }
            }
            .addTo(disposeBag)

        // A user cancel is reported as DueDateTypesHidden so the state can clear
        // dueDateTypesVisible. If the flag stayed true, distinctUntilChanged would block the next
        // true, and the sheet could not reopen.
        fragment.setCancelListener {
            uiEvents.accept(UiEvent.DueDateTypesHidden)
        }
    }

    /**
     * This reacts only when datePickerVisible flips. A dialog is created only if none exists and
     * the flag is true; every other case dismisses and forgets the current one.
     */
    private fun configureDatePicker(context: Context) {
        states
            .distinctUntilChanged { previous, current -> previous.datePickerVisible == current.datePickerVisible }
            .subscribe { viewModel ->
                var selectedDateTime = DateTime(parseIsoDateTime(viewModel.dueDate))

                if (datePickerDialog == null && viewModel.datePickerVisible) {
                    // Joda months run 1 to 12, while the dialog uses 0 to 11. A March due date is
                    // passed as 2, and a picked index of 11 becomes month 12, December.
                    datePickerDialog = DatePickerDialog(
                        context,
                        { _, year, monthOfYear, dayOfMonth ->
                            selectedDateTime = selectedDateTime
                                .withYear(year)
                                .withMonthOfYear(monthOfYear + 1)
                                .withDayOfMonth(dayOfMonth)
                            // Only year, month and day are replaced, so the time of day from
                            // dueDate is kept. For example, 10:30 on one date stays 10:30 on the
                            // newly picked date.
                            uiEvents.accept(UiEvent.DueDateChanged(getIsoDateTime(selectedDateTime.millis)))
                        },
                        selectedDateTime.year,
                        selectedDateTime.monthOfYear - 1,
                        selectedDateTime.dayOfMonth
                    ).apply {
                        // This listener fires on every dismissal, including the dismiss call in
                        // the else branch below, so DueDateCanceled is sent whenever the dialog
                        // closes.
                        setOnDismissListener { uiEvents.accept(UiEvent.DueDateCanceled) }
                        show()
                    }
                } else {
                    datePickerDialog?.dismiss()
                    datePickerDialog = null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * This mirrors configureDatePicker for the time part and is keyed on timePickerVisible.
     */
    private fun configureDueTimePicker(context: Context) {
        states
            .distinctUntilChanged { previous, current -> previous.timePickerVisible == current.timePickerVisible }
            .subscribe { viewModel ->
                var selectedTime = DateTime(parseIsoDateTime(viewModel.dueDate))

                if (timePickerDialog == null && viewModel.timePickerVisible) {
                    // The final false requests a 12-hour clock view. Hour and minute are taken as
                    // 0 to 23 and 0 to 59, and the date part of dueDate is left unchanged.
                    timePickerDialog = TimePickerDialog(
                        context,
                        { _, hourOfDay, minute ->
                            selectedTime = selectedTime
                                .withHourOfDay(hourOfDay)
                                .withMinuteOfHour(minute)
                            uiEvents.accept(UiEvent.DueDateChanged(getIsoDateTime(selectedTime.millis)))
                        },
                        selectedTime.hourOfDay,
                        selectedTime.minuteOfHour,
                        false
                    ).apply {
                        // As with the date dialog, any dismissal, user-driven or from the else
                        // branch, sends DueTimeCanceled.
                        setOnDismissListener { uiEvents.accept(UiEvent.DueTimeCanceled) }
                        show()
                    }
                } else {
                    timePickerDialog?.dismiss()
                    timePickerDialog = null
                }
            }
            .addTo(disposeBag)
    }
    //endregion

    //region Helpers
    internal fun configureNameItem(delegate: EditableItemDelegate, context: Context): EditableItemDelegate = with(delegate) {
        // values is both the sink for the state's name and the source of NameChanged events. The
        // row shows the stored name and reports edits, and distinctUntilChanged pushes a name only
        // when it differs from the last state.
        states
            .map { it.name }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)

        values
            .map { UiEvent.NameChanged(it) }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // The checkbox icon tracks isCompleted. If getDrawable returns null, nothing is pushed and
        // the row keeps its previous icon.
        states
            .map { it.isCompleted }
            .distinctUntilChanged()
            .subscribe {
                ContextCompat.getDrawable(
                    context, if (it) R.drawable.ic_checkbox_checked else R.drawable.ic_checkbox_unchecked
                )?.let { drawable -> drawables.accept(drawable) }
            }
            .addTo(disposeBag)

        // Each click sends CompleteClicked stamped with the current ISO date-time, read at the
        // moment of the click.
        clicks
            .map { UiEvent.CompleteClicked(getCurrentIsoDateTime()) }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        return this
    }

    /**
     * This uses the same two-way wiring as the name row, applied to the description, with no icon
     * or click handling.
     */
    internal fun configureDescriptionItem(delegate: EditableItemDelegate): EditableItemDelegate = with(delegate) {
        states
            .map { it.description }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)

        values
            .map { UiEvent.DescriptionChanged(it) }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        return this
    }

    internal fun configureAssignedToItem(delegate: ChoosableItemDelegate): ChoosableItemDelegate = with(delegate) {
        clicks
            .map { UiEvent.AssignedToClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // A missing assignee shows as an empty string rather than null.
        states
            .map { viewModel -> viewModel.assignedTo?.fullName ?: "" }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)

        return this
    }

    /**
     * The label is the localized name of the current dueDateType, and a click asks for the type
     * sheet through DueDateTypeClicked.
     */
    internal fun configureDueDateTypeItem(delegate: ChoosableItemDelegate, context: Context): ChoosableItemDelegate = with(delegate) {
        clicks
            .map { UiEvent.DueDateTypeClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        states
            .map { viewModel -> context.getDueDateName(viewModel.dueDateType) }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)

        return this
    }

    /**
     * The date and time halves of one row have separate click events and separate value streams,
     * all derived from the single dueDate string.
     */
    internal fun configureDueDateItem(delegate: ChoosableDateTimeItemDelegate, context: Context): ChoosableDateTimeItemDelegate = with(delegate) {
        dateClicks
            .map { UiEvent.DueDateClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        timeClicks
            .map { UiEvent.DueTimeClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // When formatDate yields null, the row shows the no-due-date text instead.
        states
            .map { formatDate(it.dueDate) ?: context.getString(R.string.no_due_date) }
            .distinctUntilChanged()
            .subscribe(dateValues)
            .addTo(disposeBag)

        states
            .map { formatTime(it.dueDate) ?: "" }
            .distinctUntilChanged()
            .subscribe(timeValues)
            .addTo(disposeBag)

        // The time part is visible only when formatTime yields a non-empty string. A null or empty
        // result maps to false and hides it.
        states
            .map { formatTime(it.dueDate).isNullOrEmpty().not() }
            .distinctUntilChanged()
            .subscribe(timeVisibilityValues)
            .addTo(disposeBag)

        return this
    }

    internal fun configureDealsItem(delegate: TagsItemDelegate): TagsItemDelegate = with(delegate) {
        clicks
            .map { UiEvent.DealsClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // Existing deals contribute their names, followed by the subjects of new deals. A null
        // subject becomes an empty entry, so one deal named A plus one new deal without a subject
        // gives ["A", ""].
        states
            .map { viewModel ->
                viewModel.deals.map { it.name } + viewModel.newDeals.map { it.subject.orEmpty() }
            }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)

        return this
    }

    internal fun configureRelatedContactsItem(delegate: ChoosableItemDelegate): ChoosableItemDelegate = with(delegate) {
        clicks
            .map { UiEvent.RelatedContactsClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // Contacts are joined into one label. Two contacts named X and Y give "X, Y", and an empty
        // list gives an empty string.
        states
            .map { viewModel -> viewModel.relatedContacts.joinToString(", ") { it.name } }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)

        return this
    }

    internal fun configureTagsItem(delegate: TagsItemDelegate): TagsItemDelegate = with(delegate) {
        clicks
            .map { UiEvent.TagsClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // A tag with a null tagName still produces an entry, shown as an empty string, so the
        // count of chips matches the list.
        states
            .map { viewModel ->
                viewModel.tags.map { it.tagName ?: "" }
            }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)

        return this
    }
    //endregion

    private companion object {
        /**
         * The fragment manager tag under which the due date type sheet is shown.
         */
        const val TAG_DUE_DATE_TYPES = "tag:due_date_types"
    }

    /**
     * Every user action this view can report, sent through uiEvents. Objects carry no data, while
     * classes carry the new value or a timestamp.
     */
    sealed class UiEvent {
        object AssignedToClicked : UiEvent()
        object BackClicked : UiEvent()
        /**
         * The ISO date-time taken when the completion click happened.
         */
        class CompleteClicked(val completedTime: String) : UiEvent()
        object DealsClicked : UiEvent()
        class DescriptionChanged(val description: String) : UiEvent()
        object DueDateCanceled : UiEvent()
        /**
         * The ISO date-time built by getIsoDateTime from the picker's selection merged into the
         * previous dueDate.
         */
        class DueDateChanged(val date: String) : UiEvent()
        object DueDateClicked : UiEvent()
        class DueDateTypeChanged(val dueDateType: DueDateType) : UiEvent()
        object DueDateTypeClicked : UiEvent()
        object DueDateTypesHidden : UiEvent()
        object DueTimeCanceled : UiEvent()
        object DueTimeClicked : UiEvent()
        class NameChanged(val name: String) : UiEvent()
        object RelatedContactsClicked : UiEvent()
        object SaveClicked : UiEvent()
        object TagsClicked : UiEvent()
    }

    /**
     * The full screen state read by this view. dueDate is an ISO string that the pickers and
     * formatters parse. The three visibility flags, isLoading and error drive the sheet, pickers,
     * progress group and snackbar.
     */
    data class ViewModel(
        val name: String,
        val description: String,
        val dueDateType: DueDateType,
        val dueDate: String,
        val assignedTo: UserEntity?,
        val relatedContacts: List<RelatedContactEntity>,
        val deals: List<DealEntity>,
        val newDeals: List<NewDealEntity>,
        val tags: List<TagEntity>,
        val isCompleted: Boolean,
        val dueDateTypesVisible: Boolean,
        val datePickerVisible: Boolean,
        val timePickerVisible: Boolean,
        val isSaveAvailable: Boolean,
        val isLoading: Boolean,
        val error: Throwable?
    )
}

// Holds a view that must be set before it is read and binds it once it is set
private inline fun <T : Any> bindOnSet(crossinline onSet: (T) -> Unit): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        // Null means the property has not been set yet, and getValue throws in that case.
        private var value: T? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        // Every assignment runs onSet again, so binding the same property twice adds a second set
        // of subscriptions to disposeBag.
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            this.value = value
            onSet(value)
        }
    }
