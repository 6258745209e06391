/*
 * Renders the contact data-editing page and its pop-up pickers from a stream of ViewModel states,
 * and turns user actions into UiEvent values sent through uiEvents. bindViews looks up the field
 * list, the empty-list label and the loading group. Assigning each of them through
 * notNullSingleValue runs setup code that subscribes that view to states. Each configure method
 * then ties one dialog or picker to its slice of the state: it shows or dismisses the dialog when
 * a visibility flag flips and reports picks and cancels back as events. Every subscription is
 * added to disposeBag.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.dip
import android.view.hideSoftKeyboard
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.CountryItem
import com.prilelin.client.common.platform.recyclerview.adapters.FieldModifierItem
import com.prilelin.client.common.platform.recyclerview.adapters.FieldValueItem
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.platform.recyclerview.userItemDelegate
import com.prilelin.client.common.platform.ui.DateRangeDialogFragment
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.datetime.getIsoDateTime
import com.prilelin.client.domain.entities.ContactCompanyEntity
import com.prilelin.client.domain.entities.DataFieldMemberEntity
import com.prilelin.client.domain.entities.SocialNetworksType
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.domain.errors.AppError
import com.prilelin.client.domain.errors.LargeFileSizeError
import com.prilelin.client.domain.errors.StoragePermissionRequiredError
import io.reactivex.rxkotlin.addTo
import kotlinx.capitalizeFirst
import kotlinx.collections.equalTo
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import org.joda.time.DateTime

/**
 * activity is sent out as the ActivityResultRegistryOwner of UploadPhotoClicked. fragmentManager
 * hosts every bottom dialog, the change-photo menu and the date range dialog.
 */
class AddEditContactDataPageView(private val activity: AppCompatActivity,
                                 private val fragmentManager: FragmentManager
) : MviCoreView<AddEditContactDataPageView.UiEvent, AddEditContactDataPageView.ViewModel>() {

    /**
     * Events for row actions carry the fieldId of their row. Picker results such as
     * FieldModifierChanged, FieldValueChanged, DateTimeFieldValueChanged, UserFieldValueChanged
     * and CountryFieldValueChanged carry only the chosen value.
     */
    sealed class UiEvent {
        class TitleFieldValueChanged(val fieldId: String, val value: String) : UiEvent()
        class CityFieldValueChanged(val fieldId: String, val value: String) : UiEvent()
        class ZipFieldValueChanged(val fieldId: String, val value: String) : UiEvent()
        class StreetFieldValueChanged(val fieldId: String, val value: String) : UiEvent()
        class StateFieldValueChanged(val fieldId: String, val value: String) : UiEvent()
        /**
         * Gets an empty string when the "not selected" row of the countries dialog is picked.
         */
        class CountryFieldValueChanged(val value: String) : UiEvent()
        class CompanyNameFieldValueChanged(val fieldId: String, val value: String) : UiEvent()
        class AddFieldClicked(val fieldId: String) : UiEvent()
        class AddGroupFieldClicked(val groupId: String) : UiEvent()
        class DeleteFieldClicked(val fieldId: String) : UiEvent()
        class ChangePrimaryFieldValueClicked(val fieldId: String) : UiEvent()
        class ShowFieldModifiersClicked(val fieldId: String) : UiEvent()
        /**
         * value may be null; the rows that emit this event build it, not this class.
         */
        class ShowFieldValuesClicked(val fieldId: String, val value: String?) : UiEvent()
        class TextFieldChanged(val fieldId: String, val value: String) : UiEvent()
        /**
         * Gets null when the user delegate reports a null item, because the id is read with a safe
         * call.
         */
        class UserFieldValueChanged(val value: String?) : UiEvent()
        class FieldModifierChanged(val modifier: String) : UiEvent()
        /**
         * Gets an empty string, not null, when the "not selected" row is picked.
         */
        class FieldValueChanged(val value: String) : UiEvent()
        /**
         * Gets null when the "no primary value" row is picked, because the empty value of that row
         * is mapped to null.
         */
        class FieldPrimaryValueChanged(val value: String?) : UiEvent()
        /**
         * Gets null when the date picker's clear button is pressed; otherwise it holds
         * getIsoDateTime of the picked moment.
         */
        class DateTimeFieldValueChanged(val value: String?) : UiEvent()
        /**
         * The three values are passed on unchanged from the date range dialog's saveListener.
         */
        class CompanyPeriodFieldValueChanged(val startDate: String?, val endDate: String?, val isPresent: Boolean) : UiEvent()
        class UploadPhotoClicked(val registryOwner: ActivityResultRegistryOwner) : UiEvent()
        class UpdatePhotoClicked(val url: String) : UiEvent()
        class ChooseUserClicked(val fieldId: String) : UiEvent()
        class ChooseCountryClicked(val fieldId: String) : UiEvent()
        class ChooseCompanyPeriodClicked(val fieldId: String, val company: ContactCompanyEntity?) : UiEvent()
        class DatePickerClicked(val fieldId: String) : UiEvent()
        class TimePickerClicked(val fieldId: String) : UiEvent()
        class PrimaryFieldValueClicked(val fieldId: String) : UiEvent()
        object DatePickerCanceled : UiEvent()
        object TimePickerCanceled : UiEvent()
        object HideFieldModifiersClicked : UiEvent()
        object HideFieldValuesClicked : UiEvent()
        object HideFieldPrimaryValuesClicked : UiEvent()
        object ChangePhotoClicked : UiEvent()
        object RemovePhotoClicked : UiEvent()
        object ChangePhotoCanceled : UiEvent()
        object ChooseUserCanceled : UiEvent()
        object ChooseCountryCanceled : UiEvent()
        object ChooseCompanyPeriodCanceled : UiEvent()
        class OnFieldFocusRequested(val fieldId: String) : UiEvent()
    }

    /**
     * Base type for list rows bound to one data field. The padding decoration casts rows to this
     * type to compare their field.groupId values.
     */
    open class ContactDataFieldItem(val field: DataFieldMemberEntity) : HeterogeneousAdapter.Item
    /**
     * Row for the contact photo. A click anywhere on the row emits ChangePhotoClicked, and the
     * decoration always counts it as the first row of a group.
     */
    class AvatarFieldItem(
            val avatarUrl: String?,
            val contactName: String
    ) : HeterogeneousAdapter.Item

    /**
     * All three input flags default to false, so a plain EditableFieldItem(field) sets none of
     * them.
     */
    class EditableFieldItem(
            field: DataFieldMemberEntity,
            val isShortText: Boolean = false,
            val isLongText: Boolean = false,
            val isDigit: Boolean = false
    ) : ContactDataFieldItem(field)
    class ChoiceFieldItem(field: DataFieldMemberEntity) : ContactDataFieldItem(field)
    class DateFieldItem(field: DataFieldMemberEntity) : ContactDataFieldItem(field)
    class CheckedFieldItem(field: DataFieldMemberEntity) : ContactDataFieldItem(field)
    /**
     * user is nullable, so a row can exist before any user is chosen.
     */
    class UserFieldItem(field: DataFieldMemberEntity, val user: UserEntity?) : ContactDataFieldItem(field)
    class AddressFieldItem(field: DataFieldMemberEntity) : ContactDataFieldItem(field)
    class CompanyFieldItem(field: DataFieldMemberEntity, val suggestedCompanies: List<String>) : ContactDataFieldItem(field)

    // Fields of one group are laid out together; padding is added only at the edges of a group.
    object ListDataFieldPaddingDecoration : PaddingItemDecoration(4, 4, 4, 4) {
        /**
         * Sets the spacing of each row from the groupId of its neighbours, so that rows of one
         * group sit flush and padding appears only where a group begins or ends.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            val adapter = (parent.adapter as HeterogeneousAdapter)
            // && binds tighter than ||. So a row is single in its group when it is first or its
            // previous row has a different groupId, and also when it is last or its next row has a
            // different groupId. For groups [A, A, B], only position 2 is single: its previous row
            // is A and it is last.
            val isSingleInGroup = (position == 0 || adapter.items.getOrNull(position - 1) is ContactDataFieldItem && (adapter.items.getOrNull(position - 1) as ContactDataFieldItem).field.groupId != (adapter.items[position] as ContactDataFieldItem).field.groupId) &&
                    (position == adapter.items.size - 1 || adapter.items[position] is ContactDataFieldItem && (adapter.items.getOrNull(position + 1) as ContactDataFieldItem).field.groupId != (adapter.items[position] as ContactDataFieldItem).field.groupId)
            // For groups [A, A, B], positions 0 and 2 are first in their group and position 1 is
            // not, because its previous row shares group A.
            val isFirstInGroup = position == 0 || adapter.items[position] is AvatarFieldItem || adapter.items.getOrNull(position - 1) is ContactDataFieldItem && (adapter.items.getOrNull(position - 1) as ContactDataFieldItem).field.groupId != (adapter.items[position] as ContactDataFieldItem).field.groupId
            // For groups [A, A, B], positions 1 and 2 are last in their group, because the row
            // after 1 is in group B and 2 is the final row.
            val isLastInGroup = position == adapter.items.size - 1 || adapter.items[position] is ContactDataFieldItem && (adapter.items.getOrNull(position + 1) as ContactDataFieldItem).field.groupId != (adapter.items[position] as ContactDataFieldItem).field.groupId

            with(outRect) {
                // Every padding value passes through view.dip before it goes into the rect. Left
                // and right padding are applied to every row.
                left = view.dip(leftPadding)
                // Position 0 never gets top padding, so the list starts flush. Any other row that
                // starts a group gets topPadding, which puts the gap between groups.
                top = view.dip(if (position != 0 && (isSingleInGroup || isFirstInGroup)) topPadding else 0)
                right = view.dip(rightPadding)
                // Only rows that close a group get bottom padding. In [A, A, B], position 0 gets 0
                // and positions 1 and 2 get bottomPadding.
                bottom = view.dip(if (isSingleInGroup || isLastInGroup) bottomPadding else 0)
            }
        }
    }

    /**
     * The snackbar on screen now, or null. It is replaced by each new error and dropped on a
     * cleared error or in onPause.
     */
    private var notificationsError: Snackbar? = null

    /**
     * The setup block runs on every assignment. Removing the old decorations first keeps repeated
     * assignments from adding the padding decoration twice. Each assignment also builds a new
     * adapter with its own state subscription.
     */
    private var listDataFields: RecyclerView by notNullSingleValue {
        it.removeItemDecorations()
        it.addItemDecoration(ListDataFieldPaddingDecoration)
        // A null itemAnimator turns off the add, remove and change animations on the field list.
        it.itemAnimator = null
        it.adapter = HeterogeneousAdapter()
                .apply {
                    // Delegates pick the layout by item class. Most binders get this view, so they
                    // can send uiEvents, and the adapter. Some also get the RecyclerView itself.
                    addDelegate(
                            adapterDelegate<AvatarFieldItem, HeterogeneousAdapter.Item>(R.layout.item_edit_contact_avatar) {
                                itemView.setOnClickListener { uiEvents.accept(UiEvent.ChangePhotoClicked) }
                            }
                    )
                    addDelegate(
                            adapterDelegate<EditableFieldItem, HeterogeneousAdapter.Item>(R.layout.item_edit_contact_data_field, block = EditableFieldDelegateBinder(this@AddEditContactDataPageView, this))
                    )
                    addDelegate(
                            adapterDelegate<DateFieldItem, HeterogeneousAdapter.Item>(R.layout.item_date_contact_data_field, block = DateFieldAdapterDelegate(this@AddEditContactDataPageView, this, it))
                    )
                    addDelegate(
                            adapterDelegate<ChoiceFieldItem, HeterogeneousAdapter.Item>(R.layout.item_choice_contact_data_field, block = ChoiceFieldAdapterDelegate(this@AddEditContactDataPageView, this, it))
                    )
                    addDelegate(
                            adapterDelegate<CheckedFieldItem, HeterogeneousAdapter.Item>(R.layout.item_edit_checkbox_contact_data_field, block = CheckedFieldHolderBinder(this@AddEditContactDataPageView, this, it))
                    )
                    addDelegate(
                            adapterDelegate<UserFieldItem, HeterogeneousAdapter.Item>(R.layout.item_edit_user_contact_data_field, block = UserFieldDelegateInit(this@AddEditContactDataPageView, this, it))
                    )
                    addDelegate(
                            adapterDelegate<AddressFieldItem, HeterogeneousAdapter.Item>(R.layout.item_address_contact_data_field, block = AddressFieldDelegateBinding(this@AddEditContactDataPageView, this))
                    )
                    addDelegate(
                            adapterDelegate<CompanyFieldItem, HeterogeneousAdapter.Item>(R.layout.item_company_contact_data_field, block = CompanyFieldHolderInitializer(this@AddEditContactDataPageView, this))
                    )
                    // The adapter is fed a new list only when items differ by equalTo, so states
                    // that change other fields do not resubmit the list.
                    states
                            .distinctUntilChanged { old, new -> old.items.equalTo(new.items) }
                            .subscribe { accept(it.items) }
                            .addTo(disposeBag)
                }
    }

    /**
     * The empty label shows only when loading has finished and there are no items. With
     * RxBinding's visibility consumer, false hides the view with GONE.
     */
    private var textEmptyList: View by notNullSingleValue {
        states
                .map { !it.isLoading && it.items.isEmpty() }
                .subscribe(it.visibility())
                .addTo(disposeBag)
    }

    /**
     * A ConstraintLayout Group, so toggling its visibility shows or hides all of its referenced
     * loading views together.
     */
    private var groupLoading: Group by notNullSingleValue {
        states
                .map { it.isLoading }
                .subscribe(it.visibility())
                .addTo(disposeBag)
    }

    /**
     * Each picker field is non-null only while its dialog is open. The configure methods use this
     * to choose between creating a dialog and dismissing the current one.
     */
    private var datePickerDialog: DatePickerDialog? = null
    private var timePickerDialog: TimePickerDialog? = null

    private var dateRangePickerDialog: DateRangeDialogFragment? = null

    /**
     * The tags name each bottom dialog in the FragmentManager when it is shown.
     */
    private companion object {
        const val TAG_FIELD_MODIFIERS = "tag:field_modifiers"
        const val TAG_FIELD_VALUES = "tag:field_values"
        const val TAG_FIELD_PRIMARY_VALUES = "tag:field_primary_values"
        const val TAG_USERS = "tag:users"
        const val TAG_COUNTRIES = "tag:countries"
        const val TAG_CHANGE_PHOTO_MENU = "tag:change_photo_menu"
        const val AVATAR_CORNER_RADIUS = 25
        const val AVATAR_TEXT_SIZE = 42
    }

    /**
     * The *Visible flags drive dialog opening and closing, and error drives the snackbar.
     * fieldValueSelected and fieldPrimaryValueSelected mark the checked row in their dialogs.
     * selectedCompany seeds the date range dialog.
     */
    data class ViewModel(
            val items: List<HeterogeneousAdapter.Item>,
            val users: List<HeterogeneousAdapter.Item>,
            val socialProfileAvatars: List<Pair<SocialNetworksType, String>>,
            val fullName: String,
            val hasPhoto: Boolean,
            val countries: List<String>,
            val fieldModifiers: List<String>,
            val fieldValueSelected: String?,
            val fieldPrimaryValueSelected: String?,
            val fieldValues: List<String>,
            val fieldPrimaryValues: List<FieldValueItem>,
            val fieldModifiersVisible: Boolean,
            val fieldValuesVisible: Boolean,
            val fieldPrimaryValuesVisible: Boolean,
            val datePickerVisible: Boolean,
            val timePickerVisible: Boolean,
            val usersVisible: Boolean,
            val countriesVisible: Boolean,
            val companyPeriodDatesVisible: Boolean,
            val selectedCompany: ContactCompanyEntity?,
            val selectedField: DataFieldMemberEntity?,
            val changePhotoMenuVisible: Boolean,
            val isLoading: Boolean,
            val error: Throwable?
    )

    /**
     * The layout is inflated without attaching, so the caller decides where the root view goes.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_contact_data_page, container, false)
    }

    /**
     * The three view assignments trigger their notNullSingleValue setup, which subscribes them to
     * states. Each configure call then creates one dialog and subscribes it, so every subscription
     * of this view starts here.
     */
    override fun bindViews(rootView: View) {
        listDataFields = rootView.findViewById(R.id.recyclerview_contactdatapage_list_fields)
        textEmptyList = rootView.findViewById(R.id.textview_contactdatapage_empty_list)
        groupLoading = rootView.findViewById(R.id.group_contactdatapage_loading)
        configureNotifications(rootView)
        configureFieldModifiersDialog()
        configureFieldValuesDialog(rootView.context)
        configureFieldPrimaryValuesDialog(rootView.context)
        configureDatePicker(rootView.context)
        configureTimePicker(rootView.context)
        configureCompanyPeriodDatesPicker()
        configureUsersDialog()
        configureCountriesDialog(rootView.context)
        configureChangePhotoMenuDialog()
    }

    /**
     * The keyboard is hidden only when the owner is a Fragment that has a view. Since
     * configureNotifications filters repeated errors, an error dropped here is not shown again
     * after resume until the error value changes.
     */
    override fun onPause(owner: LifecycleOwner) {
        (owner as? Fragment)
                ?.view
                ?.hideSoftKeyboard()
        notificationsError?.dismiss()
        notificationsError = null
    }

    /**
     * The error value is compared with ==, so an equal error arriving again does not rebuild or
     * re-show the snackbar.
     */
    private fun configureNotifications(view: View) {
        states
                .distinctUntilChanged { old, new -> old.error == new.error }
                .subscribe {
                    // The whole Throwable is held here. Its text is picked by type below.
                    val errorMessage = it.error
                    // An error is shown only while the page is on screen; a new error arriving
                    // while one is visible replaces it. Any other emission, such as a cleared
                    // error, dismisses and forgets the current snackbar.
                    if (errorMessage != null && view.isShown) {
                        // The old snackbar is dismissed before the new one is made, so at most one
                        // error is shown.
                        notificationsError?.dismiss()
                        notificationsError =
                                Snackbar.make(
                                        view,
                                        when(errorMessage) {
                                            is StoragePermissionRequiredError -> view.resources.getString(R.string.storage_permissions_required_error)
                                            is LargeFileSizeError -> view.resources.getString(R.string.large_file_size_error)
                                            is AppError -> errorMessage.messageError
                                            else -> view.resources.getString(R.string.something_went_wrong_error)
                                        },
                                        Snackbar.LENGTH_INDEFINITE
                                )

                        // LENGTH_INDEFINITE keeps the snackbar up until a later emission or
                        // onPause dismisses it.
                        notificationsError?.show()
                    } else {
                        notificationsError?.dismiss()
                        notificationsError = null
                    }
                }
                .addTo(disposeBag)
    }

    /**
     * One dialog instance serves the whole bind. Its adapter is rebuilt only when the modifier
     * list changes. Rows show the modifier with its first letter capitalized, while a click sends
     * the raw modifier string.
     */
    private fun configureFieldModifiersDialog() {
        val fieldModifiersDialog = ListBottomDialogFragment().apply {
            addItemDecoration(CommonListPaddingDecoration(16, 0))
        }

        states
                .map { it.fieldModifiers }
                .distinctUntilChanged()
                .subscribe { modifiers ->
                    fieldModifiersDialog.setAdapter(
                            SimpleTextAdapter<FieldModifierItem>()
                                    .apply {
                                        acceptItems(modifiers.map { FieldModifierItem(it, it.capitalizeFirst()) })
                                        setItemClickListener { uiEvents.accept(UiEvent.FieldModifierChanged(it.modifier)) }
                                    }
                    )
                }
                .addTo(disposeBag)

        states
                .map { it.fieldModifiersVisible }
                .distinctUntilChanged()
                .subscribe { visible ->
                    if (visible && !fieldModifiersDialog.isVisible) {
                        fieldModifiersDialog.show(fragmentManager, TAG_FIELD_MODIFIERS)
                    } else if (!visible && fieldModifiersDialog.isVisible) {
                        fieldModifiersDialog.dismiss()
                    }
                }
                .addTo(disposeBag)

        // A cancel must reset fieldModifiersVisible in the state. Otherwise the flag stays true,
        // and distinctUntilChanged would block the next true from reopening the dialog.
        fieldModifiersDialog.setCancelListener {
            uiEvents.accept(UiEvent.HideFieldModifiersClicked)
        }
    }

    /**
     * The adapter is rebuilt when either the value list or the selection changes, so the checked
     * row stays current.
     */
    private fun configureFieldValuesDialog(context: Context) {
        val fieldValuesDialog = ListBottomDialogFragment().apply {
            addItemDecoration(CommonListPaddingDecoration(16, 0))
        }

        states
                .distinctUntilChanged { old, new ->
                    old.fieldValues.equalTo(new.fieldValues) && old.fieldValueSelected == new.fieldValueSelected
                }
                .subscribe { model ->
                    fieldValuesDialog.setAdapter(
                            SimpleTextAdapter<FieldValueItem>()
                                    .apply {
                                        // An extra first row with value "" means no value. It is
                                        // checked when the selection is null or empty. For values
                                        // [home, work] with "work" selected, the rows are not
                                        // selected (unchecked), Home (unchecked) and Work
                                        // (checked).
                                        val noSelectedValueItem = listOf(FieldValueItem("", context.getString(R.string.not_selected), model.fieldValueSelected.isNullOrEmpty()))
                                        val values = model.fieldValues.map { FieldValueItem(it, it.capitalizeFirst(), model.fieldValueSelected == it) }
                                        acceptItems(noSelectedValueItem + values)
                                        // Picking the first row sends an empty string, not null,
                                        // unlike the primary values dialog.
                                        setItemClickListener { uiEvents.accept(UiEvent.FieldValueChanged(it.value)) }
                                    }
                    )
                }
                .addTo(disposeBag)

        states
                .map { it.fieldValuesVisible }
                .distinctUntilChanged()
                .subscribe { visible ->
                    if (visible && !fieldValuesDialog.isVisible) {
                        fieldValuesDialog.show(fragmentManager, TAG_FIELD_VALUES)
                    } else if (!visible && fieldValuesDialog.isVisible) {
                        fieldValuesDialog.dismiss()
                    }
                }
                .addTo(disposeBag)

        // Resets fieldValuesVisible for the same reason as the modifiers dialog cancel.
        fieldValuesDialog.setCancelListener {
            uiEvents.accept(UiEvent.HideFieldValuesClicked)
        }
    }

    /**
     * Works like the field values dialog, except that the rows come ready-made as FieldValueItem
     * from the state, with a "no primary value" row put in front.
     */
    private fun configureFieldPrimaryValuesDialog(context: Context) {
        val fieldPrimaryValuesDialog = ListBottomDialogFragment().apply {
            addItemDecoration(CommonListPaddingDecoration(16, 0))
        }

        states
                .distinctUntilChanged { old, new ->
                    old.fieldPrimaryValues.equalTo(new.fieldPrimaryValues) && old.fieldPrimaryValueSelected == new.fieldPrimaryValueSelected
                }
                .subscribe {
                    fieldPrimaryValuesDialog.setAdapter(
                            SimpleTextAdapter<FieldValueItem>()
                                    .apply {
                                        val noSelectedValueItem = listOf(FieldValueItem("", context.getString(R.string.no_primary_value), it.fieldPrimaryValueSelected.isNullOrEmpty()))
                                        acceptItems(noSelectedValueItem + it.fieldPrimaryValues)
                                        // The empty value of the "no primary value" row is turned
                                        // into null, so that choice reaches the state as null.
                                        setItemClickListener { uiEvents.accept(UiEvent.FieldPrimaryValueChanged(it.value.ifEmpty { null })) }
                                    }
                    )
                }
                .addTo(disposeBag)

        states
                .map { it.fieldPrimaryValuesVisible }
                .distinctUntilChanged()
                .subscribe { visible ->
                    if (visible && !fieldPrimaryValuesDialog.isVisible) {
                        fieldPrimaryValuesDialog.show(fragmentManager, TAG_FIELD_PRIMARY_VALUES)
                    } else if (!visible && fieldPrimaryValuesDialog.isVisible) {
                        fieldPrimaryValuesDialog.dismiss()
                    }
                }
                .addTo(disposeBag)

        // Resets fieldPrimaryValuesVisible so a later true can reopen the dialog.
        fieldPrimaryValuesDialog.setCancelListener {
            uiEvents.accept(UiEvent.HideFieldPrimaryValuesClicked)
        }
    }

    /**
     * Reacts only when datePickerVisible flips. A true flag with no open dialog creates and shows
     * one. Any other flip dismisses the current dialog, if there is one, and clears the field.
     */
    private fun configureDatePicker(context: Context) {
        states
                .distinctUntilChanged { old, new -> old.datePickerVisible == new.datePickerVisible }
                .subscribe {
                    // The picker always starts at the current moment, not at the field's stored
                    // value. The time of day from now is kept in the value sent back.
                    var calendarValue = DateTime.now()
                    datePickerDialog =
                            if (datePickerDialog == null && it.datePickerVisible) {
                                // DatePickerDialog months run from 0 while Joda months run from 1.
                                // So March arrives as 2 and is stored as 3, and the starting month
                                // is passed as monthOfYear - 1.
                                DatePickerDialog(
                                        context,
                                        DatePickerDialog.OnDateSetListener { _, year, month, day ->
                                            calendarValue = calendarValue
                                                    .withYear(year)
                                                    .withMonthOfYear(month + 1)
                                                    .withDayOfMonth(day)
                                            uiEvents.accept(UiEvent.DateTimeFieldValueChanged(getIsoDateTime(calendarValue.millis)))
                                        },
                                        calendarValue.year,
                                        calendarValue.monthOfYear - 1,
                                        calendarValue.dayOfMonth
                                ).apply {
                                    // The neutral button clears the field by sending a null value.
                                    setButton(DatePickerDialog.BUTTON_NEUTRAL, context.getString(R.string.clear)) { _, _ ->
                                        uiEvents.accept(UiEvent.DateTimeFieldValueChanged(null))
                                    }
                                    // The dismiss listener fires on every close, including after a
                                    // date is set, after clear and after the dismiss below. So
                                    // DatePickerCanceled also follows a picked value.
                                    setOnDismissListener {
                                        uiEvents.accept(UiEvent.DatePickerCanceled)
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
     * Mirrors configureDatePicker for timePickerVisible. The picker starts at the current time,
     * and the picked hour and minute are put on today's date.
     */
    private fun configureTimePicker(context: Context) {
        states
                .distinctUntilChanged { old, new -> old.timePickerVisible == new.timePickerVisible }
                .subscribe {
                    var calendarValue = DateTime.now()
                    timePickerDialog =
                            if (timePickerDialog == null && it.timePickerVisible) {
                                TimePickerDialog(
                                        context,
                                        TimePickerDialog.OnTimeSetListener { _, hour, minute ->
                                            calendarValue = calendarValue
                                                    .withHourOfDay(hour)
                                                    .withMinuteOfHour(minute)
                                            uiEvents.accept(UiEvent.DateTimeFieldValueChanged(getIsoDateTime(calendarValue.millis)))
                                        },
                                        calendarValue.hourOfDay,
                                        calendarValue.minuteOfHour,
                                        false
                                ).apply {
                                    // As with the date picker, TimePickerCanceled is sent after
                                    // any close, including after a time is set.
                                    setOnDismissListener {
                                        uiEvents.accept(UiEvent.TimePickerCanceled)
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
     * Opens the range dialog only when companyPeriodDatesVisible becomes true and none is open. It
     * is seeded with the selected company's start, end and present values, which are all null when
     * no company is selected.
     */
    private fun configureCompanyPeriodDatesPicker() {
        states
                .distinctUntilChanged { old, new -> old.companyPeriodDatesVisible == new.companyPeriodDatesVisible }
                .subscribe {
                    dateRangePickerDialog =
                        if (dateRangePickerDialog == null && it.companyPeriodDatesVisible) {
                            DateRangeDialogFragment.show(
                                    fragmentManager,
                                    it.selectedCompany?.startDate,
                                    it.selectedCompany?.endDate,
                                    it.selectedCompany?.isPresent
                            ).apply {
                                // The listeners are set on the fragment returned by show, after it
                                // is shown.
                                cancelListener = {
                                    uiEvents.accept(UiEvent.ChooseCompanyPeriodCanceled)
                                }
                                saveListener = { start, end, present ->
                                    uiEvents.accept(UiEvent.CompanyPeriodFieldValueChanged(start, end, present))
                                }
                            }
                        } else {
                            // A false flag dismisses the open range dialog and clears the field,
                            // so a later true creates a new one.
                            dateRangePickerDialog?.dismiss()
                            null
                        }
                }
                .addTo(disposeBag)
    }

    /**
     * Unlike the other list dialogs, the adapter is created and set once. Only its items are
     * replaced when the users list changes.
     */
    private fun configureUsersDialog() {
        val usersDialog = ListBottomDialogFragment().apply {
            addItemDecoration(CommonListPaddingDecoration(16, 0))
        }

        val adapter = HeterogeneousAdapter().apply {
            addDelegate(userItemDelegate {
                uiEvents.accept(UiEvent.UserFieldValueChanged(it?.userId))
            })
        }

        states
                .distinctUntilChanged { old, new ->
                    old.users.equalTo(new.users)
                }
                .subscribe {
                    adapter.accept(it.users)
                }
                .addTo(disposeBag)

        usersDialog.setAdapter(adapter)

        states
                .map { it.usersVisible }
                .distinctUntilChanged()
                .subscribe { visible ->
                    if (visible && !usersDialog.isVisible) {
                        usersDialog.show(fragmentManager, TAG_USERS)
                    } else if (!visible && usersDialog.isVisible) {
                        usersDialog.dismiss()
                    }
                }
                .addTo(disposeBag)

        usersDialog.setCancelListener {
            uiEvents.accept(UiEvent.ChooseUserCanceled)
        }
    }

    /**
     * Each country's text is used as both its value and its label. A first row with value ""
     * stands for no country.
     */
    private fun configureCountriesDialog(context: Context) {
        val countriesDialog = ListBottomDialogFragment().apply {
            addItemDecoration(CommonListPaddingDecoration(16, 0))
        }

        states
                .map { it.countries }
                .distinctUntilChanged()
                .subscribe { countries ->
                    countriesDialog.setAdapter(
                            SimpleTextAdapter<CountryItem>()
                                    .apply {
                                        val noSelectedValueItem = listOf(CountryItem("", context.getString(R.string.not_selected)))
                                        val values = countries.map { CountryItem(it, it) }
                                        acceptItems(noSelectedValueItem + values)
                                        setItemClickListener { uiEvents.accept(UiEvent.CountryFieldValueChanged(it.value)) }
                                    }
                    )
                }
                .addTo(disposeBag)

        states
                .map { it.countriesVisible }
                .distinctUntilChanged()
                .subscribe { visible ->
                    if (visible && !countriesDialog.isVisible) {
                        // Shown under TAG_COUNTRIES; a cancel sends ChooseCountryCanceled so the
                        // flag can reset.
                        countriesDialog.show(fragmentManager, TAG_COUNTRIES)
                    } else if (!visible && countriesDialog.isVisible) {
                        countriesDialog.dismiss()
                    }
                }
                .addTo(disposeBag)

        countriesDialog.setCancelListener {
            uiEvents.accept(UiEvent.ChooseCountryCanceled)
        }
    }

    /**
     * The hasPhoto flag and the avatar list with the full name are pushed into the menu by
     * separate subscriptions. Each one runs only when its own values change.
     */
    private fun configureChangePhotoMenuDialog() {
        val changePhotoMenuDialog = SocialNetworkPhotosDialogs()

        states
                .distinctUntilChanged { old, new -> old.hasPhoto == new.hasPhoto }
                .subscribe {
                    changePhotoMenuDialog.setHasPhoto(it.hasPhoto)
                }
                .addTo(disposeBag)

        states
                .distinctUntilChanged { old, new -> old.socialProfileAvatars.equalTo(new.socialProfileAvatars) && old.fullName == new.fullName }
                .subscribe {
                    changePhotoMenuDialog.setSocialProfileAvatars(it.socialProfileAvatars, it.fullName)
                }
                .addTo(disposeBag)

        states
                .map { it.changePhotoMenuVisible }
                .distinctUntilChanged()
                .subscribe { visible ->
                    if (visible && !changePhotoMenuDialog.isVisible) {
                        changePhotoMenuDialog.show(fragmentManager, TAG_CHANGE_PHOTO_MENU)
                    } else if (!visible && changePhotoMenuDialog.isVisible) {
                        changePhotoMenuDialog.dismiss()
                    }
                }
                .addTo(disposeBag)

        changePhotoMenuDialog.setUploadPhotoListener {
            // The activity given to the constructor goes out as the ActivityResultRegistryOwner
            // for the upload.
            uiEvents.accept(UiEvent.UploadPhotoClicked(activity))
        }

        changePhotoMenuDialog.setRemovePhotoListener {
            uiEvents.accept(UiEvent.RemovePhotoClicked)
        }

        changePhotoMenuDialog.setSelectSocialPhotoListener {
            // The selected social photo value is forwarded as UpdatePhotoClicked.url.
            uiEvents.accept(UiEvent.UpdatePhotoClicked(it))
        }

        changePhotoMenuDialog.setCancelListener {
            uiEvents.accept(UiEvent.ChangePhotoCanceled)
        }
    }
}

// Like Delegates.notNull(), but also passes every assigned value to onSet.
private inline fun <T : Any> notNullSingleValue(crossinline onSet: (T) -> Unit): ReadWriteProperty<Any?, T> =
        object : ReadWriteProperty<Any?, T> {
            // Stays null until the first assignment.
            private var value: T? = null

            // Reading before any assignment throws IllegalStateException with the property name.
            override fun getValue(thisRef: Any?, property: KProperty<*>): T =
                    value ?: throw IllegalStateException("Property ${property.name} should be initialized before get.")

            // The value is stored before onSet runs, so the setup block can already read the
            // property. Every assignment, not just the first, runs onSet again.
            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
                this.value = value
                onSet(value)
            }
        }
