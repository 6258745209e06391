/*
 * Renders the add or edit custom activity screen: a toolbar with a save item, a RecyclerView form,
 * a loading group, error snackbars, date and time pickers, and two bottom list dialogs. Each part
 * subscribes to the inherited states stream, filtered by distinctUntilChanged on the field it
 * shows. Each part sends user actions back as UiEvent values through uiEvents, and every
 * subscription goes into disposeBag. bindViews must run before the parts react: assigning toolbar,
 * formView and groupProgress through notNullWithSetter runs their configure extension, and
 * onCreateOptionsMenu does the same for the save item. Dialogs open and close only when their
 * state flag flips, and every close is reported back as an event.
 */
package com.prilelin.client.features.addeditcustomactvity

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
import android.view.getActivityLogoResourceId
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
import com.prilelin.client.common.platform.recyclerview.adapters.ActivityTypeItem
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
import com.prilelin.client.domain.entities.ActivityTypeEntity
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
 * screenType switches titles between the edit wording (ScreenType.Edit) and the schedule or create
 * wording (any other value).
 */
class AddEditCustomActivityView(
    private val activity: AppCompatActivity,
    private val fragmentManager: FragmentManager,
    private val screenType: ScreenType
) : MviCoreView<AddEditCustomActivityView.UiEvent, AddEditCustomActivityView.ViewModel>(), HasMenu {

    /**
     * Non-null only while this view has a date picker open; the next flag change dismisses it and
     * resets it to null.
     */
    private var datePickerDialog: DatePickerDialog? = null
    /**
     * Same rule as datePickerDialog, for the time picker.
     */
    private var timePickerDialog: TimePickerDialog? = null
    /**
     * The snackbar currently on screen, kept so a new error or onPause can dismiss it.
     */
    private var notificationsError: Snackbar? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_add_edit_custom_activity, container, false)

    /**
     * Each of the first three assignments goes through notNullWithSetter, so its subscriptions
     * start here, before the dialogs and pickers are wired.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_addeditcustomactivity)
        formView = rootView.findViewById(R.id.recyclerview_addeditcustomactivity_form)
        groupProgress = rootView.findViewById(R.id.group_addeditcustomactivity_loading)

        // The root view is both the snackbar anchor and the isShown check for errors.
        configureNotifications(rootView)
        configureDatePicker(rootView.context)
        configureDueTimePicker(rootView.context)
        configureCustomActivityTypesDialog()
        configureDueDateTypesDialog(rootView.context)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_add_edit, menu)
        // This assignment runs the MenuItem configure, which sets the title and binds isEnabled to
        // the state.
        menuItemSave = menu.findItem(R.id.menuitem_save)
    }

    /**
     * The keyboard is hidden only when the owner is a Fragment with a view; other owners only get
     * the snackbar dismissed.
     */
    override fun onPause(owner: LifecycleOwner) {
        (owner as? Fragment)?.view?.hideSoftKeyboard()

        // Clearing the reference drops the dismissed snackbar.
        notificationsError?.dismiss()
        notificationsError = null
    }

    private fun configureNotifications(view: View) {
        // Only changes of error get here. A snackbar appears only while the view is on screen, and
        // replaces one already up. Any other change, including a cleared error, dismisses the
        // current one.
        states
            .distinctUntilChanged { previous, current -> previous.error == current.error }
            .subscribe { model ->
                if (model.error != null && view.isShown) {
                    // The old snackbar is dismissed first so at most one stays visible.
                    notificationsError?.dismiss()
                    // when takes the first matching branch, so a ValidationError gets the fixed
                    // fill-empty-fields text even if it is also an AppError. LENGTH_INDEFINITE
                    // keeps it up until a later state or onPause dismisses it.
                    notificationsError = when (model.error) {
                        is ValidationError -> {
                            Snackbar.make(
                                view,
                                view.resources.getString(R.string.validation_error_fill_empty_fields),
                                Snackbar.LENGTH_INDEFINITE
                            )
                        }
                        is AppError -> {
                            // An AppError shows its own messageError text.
                            Snackbar.make(view, model.error.messageError, Snackbar.LENGTH_INDEFINITE)
                        }
                        else -> {
                            Snackbar.make(
                                view,
                                view.resources.getString(R.string.something_went_wrong_error),
                                Snackbar.LENGTH_INDEFINITE
                            )
                        }
                    }.also { it.show() }
                } else {
                    // A cleared error, or an error raised while the view is off screen, only
                    // removes the current snackbar.
                    notificationsError?.dismiss()
                    notificationsError = null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Reacts only when datePickerVisible flips. The dialog starts at the current dueDate.
     */
    private fun configureDatePicker(context: Context) {
        states
            .distinctUntilChanged { previous, current -> previous.datePickerVisible == current.datePickerVisible }
            .subscribe { model ->
                var calendar = DateTime(parseIsoDateTime(model.dueDate))

                datePickerDialog = when {
                    // A dialog opens only if none is held and the flag is true, so a repeated true
                    // cannot stack two pickers.
                    datePickerDialog == null && model.datePickerVisible -> {
                        DatePickerDialog(
                            context,
                            { _, year, month, dayOfMonth ->
                                calendar = calendar
                                    .withYear(year)
                                    .withMonthOfYear(month + 1)
                                    .withDayOfMonth(dayOfMonth)

                                // The picked date goes back as an ISO string from getIsoDateTime,
                                // and the next state will carry it as dueDate.
                                uiEvents.accept(UiEvent.DueDateChanged(getIsoDateTime(calendar.millis)))
                            },
                            calendar.year,
                            calendar.monthOfYear - 1,
                            calendar.dayOfMonth
                        ).apply {
                            // This fires on every dismiss, including after a date is set and when
                            // the else branch below dismisses. DueDateCanceled can therefore
                            // follow DueDateChanged.
                            setOnDismissListener { uiEvents.accept(UiEvent.DueDateCanceled) }

                            show()
                        }
                    }
                    else -> {
                        // Any other change closes a held dialog and clears the reference.
                        datePickerDialog?.dismiss()

                        null
                    }
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Works like the date picker, driven by timePickerVisible.
     */
    private fun configureDueTimePicker(context: Context) {
        states
            .distinctUntilChanged { previous, current -> previous.timePickerVisible == current.timePickerVisible }
            .subscribe { model ->
                var calendar = DateTime(parseIsoDateTime(model.dueDate))

                timePickerDialog = when {
                    timePickerDialog == null && model.timePickerVisible -> {
                        TimePickerDialog(
                            context,
                            { _, hour, minute ->
                                calendar = calendar
                                    .withHourOfDay(hour)
                                    .withMinuteOfHour(minute)

                                uiEvents.accept(UiEvent.DueDateChanged(getIsoDateTime(calendar.millis)))
                            },
                            calendar.hourOfDay,
                            calendar.minuteOfHour,
                            false
                        ).apply {
                            // As with the date picker, any dismiss, including after a time is set,
                            // sends DueTimeCanceled.
                            setOnDismissListener { uiEvents.accept(UiEvent.DueTimeCanceled) }

                            show()
                        }
                    }
                    else -> {
                        timePickerDialog?.dismiss()

                        null
                    }
                }
            }
            .addTo(disposeBag)
    }

    private fun configureCustomActivityTypesDialog() {
        // One fragment is created per bind and reused for every show and dismiss.
        val fragment = ListBottomDialogFragment()

        fragment.addItemDecoration(FormListPaddingDecoration)

        states
            .map { it.activityTypes }
            .distinctUntilChanged()
            .subscribe { types ->
                fragment.setAdapter(SimpleTextAdapter<ActivityTypeItem>().apply {
                    // Each item keeps its entity, and its typeName is the shown text.
                    acceptItems(types.map { ActivityTypeItem(it, it.typeName) })

                    setItemClickListener {
                        // Picking a row sends the chosen entity; closing the dialog is left to the
                        // state.
                        uiEvents.accept(UiEvent.ActivityTypeChanged(it.type))
                    }
                })
            }
            .addTo(disposeBag)

        states
            .map { it.activityTypesVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                when {
                    // The isVisible checks skip a show of a dialog already up and a dismiss of one
                    // already gone.
                    visible && !fragment.isVisible -> {
                        fragment.show(fragmentManager, TAG_ACTIVITY_TYPES)
                    }
                    !visible && fragment.isVisible -> {
                        fragment.dismiss()
                    }
                }
            }
            .addTo(disposeBag)

        // A user cancel reports ActivityTypesHidden so the state flag can go back to false.
        // Without it, the next true would be dropped by distinctUntilChanged.
        fragment.setCancelListener { uiEvents.accept(UiEvent.ActivityTypesHidden) }
    }

    /**
     * Unlike the activity types, the list here is fixed and built once.
     */
    private fun configureDueDateTypesDialog(context: Context) {
        val fragment = ListBottomDialogFragment()

        fragment.setAdapter(SimpleTextAdapter<DueDateTypeItem>().apply {
            // Every DueDateType except Later is listed, in enum order, each labelled by
            // getDueDateName.
            acceptItems(DueDateType.values().filter { it != DueDateType.Later }.map {
                DueDateTypeItem(it, context.getDueDateName(it))
            })

            setItemClickListener {
                uiEvents.accept(UiEvent.DueDateTypeChanged(it.type))
            }
        })

        states
            .map { it.dueDateTypesVisible }
            .distinctUntilChanged()
            .subscribe { visible ->
                when {
                    visible && !fragment.isVisible -> {
                        fragment.show(fragmentManager, TAG_DUE_DATE_TYPES)
                    }
                    !visible && fragment.isVisible -> {
                        fragment.dismiss()
                    }
                }
            }
            .addTo(disposeBag)

        // Reports user cancels for the same reason as ActivityTypesHidden.
        fragment.setCancelListener { uiEvents.accept(UiEvent.DueDateTypesHidden) }
    }

    /**
     * Every action the view sends to its state holder. Events with a value carry the new input,
     * and the others mark a click or a close.
     */
    sealed class UiEvent {

        object BackClicked : UiEvent()

        object SaveClicked : UiEvent()

        class NameChanged(val name: String) : UiEvent()

        /**
         * Carries the time taken at the moment of the click, from getCurrentIsoDateTime.
         */
        class CompleteClicked(val completedTime: String) : UiEvent()

        object ActivityTypeClicked : UiEvent()

        object AssignedToClicked : UiEvent()

        object DueDateTypeClicked : UiEvent()

        class DueDateTypeChanged(val dueDateType: DueDateType) : UiEvent()

        object DueDateTypesHidden : UiEvent()

        object DueDateClicked : UiEvent()

        /**
         * date is an ISO string built from the picker values.
         */
        class DueDateChanged(val date: String) : UiEvent()

        object DueDateCanceled : UiEvent()

        object DueTimeClicked : UiEvent()

        object DueTimeCanceled : UiEvent()

        object ActivityTypesHidden : UiEvent()

        class ActivityTypeChanged(val type: ActivityTypeEntity) : UiEvent()

        object RelatedContactsClicked : UiEvent()

        object RelatedDealsClicked : UiEvent()

        object TagsClicked : UiEvent()

        class DescriptionChanged(val description: String) : UiEvent()
    }

    /**
     * The one state the view renders. The four *Visible flags drive the dialogs and pickers, a
     * non-null error raises a snackbar, and dueDate is an ISO string that the parse and format
     * helpers read.
     */
    data class ViewModel(
        val name: String,
        val description: String,
        val activityTypes: List<ActivityTypeEntity>,
        val activityType: ActivityTypeEntity?,
        val dueDateType: DueDateType,
        val dueDate: String,
        val assignedTo: UserEntity?,
        val relatedContacts: List<RelatedContactEntity>,
        val relatedDeals: List<DealEntity>,
        val relatedNewDeals: List<NewDealEntity>,
        val tags: List<TagEntity>,
        val isCompleted: Boolean,
        val dueDateTypesVisible: Boolean,
        val datePickerVisible: Boolean,
        val timePickerVisible: Boolean,
        val activityTypesVisible: Boolean,
        val isSaveAvailable: Boolean,
        val isLoading: Boolean,
        val error: Throwable?
    )

    //region ---------------- Menu ----------------

    private var toolbar: Toolbar by notNullWithSetter<Toolbar> { it.configure() }

    /**
     * Assigned in onCreateOptionsMenu, and each assignment runs the MenuItem configure.
     */
    private var menuItemSave: MenuItem by notNullWithSetter<MenuItem> { it.configure() }

    private fun <T : Toolbar> T.configure() = apply {
        // The toolbar becomes the support action bar, which gives the menu its host.
        activity.setSupportActionBar(this)

        title = resources.getString(if (screenType == ScreenType.Edit) R.string.edit_custom_activity else R.string.schedule_custom_activity)

        // The navigation icon maps to BackClicked.
        navigationClicks()
            .map { UiEvent.BackClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        itemClicks()
            .map {
                // Only the save item is expected. Any other id throws an IllegalArgumentException.
                when (it.itemId) {
                    R.id.menuitem_save -> UiEvent.SaveClicked
                    else -> throw IllegalArgumentException("Unexpected menu item: MenuItem [$it]")
                }
            }
            .retry()
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    private fun <T : MenuItem> T.configure() = apply {
        // The button reads Save when editing and Create otherwise.
        title = activity.getString(if (screenType == ScreenType.Edit) R.string.save else R.string.create)

        // Pairing both flags makes a change in either one update the item: not loading and save
        // available enables it, and any other pair disables it.
        states
            .map { it.isLoading to it.isSaveAvailable }
            .distinctUntilChanged()
            .subscribe { (loading, saveAvailable) -> isEnabled = loading.not() && saveAvailable }
            .addTo(disposeBag)
    }

    //endregion

    //region ---------------- Form ----------------

    private var formView: RecyclerView by notNullWithSetter<RecyclerView> { it.configure() }

    private fun <T : RecyclerView> T.configure() = apply {
        // removeItemDecorations runs before the padding decoration is added.
        removeItemDecorations()

        addItemDecoration(FormListPaddingDecoration)

        // The adapter joins disposeBag and is disposed with the other subscriptions.
        val adapter = FormAdapter()
            .apply { addTo(disposeBag) }

        // The rows are rebuilt only when the due date type changes, as the date row exists only
        // for a specific date. Between rebuilds each row follows the state on its own.
        states
            .distinctUntilChanged(DueDateTypeComparator)
            .subscribe(FormDelegatesBinder(adapter, this@AddEditCustomActivityView, this))
            .addTo(disposeBag)

        // The adapter is attached after the binder subscription is set up.
        setAdapter(adapter)
    }

    //endregion

    //region ---------------- Progress ----------------

    private var groupProgress: Group by notNullWithSetter<Group> { it.configure() }

    /**
     * The loading group is shown while isLoading is true and hidden otherwise, through the
     * rxbinding visibility consumer.
     */
    private fun <T : Group> T.configure() = apply {
        states
            .map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(visibility())
            .addTo(disposeBag)
    }

    //endregion

    //region ---------------- FormStateRender ----------------

    internal fun configureNameItem(item: EditableItemDelegate, context: Context) = item.apply {
        // State text goes into the row, and the row's edits come back as NameChanged. Each
        // configure...Item below wires one form row delegate in the same way.
        states
            .map { it.name }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)

        values
            .map { UiEvent.NameChanged(it) }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // The row's drawable shows a checked or unchecked box from isCompleted. If getDrawable
        // returns null, nothing is sent.
        states
            .map { it.isCompleted }
            .distinctUntilChanged()
            .subscribe { completed ->
                ContextCompat.getDrawable(context, if (completed) R.drawable.ic_checkbox_checked else R.drawable.ic_checkbox_unchecked)
                    ?.let { drawables.accept(it) }
            }
            .addTo(disposeBag)

        // Each click sends CompleteClicked with the time of that click.
        clicks
            .map { UiEvent.CompleteClicked(getCurrentIsoDateTime()) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    internal fun configureCustomActivityTypeItem(item: ChoosableItemDelegate, view: View) = item.apply {
        clicks
            .map { UiEvent.ActivityTypeClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // With no activity type chosen, the row shows an empty string.
        states
            .map { it.activityType?.typeName ?: "" }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)

        // An empty logoId is filtered out, so no type, or a type without a logo, sends no
        // drawable. An unknown id yields a null resource and sends nothing.
        states
            .map { it.activityType?.logoId ?: "" }
            .distinctUntilChanged()
            .filter { it.isNotEmpty() }
            .subscribe { id ->
                view.getActivityLogoResourceId(id)
                    ?.let { resId -> ContextCompat.getDrawable(activity, resId) }
                    ?.let { drawables.accept(it) }
            }
            .addTo(disposeBag)
    }

    internal fun configureDescriptionItem(item: EditableItemDelegate) = item.apply {
        // Same two-way binding as the name row, using DescriptionChanged.
        states
            .map { it.description }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)

        values
            .map { UiEvent.DescriptionChanged(it) }
            .subscribe(uiEvents)
            .addTo(disposeBag)
    }

    internal fun configureAssignedToItem(item: ChoosableItemDelegate) = item.apply {
        clicks
            .map { UiEvent.AssignedToClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // The assignee's fullName is shown, or an empty string when nobody is assigned.
        states
            .map { it.assignedTo?.fullName ?: "" }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
    }

    internal fun configureDueDateTypeItem(item: ChoosableItemDelegate, context: Context) = item.apply {
        clicks
            .map { UiEvent.DueDateTypeClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // The label comes from the same getDueDateName used for the dialog rows.
        states
            .map { context.getDueDateName(it.dueDateType) }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
    }

    internal fun configureDueDateItem(item: ChoosableDateTimeItemDelegate, context: Context) = item.apply {
        // The date and time parts of the row are clicked apart and send separate events, which
        // open separate pickers.
        dateClicks
            .map { UiEvent.DueDateClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        timeClicks
            .map { UiEvent.DueTimeClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // When formatDate returns null, the row shows the no-due-date string.
        states
            .map { formatDate(it.dueDate) ?: context.getString(R.string.no_due_date) }
            .distinctUntilChanged()
            .subscribe(dateValues)
            .addTo(disposeBag)

        // When no time can be formatted, the time text is empty.
        states
            .map { formatTime(it.dueDate) ?: "" }
            .distinctUntilChanged()
            .subscribe(timeValues)
            .addTo(disposeBag)

        states
            .map {
                // The time part is visible only for a non-null, non-empty formatted time. Null or
                // "" hides it.
                val time = formatTime(it.dueDate)

                time != null && time.isNotEmpty() == true
            }
            .distinctUntilChanged()
            .subscribe(timeVisibilityValues)
            .addTo(disposeBag)
    }

    internal fun configureRelatedDealsItem(item: TagsItemDelegate) = item.apply {
        clicks
            .map { UiEvent.RelatedDealsClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // Existing deals' names come first, then new deals' subjects, with a null subject shown as
        // an empty string.
        states
            .map { model ->
                model.relatedDeals.map { it.name } + model.relatedNewDeals.map { it.subject.orEmpty() }
            }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
    }

    internal fun configureRelatedContactsItem(item: ChoosableItemDelegate) = item.apply {
        clicks
            .map { UiEvent.RelatedContactsClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        states
            .map { model -> model.relatedContacts.joinToString(separator = ", ") { it.name } }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
    }

    internal fun configureTagsItem(item: TagsItemDelegate) = item.apply {
        clicks
            .map { UiEvent.TagsClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)

        // A tag with a null tagName shows as an empty entry, so the count of entries matches the
        // count of tags.
        states
            .map { model -> model.tags.map { it.tagName ?: "" } }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
    }

    //endregion

    private companion object {

        /**
         * Fragment manager tags for the two bottom list dialogs.
         */
        const val TAG_ACTIVITY_TYPES = "tag:activity_types"
        const val TAG_DUE_DATE_TYPES = "tag:due_date_types"
    }
}

// Non-null property delegate that runs onSet with each newly assigned value.
private inline fun <T : Any> notNullWithSetter(crossinline onSet: (T) -> Unit): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        // Null until the first assignment.
        private var value: T? = null

        // Reading the property before any assignment throws instead of returning null.
        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
            value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            // The value is stored before onSet runs, so onSet can read the property.
            this.value = value
            // onSet runs on every assignment, so binding again configures the new view and adds
            // new subscriptions.
            onSet(value)
        }
    }
