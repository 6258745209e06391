/*
 * Binds one address row of the contact edit list to its views, each time the adapter calls it,
 * with payloads it never reads. It looks at the adapter items next to the row to work out where
 * the row sits in its group, and from that picks the background, icon, title and "add" controls.
 * The street, city, state and zip inputs show the bound address and report edits as debounced
 * events on the page view's uiEvents. Two disposable sets are registered in the page view's
 * disposeBag: one is rebuilt on every call for the label subscriptions, and the other only when
 * the row's field id changes or the set has been disposed.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.view.View
import android.view.getCustomFieldLogoResourceId
import android.view.showSoftKeyboard
import android.view.visibility
import android.content.getDataFieldIcon
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.jakewharton.rxbinding3.widget.textChanges
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageView.AddressFieldItem
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageView.ContactDataFieldItem

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import java.util.concurrent.TimeUnit

import kotlinx.capitalizeFirst
import com.prilelin.client.domain.entities.isEditable
import com.prilelin.client.domain.entities.isAddressGroup
import com.prilelin.client.domain.entities.showGroupLogo

/**
 * Implements (List<Any>) -> Unit, the shape of a bind block in the adapter-delegates DSL. Every
 * view it touches belongs to the holder's row.
 */
class AddressFieldBinding(
    private val adapter: HeterogeneousAdapter,
    private val holder: AdapterDelegateViewHolder<AddressFieldItem>,
    private val iconFieldType: ImageView,
    private val textFieldTitle: TextView,
    private val textFieldModifier: TextView,
    private val groupFieldModifier: Group,
    private val viewFieldLabel: View,
    private val textFieldLabel: TextView,
    private val textFieldPrimaryLabel: TextView,
    private val textFieldStreetLabel: TextView,
    private val editFieldStreetValue: EditText,
    private val textFieldCityLabel: TextView,
    private val editFieldCityValue: EditText,
    private val textFieldStateLabel: TextView,
    private val editFieldStateValue: EditText,
    private val textFieldZipLabel: TextView,
    private val editFieldZipValue: EditText,
    private val textFieldCountryValue: TextView,
    private val viewInputContainer: View,
    private val textFieldAdd: TextView,
    private val textFieldChangePrimary: TextView,
    private val contactDataPageView: AddEditContactDataPageView
) : (List<Any>) -> Unit {

    /**
     * Holds only the subscriptions that toggle the small labels above the inputs. It is replaced
     * on every invoke, so subscriptions from an earlier bind of a recycled row do not pile up.
     */
    private var bindDisposables = CompositeDisposable()
    /**
     * Holds the debounced value-change subscriptions, which stay alive across rebinds of the same
     * field.
     */
    private var valueDisposables = CompositeDisposable()
    /**
     * The field id the value subscriptions were made for. It starts null, so the first invoke
     * subscribes for any non-null field id.
     */
    private var valueFieldId: String? = null

    override fun invoke(payloads: List<Any>) {
        // CompositeDisposable.remove also disposes what it removes, so the previous label
        // subscriptions stop here.
        contactDataPageView.disposeBag.remove(bindDisposables)
        bindDisposables = CompositeDisposable()
        // Registering in the page view's bag means disposing the page also ends these
        // subscriptions.
        bindDisposables.addTo(contactDataPageView.disposeBag)
        // The value subscriptions are replaced only when the row shows another field, so text typed
        // and not reported yet survives a rebind.
        val subscribeValues = valueFieldId != holder.item.field.fieldId || valueDisposables.isDisposed
        if (subscribeValues) {
            // Removing the old set disposes it, which drops any debounced value still pending for
            // the previous field.
            contactDataPageView.disposeBag.remove(valueDisposables)
            valueDisposables = CompositeDisposable()
            valueDisposables.addTo(contactDataPageView.disposeBag)
            valueFieldId = holder.item.field.fieldId
        }
        val items = adapter.items

        // This is true only when the item directly above is a ContactDataFieldItem whose field is
        // an empty group. A missing item or an item of another type gives false.
        val prevItemIsEmptyGroupField = items.getOrNull(holder.adapterPosition - 1)?.let {
            (it as? ContactDataFieldItem)?.field?.isEmptyGroup
        } == true

        // A single item has no group-mate on either side. Example: for [A(g1), B(g2), C(g1)], B at
        // position 1 has g1 above and g1 below, neither equal to g2, so it is single. An item
        // above that is not a ContactDataFieldItem makes this false, while one below counts as a
        // different group.
        val isSingleItem =
            (holder.adapterPosition != 0 && items.getOrNull(holder.adapterPosition - 1).let {
                it as? ContactDataFieldItem
            }?.let { it.field.groupId != holder.item.field.groupId } == true ||
                    holder.adapterPosition == 0) &&
            (holder.adapterPosition != items.size - 1 &&
                    (items.getOrNull(holder.adapterPosition + 1) as? ContactDataFieldItem)
                        ?.field?.groupId != holder.item.field.groupId ||
                    holder.adapterPosition == items.size - 1)

        // The row is first at position 0, or when the item above is a ContactDataFieldItem of
        // another group.
        val isFirstItem =
            if (holder.adapterPosition != 0)
                items.getOrNull(holder.adapterPosition - 1).let {
                    it as? ContactDataFieldItem
                }?.let { it.field.groupId != holder.item.field.groupId } == true
            else true

        // Example: for [X(g1), A(g2), B(g2)], B at position 2 has a same-group item above and a
        // different group two above, so it is the second item.
        val isSecondItem = items.getOrNull(holder.adapterPosition - 1).let {
            it as? ContactDataFieldItem
        }?.let { it.field.groupId == holder.item.field.groupId } == true && (holder.adapterPosition == 1 || items.getOrNull(
            holder.adapterPosition - 2
        ).let {
            it as? ContactDataFieldItem
        }?.let { it.field.groupId != holder.item.field.groupId } == true)

        // The row is last at the final position, or when the next item's groupId differs. That
        // includes a next item that is not a ContactDataFieldItem.
        val isLastItem =
            if (holder.adapterPosition != items.size - 1)
                (items.getOrNull(holder.adapterPosition + 1) as? ContactDataFieldItem)
                    ?.field?.groupId != holder.item.field.groupId
            else true

        // A field with multiple values is appendable unless the next item is another value of the same field
        val isAppendable = if (holder.item.field.multiples) {
            // This check uses bindingAdapterPosition, while the group checks above use
            // adapterPosition.
            val isControlGroupItemOfTheSameField = items.getOrNull(
                holder.bindingAdapterPosition + 1
            ).let {
                (it as? AddressFieldItem)?.field?.name
            } == holder.item.field.name

            val isNotTheLastItemOfTheSameGroup = items.getOrNull(
                holder.bindingAdapterPosition + 1
            ) is AddressFieldItem

            // A next item with the same name is always an AddressFieldItem. So this is true
            // exactly when the next item is not an AddressFieldItem with this field's name.
            isControlGroupItemOfTheSameField && isNotTheLastItemOfTheSameGroup.not() || isControlGroupItemOfTheSameField.not()
        } else false

        // Order decides ties. A group of one is first, last and single at once, and gets the full
        // bordered shape.
        holder.itemView.background = ContextCompat.getDrawable(holder.context,
            when {
                isSingleItem -> R.drawable.background_rounded_full_bordered
                isFirstItem -> R.drawable.background_rounded_top_bordered
                isLastItem -> R.drawable.background_rounded_botom_bordered
                else -> R.drawable.background_sides_bordered
            }
        )

        // The first row of a multi-row empty group hides its icon. The second row then shows it,
        // because prevItemIsEmptyGroupField holds there. INVISIBLE keeps the icon column's width
        // on the other rows.
        iconFieldType.visibility = when {
            isFirstItem && holder.item.field.isEmptyGroup && isSingleItem.not() -> View.GONE
            isSingleItem || isFirstItem || isSecondItem && prevItemIsEmptyGroupField -> View.VISIBLE
            else -> View.INVISIBLE
        }

        // When neither branch finds a drawable, the image is cleared.
        iconFieldType.setImageDrawable(
            if (holder.item.field.showGroupLogo) {
                iconFieldType.getCustomFieldLogoResourceId(holder.item.field.groupLogoId ?: "")?.let {
                    ContextCompat.getDrawable(iconFieldType.context, it)
                }
            } else holder.item.field.groupName?.let {
                iconFieldType.context.getDataFieldIcon(it)
            }
        )

        textFieldTitle.text = holder.item.field.groupName?.capitalizeFirst()
        // Only the first row of a group, or a lone row, shows the group title.
        textFieldTitle.visibility = when {
            isSingleItem || isFirstItem -> View.VISIBLE
            else -> View.GONE
        }

        textFieldModifier.isEnabled = holder.item.field.isEditable
        textFieldModifier.text = holder.item.field.modifier.capitalizeFirst()

        groupFieldModifier.visibility =
            if (holder.item.field.multiples && holder.item.field.isAddressGroup) View.VISIBLE
            else View.GONE
        viewFieldLabel.visibility = if (holder.item.field.isAddressGroup.not()) View.VISIBLE
        else View.GONE

        textFieldLabel.text = holder.item.field.name.capitalizeFirst()
        // The primary badge shows when primaryValue is set and equals the first entry of value.
        textFieldPrimaryLabel.visibility(
            !holder.item.field.primaryValue.isNullOrEmpty() && holder.item.field.value?.firstOrNull() == holder.item.field.primaryValue
        )

        // textChanges emits the current text when subscribed, so the label is set at once.
        // distinctUntilChanged then passes only empty/non-empty flips.
        editFieldStreetValue.textChanges()
            .map { it.isNotEmpty() }
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { textFieldStreetLabel.visibility(it) }
            .addTo(bindDisposables)
        editFieldStreetValue.apply {
            isEnabled = holder.item.field.isEditable
            // setText runs only when the text differs from a value new to the input, so a rebind
            // keeps the cursor where the user left it, and what the user typed.
            if (takesBoundValue(holder.item.field.fieldId, holder.item.field.address?.street)) {
                val previousText = text.toString()
                setText(holder.item.field.address?.street)
                // Keep the cursor at the end when replacing text that was already typed
                if (previousText.isNotEmpty()) setSelection(text.toString().length)
            } else if (holder.item.field.isFocused) {
                // Focus is requested only in this street input, and only when no bound value was
                // taken on this bind.
                requestFocus()
                showSoftKeyboard()
                // Reports that the focus request for this field id has been acted on.
                contactDataPageView.uiEvents.accept(
                    AddEditContactDataPageView.UiEvent.OnFieldFocusRequested(holder.item.field.fieldId)
                )
            }
            // skipInitialValue keeps the bind itself from emitting a change. Typing "Main" quickly
            // sends one StreetFieldValueChanged("Main") 300 ms after the last key.
            if (subscribeValues) textChanges()
                .skipInitialValue()
                .map { it.toString() }
                .debounce(300L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // holder.item is read when the event fires, so the id comes from the item
                    // bound at that moment.
                    contactDataPageView.uiEvents.accept(
                        AddEditContactDataPageView.UiEvent.StreetFieldValueChanged(holder.item.field.fieldId, it)
                    )
                }
                .addTo(valueDisposables)
        }

        editFieldCityValue.textChanges()
            .map { it.isNotEmpty() }
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { textFieldCityLabel.visibility(it) }
            .addTo(bindDisposables)
        editFieldCityValue.apply {
            isEnabled = holder.item.field.isEditable
            // Same bound-value check as for the street, with no focus handling here.
            if (takesBoundValue(holder.item.field.fieldId, holder.item.field.address?.city)) {
                val previousText = text.toString()
                setText(holder.item.field.address?.city)
                if (previousText.isNotEmpty()) setSelection(text.toString().length)
            }
            // Same 300 ms debounce as the street input, sending CityFieldValueChanged.
            if (subscribeValues) textChanges()
                .skipInitialValue()
                .map { it.toString() }
                .debounce(300L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    contactDataPageView.uiEvents.accept(
                        AddEditContactDataPageView.UiEvent.CityFieldValueChanged(holder.item.field.fieldId, it)
                    )
                }
                .addTo(valueDisposables)
        }

        editFieldStateValue.textChanges()
            .map { it.isNotEmpty() }
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { textFieldStateLabel.visibility(it) }
            .addTo(bindDisposables)
        editFieldStateValue.apply {
            isEnabled = holder.item.field.isEditable
            // Same bound-value check, applied to the state value.
            if (takesBoundValue(holder.item.field.fieldId, holder.item.field.address?.state)) {
                val previousText = text.toString()
                setText(holder.item.field.address?.state)
                if (previousText.isNotEmpty()) setSelection(text.toString().length)
            }
            // Same debounce, sending StateFieldValueChanged.
            if (subscribeValues) textChanges()
                .skipInitialValue()
                .map { it.toString() }
                .debounce(300L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    contactDataPageView.uiEvents.accept(
                        AddEditContactDataPageView.UiEvent.StateFieldValueChanged(holder.item.field.fieldId, it)
                    )
                }
                .addTo(valueDisposables)
        }

        editFieldZipValue.textChanges()
            .map { it.isNotEmpty() }
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { textFieldZipLabel.visibility(it) }
            .addTo(bindDisposables)
        editFieldZipValue.apply {
            isEnabled = holder.item.field.isEditable
            // Same bound-value check, applied to the zip value.
            if (takesBoundValue(holder.item.field.fieldId, holder.item.field.address?.zip)) {
                val previousText = text.toString()
                setText(holder.item.field.address?.zip)
                if (previousText.isNotEmpty()) setSelection(text.toString().length)
            }
            // Same debounce, sending ZipFieldValueChanged.
            if (subscribeValues) textChanges()
                .skipInitialValue()
                .map { it.toString() }
                .debounce(300L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    contactDataPageView.uiEvents.accept(
                        AddEditContactDataPageView.UiEvent.ZipFieldValueChanged(holder.item.field.fieldId, it)
                    )
                }
                .addTo(valueDisposables)
        }

        textFieldCountryValue.isEnabled = holder.item.field.isEditable
        // A null or empty country shows the please_select string instead.
        textFieldCountryValue.text = holder.item.field.address?.country?.takeIf { it.isNotEmpty() } ?: holder.context.getString(
            R.string.please_select
        )

        // Rows of an empty group have no inputs.
        viewInputContainer.visibility =
            if (!holder.item.field.isEmptyGroup) View.VISIBLE else View.GONE

        // Example: the last row of a multi-valued address group gets add_field_template filled
        // with groupName. Non-address rows, middle rows and single-valued fields get add_value.
        textFieldAdd.text = when {
            !holder.item.field.isAddressGroup || isSingleItem.not() && isLastItem.not() || !holder.item.field.multiples -> textFieldAdd.context.resources.getString(
                R.string.add_value
            )
            else -> textFieldAdd.context.resources.getString(
                R.string.add_field_template,
                holder.item.field.groupName
            )
        }
        // The add control shows on the single or last row of a multi-valued address group, or on
        // any appendable non-address row.
        textFieldAdd.visibility =
            if ((isSingleItem || isLastItem) && holder.item.field.isAddressGroup && holder.item.field.multiples ||
                !holder.item.field.isAddressGroup && isAppendable) View.VISIBLE else View.GONE

        // Changing the primary value is offered only on appendable rows outside address groups.
        textFieldChangePrimary.visibility(
            holder.item.field.isAddressGroup.not() && isAppendable
        )
    }
}
