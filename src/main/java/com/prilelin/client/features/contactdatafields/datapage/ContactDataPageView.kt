/*
 * Shows a contact's data fields as one RecyclerView list of typed rows and keeps it in step with a
 * stream of ViewModel states, sending user actions back as UiEvent values through uiEvents.
 * bindViews assigns the inflated views to delegated properties whose didSet blocks subscribe to
 * states, so it must run after createView, and every subscription is added to disposeBag. A single
 * bottom-sheet dialog lists the values of a choice field. Whether that dialog is shown follows the
 * fieldValuesVisible flag, not the clicks themselves. ListDataFieldPaddingDecoration spaces rows
 * by comparing the groupId of neighbouring field items.
 */
package com.prilelin.client.features.contactdatafields.datapage

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.dip
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.jakewharton.rxbinding3.view.visibility
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.didSet
import com.prilelin.client.common.platform.recyclerview.adapters.FieldValueItem
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.adapters.SimpleTextAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.CommonListPaddingDecoration
import com.prilelin.client.common.platform.recyclerview.decorations.PaddingItemDecoration
import com.prilelin.client.common.platform.ui.ListBottomDialogFragment
import com.prilelin.client.common.vendor.mvicore.MviCoreView
import com.prilelin.client.domain.entities.ContactType
import com.prilelin.client.domain.entities.DataFieldMemberEntity
import com.prilelin.client.domain.entities.UserEntity
import io.reactivex.rxkotlin.addTo
import kotlinx.capitalizeFirst
import kotlinx.collections.equalTo

/**
 * fragmentManager is used here only to show the value dialog.
 */
class ContactDataPageView(
    private val fragmentManager: FragmentManager
) : MviCoreView<ContactDataPageView.UiEvent, ContactDataPageView.ViewModel>() {

    /**
     * Runs each time a RecyclerView is assigned; old decorations are removed first so that binding
     * the view again does not stack a second padding decoration.
     */
    private var listDataFields: RecyclerView by didSet {
        it.removeItemDecorations()
        it.addItemDecoration(ListDataFieldPaddingDecoration)
        // With no item animator, swapping in a whole new item list redraws rows without change
        // animations.
        it.itemAnimator = null
        // Each item class is matched to one row layout and one binder. Inside apply, this is the
        // adapter and it is the RecyclerView, so binders that need them get the adapter or the
        // list passed in.
        val dataFieldsAdapter = HeterogeneousAdapter().apply {
            addDelegate(
                adapterDelegate<ContactInfoItem, HeterogeneousAdapter.Item>(
                    R.layout.item_contact_data_contact_info, block = ContactInfoDelegateBinder(this@ContactDataPageView)
                )
            )
            addDelegate(
                adapterDelegate<ContactTextFieldItem, HeterogeneousAdapter.Item>(
                    R.layout.item_contact_data_field, block = ContactTextFieldDelegateBinder(this@ContactDataPageView, this, it)
                )
            )
            addDelegate(
                adapterDelegate<ContactEmploymentFieldItem, HeterogeneousAdapter.Item>(
                    R.layout.item_employment_contact_data_field, block = EmploymentFieldInitializer(this@ContactDataPageView, this)
                )
            )
            addDelegate(
                adapterDelegate<ContactUserFieldItem, HeterogeneousAdapter.Item>(
                    R.layout.item_user_contact_data_field, block = ContactUserFieldInitializer(this, it)
                )
            )
            addDelegate(
                adapterDelegate<ContactCheckedFieldItem, HeterogeneousAdapter.Item>(
                    R.layout.item_checkbox_contact_data_field, block = ContactCheckedFieldDelegateInit(this@ContactDataPageView, this, it)
                )
            )
            addDelegate(
                adapterDelegate<ContactChoiceFieldItem, HeterogeneousAdapter.Item>(
                    R.layout.item_choice_contact_data_field, block = ContactDataFieldHolderInitializer(this@ContactDataPageView, this, it)
                )
            )
        }
        // The item classes below are plain classes, so this check passes only when consecutive
        // states hold equal items in the same order. Only then is pushing the list to the adapter
        // skipped.
        states
            .distinctUntilChanged { state, newState -> state.items == newState.items }
            .subscribe { dataFieldsAdapter.items = it.items }
            .addTo(disposeBag)
        it.adapter = dataFieldsAdapter
    }

    /**
     * The empty-list text is shown when the state has no items and hidden otherwise; RxBinding's
     * visibility consumer uses GONE for false by default.
     */
    private var textEmptyList: View by didSet {
        states
            .map { it.items.isEmpty() }
            .subscribe(it.visibility())
            .addTo(disposeBag)
    }

    private var groupLoading: Group by didSet { }

    /**
     * attachToRoot is false, so the caller attaches the returned view to the container.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.fragment_contact_data_page, container, false)
    }

    override fun bindViews(rootView: View) {
        listDataFields = rootView.findViewById(R.id.recyclerview_contactdatapage_list_fields)
        textEmptyList = rootView.findViewById(R.id.textview_contactdatapage_empty_list)
        groupLoading = rootView.findViewById(R.id.group_contactdatapage_loading)
        // Takes the root view's context to read the string for the no-value row.
        configureFieldValuesDialog(rootView.context)
    }

    private fun configureFieldValuesDialog(context: Context) {
        // One dialog instance lives for the whole view; state changes only replace its adapter or
        // show and dismiss it.
        val fieldValuesDialog = ListBottomDialogFragment()
        fieldValuesDialog.addItemDecoration(CommonListPaddingDecoration(16, 0))
        // A new adapter is built only when the value list or the selected value changes, so other
        // state changes leave the open dialog's rows alone.
        states
            .distinctUntilChanged { first, second ->
                first.fieldValues.equalTo(second.fieldValues)
                        && first.fieldValueSelected == second.fieldValueSelected
            }
            .subscribe { viewModel ->
                fieldValuesDialog.setAdapter(SimpleTextAdapter<FieldValueItem>()
                    .also { adapter ->
                        val noValueItem = FieldValueItem(
                            "",
                            context.getString(R.string.not_selected),
                            viewModel.fieldValueSelected.isNullOrEmpty()
                        )
                        // Selection is exact string equality. For example, fieldValues ["home",
                        // "work"] with fieldValueSelected "work" gives three rows: the no-value
                        // row unchecked, "home" unchecked and "work" checked. A null or empty
                        // selection checks only the no-value row.
                        val valueItems = viewModel.fieldValues.map { fieldValue ->
                            FieldValueItem(
                                fieldValue,
                                fieldValue.capitalizeFirst(),
                                viewModel.fieldValueSelected == fieldValue
                            )
                        }
                        adapter.acceptItems(listOf(noValueItem) + valueItems)
                        // A click only reports the chosen value, which is empty for the no-value
                        // row; the dialog closes when a later state sets fieldValuesVisible to
                        // false.
                        adapter.setItemClickListener {
                            uiEvents.accept(UiEvent.FieldValueChanged(it.value))
                        }
                    })
            }
            .addTo(disposeBag)
        states
            .map { it.fieldValuesVisible }
            .distinctUntilChanged()
            .subscribe { fieldValuesVisible ->
                if (fieldValuesVisible && !fieldValuesDialog.isVisible) {
                    fieldValuesDialog.show(fragmentManager, TAG_FIELD_VALUES)
                } else if (!fieldValuesVisible && fieldValuesDialog.isVisible) {
                    fieldValuesDialog.dismiss()
                }
            }
            .addTo(disposeBag)
        // Cancelling the dialog reports HideFieldValuesClicked so that the state's
        // fieldValuesVisible can be brought back in line with the closed dialog.
        fieldValuesDialog.setCancelListener {
            uiEvents.accept(UiEvent.HideFieldValuesClicked)
        }
    }

    /**
     * Full render state: items drives the list and the empty text, and the other three fields
     * drive the value dialog.
     */
    data class ViewModel(
        val items: List<HeterogeneousAdapter.Item>,
        val fieldValues: List<String>,
        val fieldValueSelected: String?,
        val fieldValuesVisible: Boolean
    )

    /**
     * Events the page emits. ShowFieldValuesClicked carries the field's current value, which may
     * be null, and FieldValueChanged carries the picked value.
     */
    sealed class UiEvent {
        class EmailClicked(val email: String) : UiEvent()
        class PhoneNumberClicked(val phoneNumber: String) : UiEvent()
        class WebUrlClicked(val webUrl: String) : UiEvent()
        class CompanyClicked(val contactId: String) : UiEvent()
        class LocationClicked(val location: String) : UiEvent()
        class BooleanFieldChanged(val fieldId: String, val value: String) : UiEvent()
        class ShowFieldValuesClicked(val fieldId: String, val value: String?) : UiEvent()
        class FieldValueChanged(val value: String) : UiEvent()
        object HideFieldValuesClicked : UiEvent()
    }

    /**
     * Base of every field row; it is open so the padding decoration can read field.groupId from
     * any field row whatever its subclass.
     */
    open class ContactDataFieldItem(val field: DataFieldMemberEntity) : HeterogeneousAdapter.Item

    /**
     * Header row with the contact's name, avatar and fields. The decoration always gives it bottom
     * spacing and treats the row after it as a group start.
     */
    class ContactInfoItem(
        val contactType: ContactType,
        val avatarUrl: String?,
        val contactName: String,
        val fields: List<DataFieldMemberEntity>
    ) : HeterogeneousAdapter.Item

    class ContactTextFieldItem(field: DataFieldMemberEntity) : ContactDataFieldItem(field)
    class ContactEmploymentFieldItem(field: DataFieldMemberEntity) : ContactDataFieldItem(field)
    class ContactUserFieldItem(field: DataFieldMemberEntity, val user: UserEntity?) :
        ContactDataFieldItem(field)

    class ContactCheckedFieldItem(field: DataFieldMemberEntity) : ContactDataFieldItem(field)
    class ContactChoiceFieldItem(field: DataFieldMemberEntity) : ContactDataFieldItem(field)

    internal companion object {
        const val AVATAR_CORNER_RADIUS = 25
        const val AVATAR_TEXT_SIZE = 42
        /**
         * Fragment tag under which the value dialog is shown.
         */
        const val TAG_FIELD_VALUES = "tag:field_values"
    }

    /**
     * Applies the base's left and right padding to every row, and top and bottom padding only at
     * group edges, so rows of one group sit flush and separate groups are spaced apart.
     */
    object ListDataFieldPaddingDecoration : PaddingItemDecoration(4, 4, 4, 4) {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // The cast throws ClassCastException if any other adapter is set on the list.
            val adapter = parent.adapter as HeterogeneousAdapter
            val itemPosition = parent.getChildAdapterPosition(view)
            // A row being removed has no adapter position and keeps no offsets.
            if (itemPosition == RecyclerView.NO_POSITION) return

            // Trace for [Info, A(group 1), B(group 2)]. Info is at position 0, so it gets bottom
            // spacing but no top. A is not counted as alone because the row before it is not a
            // field, yet it is both first and last of its group, so it gets top and bottom. B
            // differs from A and is last, so it gets both.
            val isContactInfo = adapter.items[itemPosition] is ContactInfoItem
            // Contact info or a field that is the only one in its group
            val isSpacingAfterItem = isContactInfo
                    || ((itemPosition == 0
                    || (adapter.items.getOrNull(itemPosition - 1) is ContactDataFieldItem
                    && adapter.items[itemPosition] is ContactDataFieldItem
                    && (adapter.items.getOrNull(itemPosition - 1) as ContactDataFieldItem).field.groupId
                    != (adapter.items[itemPosition] as ContactDataFieldItem).field.groupId))
                    && (itemPosition == adapter.items.size - 1
                    || (adapter.items.getOrNull(itemPosition + 1) is ContactDataFieldItem
                    && adapter.items[itemPosition] is ContactDataFieldItem
                    && (adapter.items.getOrNull(itemPosition + 1) as ContactDataFieldItem).field.groupId
                    != (adapter.items[itemPosition] as ContactDataFieldItem).field.groupId)))
            // First item of a group
            val isPaddingTopItem = itemPosition == 0
                    || adapter.items.getOrNull(itemPosition - 1) is ContactInfoItem
                    || (adapter.items.getOrNull(itemPosition - 1) is ContactDataFieldItem
                    && adapter.items[itemPosition] is ContactDataFieldItem
                    && (adapter.items.getOrNull(itemPosition - 1) as ContactDataFieldItem).field.groupId
                    != (adapter.items[itemPosition] as ContactDataFieldItem).field.groupId)
            // Last item of a group
            val isPaddingBottomItem = itemPosition == adapter.items.size - 1
                    || adapter.items.getOrNull(itemPosition + 1) is ContactInfoItem
                    || (adapter.items.getOrNull(itemPosition + 1) is ContactDataFieldItem
                    && adapter.items[itemPosition] is ContactDataFieldItem
                    && (adapter.items.getOrNull(itemPosition + 1) as ContactDataFieldItem).field.groupId
                    != (adapter.items[itemPosition] as ContactDataFieldItem).field.groupId)

            outRect.left = view.dip(leftPadding)
            // The first row never gets top padding, which keeps the list flush with its top edge.
            outRect.top = if (itemPosition != 0 && (isPaddingTopItem || isSpacingAfterItem)) view.dip(topPadding) else 0
            outRect.right = view.dip(rightPadding)
            // Middle rows of a group, like A2 in [A1, A2, A3] sharing one groupId, get neither a
            // top nor a bottom offset.
            outRect.bottom = if (isSpacingAfterItem || isPaddingBottomItem) view.dip(bottomPadding)
            else 0
        }
    }
}
