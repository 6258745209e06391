/*
 * Renders the add/edit call form and turns user input into UiEvent values, on top of MviCoreView,
 * which supplies the inherited states stream, the uiEvents consumer and disposeBag. Each ViewModel
 * emitted on states updates the widgets, and each widget interaction is mapped to a UiEvent and
 * accepted into uiEvents. bindViews assigns views to didSet-backed properties, and each assignment
 * immediately wires that view's subscriptions. The date picker, time picker and call-resolution
 * sheet are shown or dismissed only by visibility flags in the state. Every subscription and the
 * form adapter are added to disposeBag, so they share its lifetime.
 */
package com.prilelin.client.features.addeditcall

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.getCallResolutionName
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
import com.prilelin.client.common.platform.recyclerview.adapters.CallResolutionItem
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.decorations.FormListPaddingDecoration
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.datetime.formatDate
import com.prilelin.client.domain.datetime.formatTime
import com.prilelin.client.domain.datetime.getCurrentIsoDateTime
import com.prilelin.client.domain.datetime.getIsoDateTime
import com.prilelin.client.domain.datetime.parseIsoDateTime
import com.prilelin.client.domain.entities.CallResolution
import com.prilelin.client.domain.entities.DealEntity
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
 * activity hosts the toolbar and supplies strings, fragmentManager shows the call-resolution
 * sheet, and screenType chooses between edit and create titles. The view holds no form data
 * itself; every displayed value comes from the latest ViewModel.
 */
class AddEditCallView(
    private val activity: AppCompatActivity,
    private val fragmentManager: FragmentManager,
    private val screenType: ScreenType,
) : MviCoreView<AddEditCallView.UiEvent, AddEditCallView.ViewModel>(), HasMenu {
    /**
     * Set in onCreateOptionsMenu; reading it earlier throws IllegalStateException through didSet.
     */
    private var menuItemSave: MenuItem by menuItemSaveDelegate()
    private var formView: RecyclerView by formViewDelegate()
    /**
     * Non-null only while a date picker this view opened has not been dismissed by the state flag;
     * null means no dialog is open.
     */
    private var datePickerDialog: DatePickerDialog? = null
    private var timePickerDialog: TimePickerDialog? = null
    private var toolbar: Toolbar by toolbarDelegate()
    private var groupProgress: Group by groupProgressDelegate()
    /**
     * The Snackbar currently showing an error, or null, so it can be dismissed when the error
     * clears or the screen pauses.
     */
    private var notificationsError: Snackbar? = null

    override fun createView(
        inflater: LayoutInflater,
        container: ViewGroup?,
    ): View {
        return inflater.inflate(R.layout.fragment_add_edit_call, container, false)
    }

    /**
     * Each assignment below runs its delegate callback at once, so the toolbar, form and progress
     * group subscribe to states here before the notification and dialog subscriptions are added.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_addeditcall)
        formView = rootView.findViewById(R.id.recyclerview_addeditcall_form)
        groupProgress = rootView.findViewById(R.id.group_addeditcall_loading)
        configureNotifications(rootView)
        configureDatePicker(rootView.context)
        configureDueTimePicker(rootView.context)
        configureCallResolutionDialog(rootView.context)
    }

    /**
     * Assigning menuItemSave runs its didSet callback, so every call of this method sets the title
     * again and adds another isSaveAvailable subscription to disposeBag.
     */
    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater,
    ) {
        inflater.inflate(R.menu.menu_add_edit, menu)
        menuItemSave = menu.findItem(R.id.menuitem_save)
    }

    /**
     * Clearing the reference lets a later error create a fresh Snackbar. Because
     * configureNotifications reacts only when the error changes, a Snackbar dismissed here is not
     * shown again for the same error.
     */
    override fun onPause(owner: LifecycleOwner) {
        (owner as? Fragment)?.view?.hideSoftKeyboard()
        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * Reacts only when the error differs from the previous state's, compared with equals. An error
     * arriving while the view is not shown is treated like no error, so any current Snackbar is
     * dismissed.
     */
    private fun configureNotifications(view: View) {
        states
            .distinctUntilChanged { old, new -> old.error == new.error }
            .subscribe { vm ->
                if (vm.error != null && view.isShown) {
                    // ValidationError is checked before AppError, so it gets the fixed
                    // fill-empty-fields text even if it is also an AppError; any other Throwable
                    // gets the generic text.
                    val message =
                        when (vm.error) {
                            is ValidationError -> view.resources.getString(R.string.validation_error_fill_empty_fields)
                            is AppError -> vm.error.messageError
                            else -> view.resources.getString(R.string.something_went_wrong_error)
                        }

                    // Dismissing before replacing keeps at most one indefinite Snackbar from this
                    // view on screen.
                    notificationsError?.dismiss()
                    notificationsError =
                        Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE)
                            .apply { show() }
                } else {
                    notificationsError?.dismiss()
                    notificationsError = null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Runs only when datePickerVisible flips. A dialog is created only when none is held and the
     * flag is true; every other case dismisses any held dialog and clears the field. The picked
     * date is applied to the parsed dueDate, so its time of day is kept.
     */
    private fun configureDatePicker(context: Context) {
        states
            .distinctUntilChanged { old, new -> old.datePickerVisible == new.datePickerVisible }
            .subscribe { vm ->
                var date = DateTime(parseIsoDateTime(vm.dueDate))
                datePickerDialog =
                    if (datePickerDialog == null && vm.datePickerVisible) {
                        // DatePickerDialog months are 0-based and Joda months 1-based. For a due
                        // date in March, monthOfYear is 3 and the dialog gets 2; picking the
                        // dialog's month 2 gives withMonthOfYear(3).
                        DatePickerDialog(
                            context,
                            { _, year, month, day ->
                                date =
                                    date.withYear(year)
                                        .withMonthOfYear(month + 1)
                                        .withDayOfMonth(day)
                                uiEvents.accept(UiEvent.DueDateChanged(getIsoDateTime(date.millis)))
                            },
                            date.year,
                            date.monthOfYear - 1,
                            date.dayOfMonth,
                        ).apply {
                            // A dialog dismissal fires this listener whether it ends by picking a
                            // date, by cancelling or by the dismiss() call below, so
                            // DueDateCanceled also follows a DueDateChanged.
                            setOnDismissListener {
                                uiEvents.accept(UiEvent.DueDateCanceled)
                            }
                            show()
                        }
                    } else {
                        datePickerDialog?.dismiss()
                        null
                    }
            }
            .addTo(disposeBag)
    }

    /**
     * Mirrors configureDatePicker for timePickerVisible. Only hour and minute are replaced on the
     * parsed dueDate, so the date, seconds and milliseconds stay as they were.
     */
    private fun configureDueTimePicker(context: Context) {
        states
            .distinctUntilChanged { old, new -> old.timePickerVisible == new.timePickerVisible }
            .subscribe { vm ->
                var date = DateTime(parseIsoDateTime(vm.dueDate))
                timePickerDialog =
                    if (timePickerDialog == null && vm.timePickerVisible) {
                        // The final false argument asks for a 12-hour clock with AM/PM.
                        TimePickerDialog(
                            context,
                            { _, hour, minute ->
                                date = date.withHourOfDay(hour).withMinuteOfHour(minute)
                                uiEvents.accept(UiEvent.DueDateChanged(getIsoDateTime(date.millis)))
                            },
                            date.hourOfDay,
                            date.minuteOfHour,
                            false,
                        ).apply {
                            // Like the date picker, this fires on every dismissal, including after
                            // a time is set, so DueTimeCanceled also follows a DueDateChanged.
                            setOnDismissListener {
                                uiEvents.accept(UiEvent.DueTimeCanceled)
                            }
                            show()
                        }
                    } else {
                        timePickerDialog?.dismiss()
                        null
                    }
            }
            .addTo(disposeBag)
    }

    /**
     * One sheet is built per bind and lists every CallResolution entry in declaration order, with
     * its localized name. Picking an entry sends the resolution together with the current time as
     * its completion time.
     */
    private fun configureCallResolutionDialog(context: Context) {
        val dialog =
            ListBottomDialogFragment().apply {
                addItemDecoration(CommonListPaddingDecoration(16, 0))
            }
        val adapter = SimpleTextAdapter<CallResolutionItem>()
        adapter.acceptItems(CallResolution.entries.map { CallResolutionItem(it, context.getCallResolutionName(it)) })
        adapter.setItemClickListener {
            uiEvents.accept(
                UiEvent.CallResolutionChanged(
                    resolution = it.resolution,
                    completedTime = getCurrentIsoDateTime(),
                ),
            )
        }
        dialog.setAdapter(adapter)
        states
            .map { vm -> vm.isCallResolutionsVisible }
            .distinctUntilChanged()
            .subscribe {
                // The isVisible checks stop the sheet from being shown twice, or dismissed when it
                // is not open, if the flag and the sheet's real state differ.
                if (it && !dialog.isVisible) {
                    dialog.show(fragmentManager, TAG_CALL_RESOLUTIONS)
                } else if (!it && dialog.isVisible) {
                    dialog.dismiss()
                }
            }
            .addTo(disposeBag)
        // Cancelling the sheet from the UI reports CallResolutionsHidden, so the state flag can go
        // false and keep matching the sheet.
        dialog.setCancelListener {
            uiEvents.accept(UiEvent.CallResolutionsHidden)
        }
    }

    /**
     * Two-way binding: the state's name flows into values and edits in values flow out as
     * NameChanged. distinctUntilChanged keeps an unchanged name from being pushed back into the
     * field when the state echoes it.
     */
    private fun EditableItemDelegate.configureNameItem() =
        apply {
            states
                .map { vm -> vm.name }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)
            values
                .map { UiEvent.NameChanged(it) }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }

    /**
     * Same two-way binding as the name item, for the phone number.
     */
    private fun EditableItemDelegate.configurePhoneNumberItem() =
        apply {
            states
                .map { vm -> vm.phoneNumber }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)
            values
                .map { UiEvent.PhoneNumberChanged(it) }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }

    /**
     * Same two-way binding as the name item, for the description.
     */
    private fun EditableItemDelegate.configureDescriptionItem() =
        apply {
            states
                .map { vm -> vm.description }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)
            values
                .map { UiEvent.DescriptionChanged(it) }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }

    /**
     * The row only displays the resolution; a click asks for the picker sheet, and the change
     * comes back through the sheet's item clicks.
     */
    private fun ChoosableItemDelegate.configureCallResolutionItem(
        context: Context,
    ) = apply {
        clicks
            .map { UiEvent.CallResolutionClicked }
            .subscribe(uiEvents)
            .addTo(disposeBag)
        states
            .map { vm -> context.getCallResolutionName(vm.callResolution) }
            .distinctUntilChanged()
            .subscribe(values)
            .addTo(disposeBag)
        // Each of the four listed resolutions maps to its own icon; any other resolution maps to 0
        // instead of a drawable id.
        states
            .map { vm ->
                when (vm.callResolution) {
                    CallResolution.Successful -> R.drawable.ic_check_green_borderless
                    CallResolution.Unsuccessful -> R.drawable.ic_close_red_borderless
                    CallResolution.Abandoned -> R.drawable.ic_more_grey_borderless
                    CallResolution.LeftVoiceMail -> R.drawable.ic_voicemail_gray_borderless
                    else -> 0
                }
            }
            .distinctUntilChanged()
            .subscribe(valuesDrawables)
            .addTo(disposeBag)
    }

    /**
     * A null duration shows as empty text. Text goes back through toLongOrNull, so "90" gives 90,
     * while "", non-numeric text or a number beyond Long range gives DurationChanged(null).
     */
    private fun EditableItemDelegate.configureDurationItem() =
        apply {
            states
                .map { vm -> vm.duration?.toString() ?: "" }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)
            values
                .map { UiEvent.DurationChanged(it.toLongOrNull()) }
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }

    /**
     * The row shows the assigned user's full name, or empty text when no user is assigned; a click
     * only requests the chooser.
     */
    private fun ChoosableItemDelegate.configureAssignedToItem() =
        apply {
            clicks
                .map { UiEvent.AssignedToClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
            states
                .map { vm -> vm.assignedTo?.fullName ?: "" }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)
        }

    /**
     * The date and the time parts are separate click targets but are both formatted from the same
     * dueDate string; a null from either formatter shows as empty text.
     */
    private fun ChoosableDateTimeItemDelegate.configureDueDateItem() =
        apply {
            dateClicks
                .map { UiEvent.DueDateClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
            timeClicks
                .map { UiEvent.DueTimeClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
            states
                .map { vm -> formatDate(vm.dueDate) ?: "" }
                .distinctUntilChanged()
                .subscribe(dateValues)
                .addTo(disposeBag)
            states
                .map { vm -> formatTime(vm.dueDate) ?: "" }
                .distinctUntilChanged()
                .subscribe(timeValues)
                .addTo(disposeBag)
        }

    /**
     * Chips list existing deal names first, then the subjects of new deals. For example, deals [A]
     * and one new deal without a subject give ["A", ""].
     */
    private fun TagsItemDelegate.configureDealsItem() =
        apply {
            clicks
                .map { UiEvent.DealsClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
            states
                .map { vm -> vm.deals.map { it.name }.plus(vm.newDeals.map { it.subject.orEmpty() }) }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)
        }

    /**
     * Contact names are joined with ", ", so an empty list shows as empty text.
     */
    private fun ChoosableItemDelegate.configureRelatedContactsItem() =
        apply {
            clicks
                .map { UiEvent.RelatedContactsClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
            states
                .map { vm -> vm.relatedContacts.joinToString(", ") { it.name } }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)
        }

    /**
     * A tag with a null tagName becomes an empty chip label rather than being dropped.
     */
    private fun TagsItemDelegate.configureTagsItem() =
        apply {
            clicks
                .map { UiEvent.TagsClicked }
                .subscribe(uiEvents)
                .addTo(disposeBag)
            states
                .map { vm -> vm.tags.map { it.tagName ?: "" } }
                .distinctUntilChanged()
                .subscribe(values)
                .addTo(disposeBag)
        }

    /**
     * Objects report clicks, cancellations and dismissals with no data; classes carry the new
     * value of a field. Date strings come from getIsoDateTime or getCurrentIsoDateTime.
     */
    sealed class UiEvent {
        object BackClicked : UiEvent()

        object AssignedToClicked : UiEvent()

        object CallResolutionClicked : UiEvent()

        object CallResolutionsHidden : UiEvent()

        object DueDateClicked : UiEvent()

        object DueDateCanceled : UiEvent()

        object DueTimeClicked : UiEvent()

        object DueTimeCanceled : UiEvent()

        object TagsClicked : UiEvent()

        object DealsClicked : UiEvent()

        object RelatedContactsClicked : UiEvent()

        object SaveClicked : UiEvent()

        class NameChanged(val name: String) : UiEvent()

        class PhoneNumberChanged(val phoneNumber: String) : UiEvent()

        class CallResolutionChanged(
            val resolution: CallResolution,
            val completedTime: String,
        ) : UiEvent()

        class DurationChanged(val duration: Long?) : UiEvent()

        class DescriptionChanged(val description: String) : UiEvent()

        class DueDateChanged(val date: String) : UiEvent()
    }

    /**
     * The complete render state. Field values fill the form rows, datePickerVisible,
     * timePickerVisible and isCallResolutionsVisible open and close the dialogs, isSaveAvailable
     * enables the save item, isLoading shows the progress group, and a non-null error shows a
     * Snackbar.
     */
    data class ViewModel(
        val name: String,
        val description: String,
        val duration: Long?,
        val phoneNumber: String,
        val callResolution: CallResolution,
        val dueDate: String,
        val assignedTo: UserEntity?,
        val relatedContacts: List<RelatedContactEntity>,
        val deals: List<DealEntity>,
        val newDeals: List<NewDealEntity>,
        val tags: List<TagEntity>,
        val datePickerVisible: Boolean,
        val timePickerVisible: Boolean,
        val isCallResolutionsVisible: Boolean,
        val isSaveAvailable: Boolean,
        val isLoading: Boolean,
        val error: Throwable?,
    )

    private companion object {
        /**
         * Fragment tag used when showing the call-resolution sheet through fragmentManager.
         */
        const val TAG_CALL_RESOLUTIONS = "tag:call_resolutions"
    }

    // Holds a value that must be set before it is read and runs the callback on every assignment.
    private fun <T : Any> didSet(onSet: (T) -> Unit): ReadWriteProperty<Any?, T> =
        object : ReadWriteProperty<Any?, T> {
            // Null marks "not yet set", which is why T is bounded by Any.
            private var value: T? = null

            override fun getValue(
                thisRef: Any?,
                property: KProperty<*>,
            ): T = value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

            // The value is stored before onSet runs, so the callback can already read the
            // property. Every assignment runs onSet again, so assigning a second time adds a
            // second set of subscriptions.
            override fun setValue(
                thisRef: Any?,
                property: KProperty<*>,
                value: T,
            ) {
                this.value = value
                onSet(value)
            }
        }

    /**
     * The save item is titled Save when editing and Create otherwise, and it is enabled only while
     * the state's isSaveAvailable is true.
     */
    private fun menuItemSaveDelegate() =
        didSet<MenuItem> { item ->
            item.title =
                activity.getString(
                    if (screenType == ScreenType.Edit) R.string.save else R.string.create,
                )
            states
                .map { it.isSaveAvailable }
                .distinctUntilChanged()
                .subscribe { isSaveAvailable ->
                    item.isEnabled = isSaveAvailable
                }
                .addTo(disposeBag)
        }

    /**
     * Removing existing decorations first keeps a reassigned RecyclerView from stacking padding.
     * Each row delegate is configured with its subscriptions before being added, and the adapter
     * goes into disposeBag with them.
     */
    private fun formViewDelegate() =
        didSet<RecyclerView> { view ->
            view.removeItemDecorations()
            view.addItemDecoration(FormListPaddingDecoration)
            val adapter = FormAdapter().also { it.addTo(disposeBag) }
            // The name field is limited to 32 characters and asks for focus.
            adapter.addDelegate(
                EditableItemDelegate(
                    hintText = view.context.getString(R.string.call_name),
                    maxLength = 32,
                    requestFocus = true,
                ).configureNameItem(),
            )
            adapter.addDelegate(
                ChoosableItemDelegate(
                    label = view.context.getString(R.string.assigned_to),
                    startIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_contact_grey),
                    hintText = view.context.getString(R.string.assigned_to),
                ).configureAssignedToItem(),
            )
            adapter.addDelegate(
                ChoosableItemDelegate(
                    label = view.context.getString(R.string.recipient_name),
                    startIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_call_grey),
                    hintText = view.context.getString(R.string.recipient_name),
                ).configureRelatedContactsItem(),
            )
            adapter.addDelegate(
                EditableItemDelegate(
                    label = view.context.getString(R.string.phone_number),
                    hintText = view.context.getString(R.string.phone_number),
                    emptyStartIcon = true,
                ).configurePhoneNumberItem(),
            )
            adapter.addDelegate(
                ChoosableItemDelegate(
                    label = view.context.getString(R.string.call_resolution),
                    endIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_right_arrow_borderles_grey),
                    hintText = view.context.getString(R.string.call_resolution),
                ).configureCallResolutionItem(view.context),
            )
            // isDigit matches the toLongOrNull parsing in configureDurationItem.
            adapter.addDelegate(
                EditableItemDelegate(
                    isDigit = true,
                    label = view.context.getString(R.string.duration),
                    hintText = view.context.getString(R.string.duration),
                    emptyStartIcon = true,
                ).configureDurationItem(),
            )
            adapter.addDelegate(
                ChoosableDateTimeItemDelegate(
                    label = view.context.getString(R.string.due_date),
                    startIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_calendar_grey),
                ).configureDueDateItem(),
            )
            adapter.addDelegate(
                EditableItemDelegate(
                    label = view.context.getString(R.string.description),
                    hintText = view.context.getString(R.string.description),
                    startIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_note_grey),
                ).configureDescriptionItem(),
            )
            adapter.addDelegate(
                TagsItemDelegate(
                    startIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_tag_grey),
                    endIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_right_arrow_borderles_grey),
                    hintText = view.context.getString(R.string.add_tags),
                    backgroundColor = R.color.cpv_background_tag,
                    textColor = R.color.cpv_text_tag,
                ).configureTagsItem(),
            )
            adapter.addDelegate(
                TagsItemDelegate(
                    startIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_deal_grey),
                    endIcon = ContextCompat.getDrawable(view.context, R.drawable.ic_right_arrow_borderles_grey),
                    hintText = view.context.getString(R.string.add_deals),
                    backgroundColor = R.color.cpv_background_deal,
                    textColor = R.color.cpv_text_deal,
                ).configureDealsItem(),
            )
            view.adapter = adapter
        }

    /**
     * Installs the toolbar as the activity's action bar, titles it by screenType and maps
     * navigation clicks to BackClicked.
     */
    private fun toolbarDelegate() =
        didSet<Toolbar> { toolbar ->
            activity.setSupportActionBar(toolbar)
            toolbar.title =
                toolbar.resources.getString(
                    if (screenType == ScreenType.Edit) R.string.edit_call else R.string.log_call,
                )
            toolbar.navigationClicks()
                .map {
                    UiEvent.BackClicked
                }.subscribe(uiEvents)
                .addTo(disposeBag)
            // Only the save item maps to an event; any other item id throws inside map. The
            // keyboard is hidden before that check, so it is hidden for every item click.
            toolbar.itemClicks()
                .map {
                    toolbar.hideSoftKeyboard()
                    when (it.itemId) {
                        R.id.menuitem_save -> UiEvent.SaveClicked
                        else -> throw IllegalArgumentException()
                    }
                }
                .retry()
                .subscribe(uiEvents)
                .addTo(disposeBag)
        }

    /**
     * isLoading drives the group's visibility through RxBinding, which shows it for true and uses
     * View.GONE for false by default.
     */
    private fun groupProgressDelegate() =
        didSet<Group> { group ->
            states
                .map { it.isLoading }
                .distinctUntilChanged()
                .subscribe(group.visibility())
                .addTo(disposeBag)
        }
}
