/*
 * Renders the deal data field editing screen from a stream of ViewModel states and turns user
 * actions into UiEvent values. bindViews finds the toolbar, the field list and the progress group;
 * each assignment goes through a didSet delegate that configures that view. It then subscribes the
 * error snackbar, the pickers and the bottom-sheet dialogs to slices of `states`. Every
 * subscription narrows the state with distinctUntilChanged, pushes user input to `uiEvents`, and
 * is added to disposeBag. Visibility flags in the state decide when a dialog shows or is
 * dismissed, and each dialog reports its cancel or dismiss back as an event.
 * ListDataFieldPaddingDecoration spaces the fields into groups by groupId.
 */
package com.prilelin.client.features.editdealdatafields

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.dip
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.appcompat.itemClicks
import com.jakewharton.rxbinding3.appcompat.navigationClicks
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.HasMenu
import com.prilelin.client.common.platform.recyclerview.userItemDelegate
import com.prilelin.client.common.platform.recyclerview.adapters.CountryItem
import com.prilelin.client.common.platform.recyclerview.adapters.FieldModifierItem
import com.prilelin.client.common.platform.recyclerview.adapters.FieldValueItem
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.platform.ui.DateRangeDialogFragment
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.datetime.getIsoDateTime
import com.prilelin.client.domain.datetime.parseIsoDateTime
import com.prilelin.client.domain.entities.ContactCompanyEntity
import com.prilelin.client.domain.entities.NewDealPipelineFieldEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.DataLoadingError
import io.reactivex.rxkotlin.addTo
import kotlinx.collections.equalTo
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import org.joda.time.DateTime
import com.prilelin.client.domain.entities.name

/**
 * The activity is used to install the toolbar as the support action bar, and fragmentManager hosts
 * the bottom-sheet and date-range dialog fragments.
 */
class EditDealDataFieldsView(
        private val activity: AppCompatActivity,
        private val fragmentManager: FragmentManager
) : MviCoreView<EditDealDataFieldsView.UiEvent, EditDealDataFieldsView.ViewModel>(),
        HasMenu {

    /**
     * Fragment tags passed to show() for the four bottom list dialogs, one tag per dialog.
     */
    private companion object {
        const val TAG_FIELD_MODIFIERS = "tag:field_modifiers"
        const val TAG_FIELD_VALUES = "tag:field_values"
        const val TAG_USERS = "tag:users"
        const val TAG_COUNTRIES = "tag:countries"
    }

    /**
     * Each of these holds the open dialog, or null when none is open. The subscription that
     * created it uses it to dismiss it on the next change of its visibility flag, so only one
     * instance exists at a time.
     */
    private var datePickerDialog: DatePickerDialog? = null
    private var timePickerDialog: TimePickerDialog? = null
    private var dateRangePickerDialog: DateRangeDialogFragment? = null
    /**
     * The error snackbar now on screen, or null; replaced on each error change and cleared in
     * onPause.
     */
    private var notificationsError: Snackbar? = null

    /**
     * Assigning these in bindViews runs the matching configure method. Reading one before it is
     * assigned throws IllegalStateException, and each new assignment configures again, adding
     * another set of subscriptions.
     */
    private var toolbar: Toolbar by didSet<Toolbar> { configureToolbar(it) }
    private var listFields: RecyclerView by didSet<RecyclerView> { configureFieldsList(it) }
    private var groupProgress: Group by didSet<Group> { configureProgress(it) }

    override fun createView(
            inflater: LayoutInflater,
            container: ViewGroup?
    ): View = inflater.inflate(R.layout.fragment_edit_deal_data_fields, container, false)

    /**
     * The three view assignments come first because their didSet hooks wire the toolbar, the list
     * and the progress group; the configure calls after them only subscribe to states and build
     * dialogs.
     */
    override fun bindViews(rootView: View) {
        toolbar = rootView.findViewById(R.id.toolbar_editdealdatafields)
        listFields = rootView.findViewById(R.id.dealdatafieldsview_editdealdatafields)
        groupProgress = rootView.findViewById(R.id.group_editdealdatafields_loading)

        configureNotifications(rootView)
        configureFieldModifiersDialog()
        configureFieldValuesDialog(rootView.context)
        configureDatePicker(rootView.context)
        configureTimePicker(rootView.context)
        configureCompanyPeriodDatesPicker()
        configureUsersDialog()
        configureCountriesDialog(rootView.context)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_edit_deal_data_fields, menu)
    }

    /**
     * The indefinite snackbar is dropped when the screen pauses. The error stream only emits when
     * `error` changes, so the same error is not shown again until a different value arrives.
     */
    override fun onPause(owner: LifecycleOwner) {
        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * Reacts only when `error` changes by equality, so repeated states that carry the same error
     * leave the snackbar alone.
     */
    private fun configureNotifications(view: View) {
        states
            .distinctUntilChanged { previousState, currentState -> previousState.error == currentState.error }
            .subscribe {
                // No snackbar is kept when there is no error, when the error is a
                // DataLoadingError, or when the root view is not on screen.
                if (it.error == null || it.error is DataLoadingError || !view.isShown) {
                    notificationsError?.dismiss()
                    notificationsError = null
                } else if (notificationsError == null || !notificationsError!!.isShown) {
                    // An AppError supplies its own messageError; any other Throwable gets the
                    // generic string.
                    val errorMessage = when (it.error) {
                        is AppError -> it.error.messageError
                        else -> view.resources.getString(R.string.something_went_wrong_error)
                    }
                    // LENGTH_INDEFINITE keeps it up until a later error change or onPause
                    // dismisses it.
                    notificationsError = Snackbar.make(view, errorMessage, Snackbar.LENGTH_INDEFINITE)
                    notificationsError?.show()
                } else {
                    notificationsError?.dismiss()
                    val errorMessage = when (it.error) {
                        is AppError -> it.error.messageError
                        else -> view.resources.getString(R.string.something_went_wrong_error)
                    }
                    notificationsError = Snackbar.make(view, errorMessage, Snackbar.LENGTH_INDEFINITE)
                    notificationsError?.show()
                }
            }
            .addTo(disposeBag)
    }

    /**
     * One dialog instance serves the whole screen; only its adapter is rebuilt when the modifier
     * list changes.
     */
    private fun configureFieldModifiersDialog() {
        val dialog = ListBottomDialogFragment()

        dialog.addItemDecoration(CommonListPaddingDecoration(16, 0))

        states
            .map { it.fieldModifiers }
            .distinctUntilChanged()
            .subscribe { fieldModifiers ->
                val valuesAdapter = SimpleTextAdapter<FieldModifierItem>()
                // The raw string is kept in the item and sent back in FieldModifierChanged; only
                // the label is capitalized.
                val values = fieldModifiers.map { FieldModifierItem(it, it.capitalize()) }
                valuesAdapter.acceptItems(values)
                valuesAdapter.setItemClickListener { uiEvents.accept(UiEvent.FieldModifierChanged(it.modifier)) }
                dialog.setAdapter(valuesAdapter)
            }
            .addTo(disposeBag)

        states
            .map { it.fieldModifiersVisible }
            .distinctUntilChanged()
            .subscribe {
                // The isVisible checks keep a visible dialog from being shown twice and a hidden
                // one from being dismissed.
                if (it && !dialog.isVisible) {
                    dialog.show(fragmentManager, TAG_FIELD_MODIFIERS)
                } else if (!it && dialog.isVisible) {
                    dialog.dismiss()
                }
            }
            .addTo(disposeBag)

        // A cancel becomes HideFieldModifiersClicked, so the state can clear fieldModifiersVisible
        // to match the closed dialog.
        dialog.setCancelListener { uiEvents.accept(UiEvent.HideFieldModifiersClicked) }
    }

    private fun configureFieldValuesDialog(context: Context) {
        val dialog = ListBottomDialogFragment()

        dialog.addItemDecoration(CommonListPaddingDecoration(16, 0))

        states
            .map { it.fieldValues }
            .distinctUntilChanged()
            .subscribe { fieldValues ->
                val valuesAdapter = SimpleTextAdapter<FieldValueItem>()
                val notSelectedValue = context.getString(R.string.not_selected)
                // An empty-string value is placed first as the "not selected" choice; picking it
                // sends FieldValueChanged with that empty value.
                val notSelectedItem = FieldValueItem("", notSelectedValue)
                val realValues = fieldValues.map { FieldValueItem(it, it.capitalize()) }
                val values = listOf(notSelectedItem) + realValues
                valuesAdapter.acceptItems(values)
                valuesAdapter.setItemClickListener { uiEvents.accept(UiEvent.FieldValueChanged(it.value)) }
                dialog.setAdapter(valuesAdapter)
            }
            .addTo(disposeBag)

        states
            .map { it.fieldValuesVisible }
            .distinctUntilChanged()
            .subscribe {
                if (it && !dialog.isVisible) {
                    dialog.show(fragmentManager, TAG_FIELD_VALUES)
                } else if (!it && dialog.isVisible) {
                    dialog.dismiss()
                }
            }
            .addTo(disposeBag)

        dialog.setCancelListener { uiEvents.accept(UiEvent.HideFieldValuesClicked) }
    }

    /**
     * Only changes of datePickerVisible pass the filter, so a new selectedFieldDate while the
     * picker is open does not rebuild it.
     */
    private fun configureDatePicker(context: Context) {
        states
            .distinctUntilChanged { previousState, currentState -> previousState.datePickerVisible == currentState.datePickerVisible }
            .subscribe {
                // The picker starts from the current field value, and the callback below edits
                // this same DateTime.
                var dateTime = DateTime(parseIsoDateTime(it.selectedFieldDate))

                // A dialog is created only when none exists and the flag is true; every other
                // emission dismisses and forgets any open one.
                if (datePickerDialog == null && it.datePickerVisible) {
                    // DatePicker months are zero-based while Joda's are 1 to 12, hence the +1 here
                    // and the -1 for the initial month: choosing March gives 2, stored as 3. The
                    // time of day is kept from the old value.
                    datePickerDialog = DatePickerDialog(context, { _, year, monthOfYear, dayOfMonth ->
                        dateTime = dateTime
                            .withYear(year)
                            .withMonthOfYear(monthOfYear + 1)
                            .withDayOfMonth(dayOfMonth)
                        uiEvents.accept(UiEvent.DateTimeFieldValueChanged(getIsoDateTime(dateTime.millis)))
                    }, dateTime.year, dateTime.monthOfYear - 1, dateTime.dayOfMonth)
                    datePickerDialog?.apply {
                        // The neutral button clears the field by sending a null value.
                        setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.clear)) { _, _ ->
                            uiEvents.accept(UiEvent.DateTimeFieldValueChanged(null))
                        }
                        // Dismissal fires on every close, including after a date is set, after
                        // Clear, and after the dismiss() below. So DatePickerCanceled also follows
                        // a value change.
                        setOnDismissListener { uiEvents.accept(UiEvent.DatePickerCanceled) }
                        show()
                    }
                } else {
                    // Also reached when the flag turns true while a dialog already exists; that
                    // dialog is then closed and none replaces it.
                    datePickerDialog?.dismiss()
                    datePickerDialog = null
                }
            }
            .addTo(disposeBag)
    }

    private fun configureTimePicker(context: Context) {
        states
            .distinctUntilChanged { previousState, currentState -> previousState.timePickerVisible == currentState.timePickerVisible }
            .subscribe {
                // Built as in the date picker; only hour and minute are replaced, so the date part
                // of the value stays.
                var dateTime = DateTime(parseIsoDateTime(it.selectedFieldDate))

                if (timePickerDialog == null && it.timePickerVisible) {
                    // The final argument false asks for the 12-hour clock layout.
                    timePickerDialog = TimePickerDialog(context, { _, hourOfDay, minute ->
                        dateTime = dateTime
                            .withHourOfDay(hourOfDay)
                            .withMinuteOfHour(minute)
                        uiEvents.accept(UiEvent.DateTimeFieldValueChanged(getIsoDateTime(dateTime.millis)))
                    }, dateTime.hourOfDay, dateTime.minuteOfHour, false)
                    timePickerDialog?.apply {
                        // Like the date picker, this fires on every dismissal, including the one
                        // done below when the flag goes false.
                        setOnDismissListener { uiEvents.accept(UiEvent.TimePickerCanceled) }
                        show()
                    }
                } else {
                    timePickerDialog?.dismiss()
                    timePickerDialog = null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * The date-range fragment has no stored instance of its own; the field keeps the one returned
     * by show() so it can be dismissed.
     */
    private fun configureCompanyPeriodDatesPicker() {
        states
            .distinctUntilChanged { previousState, currentState -> previousState.companyPeriodDatesVisible == currentState.companyPeriodDatesVisible }
            .subscribe {
                if (dateRangePickerDialog == null && it.companyPeriodDatesVisible) {
                    // Start date, end date and the present flag come from selectedCompany; each is
                    // passed as null when no company is selected.
                    dateRangePickerDialog = DateRangeDialogFragment.show(
                            fragmentManager,
                            it.selectedCompany?.startDate,
                            it.selectedCompany?.endDate,
                            it.selectedCompany?.isPresent
                    ).apply {
                        // Cancel and save are reported separately; save carries the start, the end
                        // and whether the period runs to the present.
                        cancelListener = { uiEvents.accept(UiEvent.ChooseCompanyPeriodCanceled) }
                        saveListener = { from, to, isPresent ->
                            uiEvents.accept(UiEvent.CompanyPeriodFieldValueChanged(from, to, isPresent))
                        }
                    }
                } else {
                    dateRangePickerDialog?.dismiss()
                    dateRangePickerDialog = null
                }
            }
            .addTo(disposeBag)
    }

    /**
     * Unlike the other list dialogs, the users adapter is created once and only its items are
     * replaced.
     */
    private fun configureUsersDialog() {
        val dialog = ListBottomDialogFragment()

        dialog.addItemDecoration(CommonListPaddingDecoration(16, 0))

        val usersAdapter = HeterogeneousAdapter()
        // A null user from the delegate is sent as a null userId.
        usersAdapter.addDelegate(userItemDelegate { user ->
            uiEvents.accept(UiEvent.UserFieldValueChanged(user?.userId))
        })

        // equalTo decides whether the users list changed, so an equal list is not pushed again.
        states
            .distinctUntilChanged { previousState, currentState -> previousState.users.equalTo(currentState.users) }
            .subscribe { usersAdapter.accept(it.users) }
            .addTo(disposeBag)

        dialog.setAdapter(usersAdapter)

        states
            .map { it.usersVisible }
            .distinctUntilChanged()
            .subscribe {
                if (it && !dialog.isVisible) {
                    dialog.show(fragmentManager, TAG_USERS)
                } else if (!it && dialog.isVisible) {
                    dialog.dismiss()
                }
            }
            .addTo(disposeBag)

        dialog.setCancelListener { uiEvents.accept(UiEvent.ChooseUserCanceled) }
    }

    /**
     * Built the same way as the field values dialog, with a leading empty-value "not selected"
     * entry.
     */
    private fun configureCountriesDialog(context: Context) {
        val dialog = ListBottomDialogFragment()

        dialog.addItemDecoration(CommonListPaddingDecoration(16, 0))

        states
            .map { it.countries }
            .distinctUntilChanged()
            .subscribe { countries ->
                val countriesAdapter = SimpleTextAdapter<CountryItem>()
                val notSelectedValue = context.getString(R.string.not_selected)
                val notSelectedItem = CountryItem("", notSelectedValue)
                // A country is both the stored value and the shown label, so no capitalizing is
                // done here.
                val realCountries = countries.map { CountryItem(it, it) }
                val allCountries = listOf(notSelectedItem) + realCountries
                countriesAdapter.acceptItems(allCountries)
                countriesAdapter.setItemClickListener { uiEvents.accept(UiEvent.CountryFieldValueChanged(it.value)) }
                dialog.setAdapter(countriesAdapter)
            }
            .addTo(disposeBag)

        states
            .map { it.countriesVisible }
            .distinctUntilChanged()
            .subscribe {
                if (it && !dialog.isVisible) {
                    dialog.show(fragmentManager, TAG_COUNTRIES)
                } else if (!it && dialog.isVisible) {
                    dialog.dismiss()
                }
            }
            .addTo(disposeBag)

        dialog.setCancelListener { uiEvents.accept(UiEvent.ChooseCountryCanceled) }
    }

    /**
     * Base for every row in the fields list; the decoration reads field.groupId from it, and the
     * adapter picks a layout by subclass.
     */
    open class DealDataFieldItem(val field: NewDealPipelineFieldEntity) : HeterogeneousAdapter.Item

    /**
     * The three flags tell the editable row what kind of text input it holds; all default to
     * false.
     */
    class EditableFieldItem(field: NewDealPipelineFieldEntity,
                            val isShortText: Boolean = false,
                            val isLongText: Boolean = false,
                            val isDigit: Boolean = false) : DealDataFieldItem(field)

    class DateFieldItem(field: NewDealPipelineFieldEntity) : DealDataFieldItem(field)

    class ChoiceFieldItem(field: NewDealPipelineFieldEntity) : DealDataFieldItem(field)

    class CheckedFieldItem(field: NewDealPipelineFieldEntity) : DealDataFieldItem(field)

    /**
     * The chosen user for this field, or null when none is set.
     */
    class UserFieldItem(field: NewDealPipelineFieldEntity, val user: UserEntity?) : DealDataFieldItem(field)

    class AddressFieldItem(field: NewDealPipelineFieldEntity) : DealDataFieldItem(field)

    /**
     * Company names offered as suggestions while the name is typed.
     */
    class CompanyFieldItem(field: NewDealPipelineFieldEntity,
                           val suggestedCompanies: List<String>) : DealDataFieldItem(field)

    /**
     * Adds 4dp at the edges of each group of fields that share a groupId. Every item in the list
     * is expected to be a DealDataFieldItem, because the casts of the item itself below throw for
     * any other type; a following item of another type, or none, ends the group.
     */
    object ListDataFieldPaddingDecoration : PaddingItemDecoration(4, 4, 4, 4) {

        /**
         * Left and right get the padding on every row; top and bottom depend on where the row sits
         * in its group.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            val adapter = parent.adapter as HeterogeneousAdapter
            val items = adapter.items
            // Null for the first row, so position 0 never counts as following another group.
            val prevDataItem = items.getOrNull(position - 1) as? DealDataFieldItem
            // First item of a group that follows another group
            val isAboveGroupDivider = prevDataItem != null &&
                    prevDataItem.field.groupId != (items[position] as DealDataFieldItem).field.groupId
            // Last item of its group, or of the whole list
            val isBelowGroupDivider = position == items.size - 1 ||
                    (items[position] is DealDataFieldItem &&
                            (items.getOrNull(position + 1) as? DealDataFieldItem)?.field?.groupId != (items[position] as DealDataFieldItem).field.groupId)
            // A row that alone makes up its group. With groupIds a, a, b: row 0 gets no top or
            // bottom, row 1 gets bottom only, and row 2 is single and gets both top and bottom.
            val isSingle = (position == 0 || isAboveGroupDivider) && isBelowGroupDivider

            outRect.left = view.dip(leftPadding)
            // Top padding thus goes only on the first row of a group after the first one; row 0
            // never gets it.
            outRect.top = view.dip(if (position == 0 || !isSingle && !isAboveGroupDivider) 0 else topPadding)
            outRect.right = view.dip(rightPadding)
            // isSingle implies isBelowGroupDivider, so bottom padding lands on the last row of
            // each group.
            outRect.bottom = view.dip(if (isSingle || isBelowGroupDivider) bottomPadding else 0)
        }

    }

    /**
     * The toolbar becomes the activity's action bar, so the menu inflated in onCreateOptionsMenu
     * appears on it.
     */
    private fun configureToolbar(toolbar: Toolbar) {
        activity.setSupportActionBar(toolbar)

        toolbar.navigationClicks().map { UiEvent.BackClicked }.subscribe(uiEvents).addTo(disposeBag)
        // Every menu item click maps to SaveClicked whatever its id, and retry resubscribes if the
        // click stream errors.
        toolbar.itemClicks().map { UiEvent.SaveClicked }.retry().subscribe(uiEvents).addTo(disposeBag)
    }

    /**
     * Decorations are removed first so that configuring again does not stack a second padding
     * decoration.
     */
    private fun configureFieldsList(recyclerView: RecyclerView) {
        recyclerView.removeItemDecorations()
        recyclerView.addItemDecoration(ListDataFieldPaddingDecoration)
        // With no item animator, rows are rebound on each new item list without change animations.
        recyclerView.itemAnimator = null

        // One delegate per item class, each with its own layout; each binder gets this view and
        // the adapter.
        val fieldsAdapter = HeterogeneousAdapter().apply {
            addDelegate(adapterDelegate<EditableFieldItem, HeterogeneousAdapter.Item>(
                    R.layout.item_edit_deal_data_field,
                    block = FieldItemConfigurer(this@EditDealDataFieldsView, this)
            ))
            addDelegate(adapterDelegate<DateFieldItem, HeterogeneousAdapter.Item>(
                    R.layout.item_date_deal_data_field,
                    block = DateFieldDelegate(this@EditDealDataFieldsView, this)
            ))
            addDelegate(adapterDelegate<ChoiceFieldItem, HeterogeneousAdapter.Item>(
                    R.layout.item_choice_deal_data_field,
                    block = ChoiceFieldDelegate(this@EditDealDataFieldsView, this)
            ))
            addDelegate(adapterDelegate<CheckedFieldItem, HeterogeneousAdapter.Item>(
                    R.layout.item_edit_checkbox_deal_data_field,
                    block = CheckedFieldDelegateInit(this@EditDealDataFieldsView, this)
            ))
            addDelegate(adapterDelegate<UserFieldItem, HeterogeneousAdapter.Item>(
                    R.layout.item_edit_user_deal_data_field,
                    block = UserFieldDelegateInit(this@EditDealDataFieldsView, this)
            ))
            addDelegate(adapterDelegate<AddressFieldItem, HeterogeneousAdapter.Item>(
                    R.layout.item_address_deal_data_field,
                    block = AddressFieldHolderBinder(this@EditDealDataFieldsView, this)
            ))
            addDelegate(adapterDelegate<CompanyFieldItem, HeterogeneousAdapter.Item>(
                    R.layout.item_company_deal_data_field,
                    block = CompanyFieldHolderBinder(this@EditDealDataFieldsView, this)
            ))
        }

        // The list is resubmitted only when equalTo finds the new items differ from the previous
        // ones.
        states
            .distinctUntilChanged { state, newState -> state.items.equalTo(newState.items) }
            .subscribe { state -> fieldsAdapter.accept(state.items) }
            .addTo(disposeBag)

        recyclerView.adapter = fieldsAdapter
    }

    /**
     * RxBinding's visibility consumer shows the group for true and hides it with GONE for false.
     */
    private fun configureProgress(group: Group) {
        states
            .map { it.isLoading }
            .distinctUntilChanged()
            .subscribe(group.visibility())
            .addTo(disposeBag)
    }

    /**
     * The full screen state: lists for the list and dialogs, one visibility flag per dialog, the
     * ISO value that seeds the pickers, the company that seeds the date range, loading and error.
     */
    data class ViewModel(
            val items: List<HeterogeneousAdapter.Item>,
            val users: List<HeterogeneousAdapter.Item>,
            val countries: List<String>,
            val fieldModifiers: List<String>,
            val fieldValues: List<String>,
            val selectedFieldDate: String?,
            val fieldModifiersVisible: Boolean,
            val fieldValuesVisible: Boolean,
            val datePickerVisible: Boolean,
            val timePickerVisible: Boolean,
            val usersVisible: Boolean,
            val countriesVisible: Boolean,
            val companyPeriodDatesVisible: Boolean,
            val selectedCompany: ContactCompanyEntity?,
            val isLoading: Boolean,
            val error: Throwable?
    )

    /**
     * Events carrying a fieldId name the row they came from; object events carry no data.
     */
    sealed class UiEvent {

        class FieldModifierChanged(val modifier: String) : UiEvent()

        class ShowFieldModifiersClicked(val fieldId: String) : UiEvent()

        object HideFieldModifiersClicked : UiEvent()

        class ChooseUserClicked(val fieldId: String) : UiEvent()

        object ChooseUserCanceled : UiEvent()

        class ChooseCountryClicked(val fieldId: String) : UiEvent()

        object ChooseCountryCanceled : UiEvent()

        class FieldValueChanged(val value: String) : UiEvent()

        class ShowFieldValuesClicked(val fieldId: String) : UiEvent()

        object HideFieldValuesClicked : UiEvent()

        class DatePickerClicked(val fieldId: String) : UiEvent()

        class TimePickerClicked(val fieldId: String) : UiEvent()

        /**
         * An ISO date-time string, or null when the picker's Clear button is used.
         */
        class DateTimeFieldValueChanged(val value: String?) : UiEvent()

        object DatePickerCanceled : UiEvent()

        object TimePickerCanceled : UiEvent()

        class ChooseCompanyPeriodClicked(
                val fieldId: String,
                val company: ContactCompanyEntity?
        ) : UiEvent()

        object ChooseCompanyPeriodCanceled : UiEvent()

        /**
         * Dates are passed through from the date-range dialog's save callback; either may be null.
         */
        class CompanyPeriodFieldValueChanged(
                val startDate: String?,
                val endDate: String?,
                val isPresent: Boolean
        ) : UiEvent()

        class TextFieldChanged(val fieldId: String, val value: String) : UiEvent()

        class UserFieldValueChanged(val value: String?) : UiEvent()

        class TitleFieldValueChanged(val fieldId: String, val value: String) : UiEvent()

        class CompanyNameFieldValueChanged(val fieldId: String, val value: String) : UiEvent()

        class PrimaryFieldValueClicked(val fieldId: String) : UiEvent()

        class AddFieldClicked(val groupId: String) : UiEvent()

        class DeleteFieldClicked(val fieldId: String) : UiEvent()

        class StreetFieldValueChanged(val fieldId: String, val value: String) : UiEvent()

        class CityFieldValueChanged(val fieldId: String, val value: String) : UiEvent()

        class StateFieldValueChanged(val fieldId: String, val value: String) : UiEvent()

        class ZipFieldValueChanged(val fieldId: String, val value: String) : UiEvent()

        class CountryFieldValueChanged(val value: String) : UiEvent()

        class OnFieldFocusRequested(val fieldId: String) : UiEvent()

        object BackClicked : UiEvent()

        object SaveClicked : UiEvent()

    }

}

// Not-null property delegate that runs onSet every time a value is assigned
private inline fun <T : Any> didSet(crossinline onSet: (T) -> Unit): ReadWriteProperty<Any?, T> =
        object : ReadWriteProperty<Any?, T> {
            // Null until the first assignment, which is why getValue throws before then.
            private var value: T? = null

            override fun getValue(thisRef: Any?, property: KProperty<*>): T =
                    value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

            // The value is stored before onSet runs, so the hook can read the property it is
            // configuring.
            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
                this.value = value
                onSet(value)
            }
        }
