package com.prilelin.client.features.addeditcontact.datapage

import android.view.View
import android.view.showSoftKeyboard
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.widget.textChanges
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.datetime.getCalendarFromStringDate
import com.prilelin.client.domain.datetime.getShortFormattedDatesRange
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageView.CompanyFieldItem
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageView.ContactDataFieldItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit
import kotlinx.capitalizeFirst
import com.prilelin.client.domain.entities.isEditable

/**
 * Binds one company field row; payloads are ignored, and every call rebinds the whole row.
 */
internal class CompanyFieldBinder(
    private val adapter: HeterogeneousAdapter,
    private val holder: AdapterDelegateViewHolder<CompanyFieldItem>,
    private val iconFieldType: ImageView,
    private val textFieldTitle: TextView,
    private val textFieldCompanyLabel: TextView,
    private val editFieldCompanyValue: AutoCompleteTextView,
    private val textFieldTitleLabel: TextView,
    private val editFieldTitleValue: EditText,
    private val textFieldPrimaryValue: TextView,
    private val textFieldPeriodValue: TextView,
    private val viewInputContainer: View,
    private val iconFieldDelete: ImageView,
    private val textFieldAdd: TextView,
    private val pageView: AddEditContactDataPageView,
    private val dateFormat: SimpleDateFormat
) : (List<Any>) -> Unit {
    private val boundDisposables = mutableListOf<Disposable>()
    private var addClicks: Disposable? = null

    private fun Disposable.addToBound() {
        boundDisposables += addTo(pageView.disposeBag)
    }

    override fun invoke(payloads: List<Any>) {
        boundDisposables.forEach { pageView.disposeBag.remove(it) }
        boundDisposables.clear()
        // The item just above this row, or null at position 0 or when that item is not a contact
        // field.
        val prevItem = adapter.items.getOrNull(holder.adapterPosition - 1) as? ContactDataFieldItem
        val prevIsEmptyGroup = prevItem != null && prevItem.field.isEmptyGroup

        // The field's place inside its group decides the border shape and which controls are shown.
        val isFirst =
            holder.adapterPosition == 0 ||
                    (adapter.items
                        .getOrNull(holder.adapterPosition - 1) is ContactDataFieldItem &&
                            (adapter.items
                                .getOrNull(holder.adapterPosition - 1) as ContactDataFieldItem).field.groupId != holder.item.field.groupId)
        // Last in its group when it is the final adapter item or the next item belongs to another
        // group.
        val isLast =
            holder.adapterPosition == adapter.items.size - 1 ||
                    (adapter.items
                        .getOrNull(holder.adapterPosition + 1) as? ContactDataFieldItem)?.field?.groupId != holder.item.field.groupId

        // True only for the second row of a group: the previous row shares the group and the one
        // before it does not.
        val isSecond =
            adapter.items
                .getOrNull(holder.adapterPosition - 1) is ContactDataFieldItem &&
                    (adapter.items
                        .getOrNull(holder.adapterPosition - 1) as ContactDataFieldItem).field.groupId == holder.item.field.groupId &&
                    (adapter.items
                        .getOrNull(holder.adapterPosition - 2) is ContactDataFieldItem &&
                            (adapter.items
                                .getOrNull(holder.adapterPosition - 2) as ContactDataFieldItem).field.groupId != holder.item.field.groupId)

        // A single-row group is both first and last.
        val isAlone =
            isFirst &&
                    (holder.adapterPosition == adapter.items.size - 1 ||
                            (adapter.items
                                .getOrNull(holder.adapterPosition + 1) as? ContactDataFieldItem)?.field?.groupId != holder.item.field.groupId)

        // Order matters: an alone row is also first, so isAlone must be checked before isFirst.
        holder.itemView.background =
            when {
                isAlone ->
                    ContextCompat.getDrawable(
                        holder.context,
                        R.drawable.background_rounded_full_bordered
                    )

                isFirst ->
                    ContextCompat.getDrawable(
                        holder.context,
                        R.drawable.background_rounded_top_bordered
                    )

                isLast ->
                    ContextCompat.getDrawable(
                        holder.context,
                        R.drawable.background_rounded_botom_bordered
                    )

                else -> ContextCompat.getDrawable(
                    holder.context,
                    R.drawable.background_sides_bordered
                )
            }

        iconFieldType.visibility =
            when {
                isFirst && holder.item.field.isEmptyGroup && !isAlone -> View.GONE
                // Non-first rows keep the icon's space with INVISIBLE so their text lines up with
                // the first row.
                !isAlone && !isFirst && (!isSecond || !prevIsEmptyGroup) -> View.INVISIBLE
                else -> View.VISIBLE
            }

        textFieldTitle.text = holder.item.field.groupName?.capitalizeFirst()
        textFieldTitle.visibility =
            when {
                isAlone || isFirst -> View.VISIBLE
                else -> View.GONE
            }

        // Subscriptions made on a bind are disposed at the next bind. textChanges emits the
        // current text at once, so the floating label matches the text straight away.
        editFieldCompanyValue
            .textChanges()
            .map { text -> text.isNotEmpty() }
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { hasText -> textFieldCompanyLabel.isVisible = hasText }
            .addToBound()

        editFieldCompanyValue.isEnabled = holder.item.field.isEditable

        // Stops the view from restoring its own saved text, so the item's company name decides the
        // text.
        editFieldCompanyValue.setFreezesText(false)
        editFieldCompanyValue.apply {
            // Suggestions appear only after two characters are typed.
            threshold = 2
            setAdapter(
                ArrayAdapter(
                    editFieldCompanyValue.context,
                    android.R.layout.simple_list_item_1,
                    holder.item.suggestedCompanies
                )
            )
            // The adapter was just replaced, so the dropdown is shown again while the user is
            // still typing.
            if (isFocused) showDropDown()
        }

        // Text is written only when it differs from a value new to the input, so rebinding does
        // not reset the caret or what was just typed.
        if (editFieldCompanyValue.takesBoundValue(holder.item.field.fieldId, holder.item.field.company?.companyName)) {
            // The caret is moved only when the field already had text; a first fill keeps the
            // default position.
            val hadText = editFieldCompanyValue.text.toString().isNotEmpty()
            editFieldCompanyValue.setText(holder.item.field.company?.companyName)

            // Set the caret to the end of text.
            if (hadText) editFieldCompanyValue.setSelection(editFieldCompanyValue.text.toString().length)
        } else if (holder.item.field.isFocused) {
            // Focus is taken only when the text already matches the item, and the request is
            // reported back with the field id.
            editFieldCompanyValue.requestFocus()
            editFieldCompanyValue.showSoftKeyboard()
            pageView.uiEvents.accept(AddEditContactDataPageView.UiEvent.OnFieldFocusRequested(holder.item.field.fieldId))
        }

        // Subscribed after setText and skipping the initial value, so the programmatic fill above
        // is not sent as an edit.
        editFieldCompanyValue
            .textChanges()
            .skipInitialValue()
            .map(CompanyNameChangeMapper(holder, editFieldCompanyValue))
            .subscribe(pageView.uiEvents)
            .addToBound()

        editFieldTitleValue
            .textChanges()
            .map { text -> text.isNotEmpty() }
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { hasText -> textFieldTitleLabel.isVisible = hasText }
            .addToBound()

        editFieldTitleValue.isEnabled = holder.item.field.isEditable

        if (editFieldTitleValue.takesBoundValue(holder.item.field.fieldId, holder.item.field.company?.title)) {
            val hadText = editFieldTitleValue.text.toString().isNotEmpty()
            editFieldTitleValue.setText(holder.item.field.company?.title)

            // Set the caret to the end of text.

            if (hadText) editFieldTitleValue.setSelection(editFieldTitleValue.text.toString().length)
        }

        editFieldTitleValue
            .textChanges()
            .skipInitialValue()
            .map(TitleFieldChangeMapper(holder))
            .subscribe(pageView.uiEvents)
            .addToBound()

        textFieldPrimaryValue.setCompoundDrawablesRelativeWithIntrinsicBounds(
            ContextCompat.getDrawable(
                holder.context,
                if (holder.item.field.company?.isPrimary == true) R.drawable.ic_circle_check_full else R.drawable.ic_circle_check_empty
            ),
            null,
            null,
            null
        )

        textFieldPeriodValue.isEnabled = holder.item.field.isEditable

        // Branch order matters: a start date with isPresent shows "start — present" even when an
        // end date is set.
        textFieldPeriodValue.text = when {
            holder.item.field.company?.let {
                it.startDate?.isNotEmpty() == true && holder.item.field.company?.isPresent == true
            } == true ->
                "${dateFormat.format(
                    getCalendarFromStringDate(
                        holder.item.field.company?.startDate ?: ""
                    ).time
                )} — ${holder.getString(R.string.present)}"

            holder.item.field.company?.let {
                it.startDate?.isNotEmpty() == true && it.endDate?.isNotEmpty() == true
            } == true ->
                getShortFormattedDatesRange(
                    holder.item.field.company?.startDate,
                    holder.item.field.company?.endDate
                )

                // Open ranges show "start — ..." or "... — end".
                !holder.item.field.company?.startDate.isNullOrEmpty() && holder.item.field.company?.endDate.isNullOrEmpty()-> "${dateFormat.format(getCalendarFromStringDate(holder.item.field.company?.startDate ?: "").time)} — ..."

                holder.item.field.company?.startDate.isNullOrEmpty() && !holder.item.field.company?.endDate.isNullOrEmpty() -> "... — ${dateFormat.format(getCalendarFromStringDate(holder.item.field.company?.endDate ?: "").time)}"

            // With no dates, only the present or past wording differs.
            holder.item.field.company?.isPresent == true -> holder.getString(R.string.no_dates_pres)

            else -> holder.getString(R.string.no_dates_past)
        }

        viewInputContainer.visibility = if (holder.item.field.isEmptyGroup) View.GONE else View.VISIBLE

        iconFieldDelete.visibility =
            if (holder.item.field.isEditable && holder.item.field.multiples) View.VISIBLE
            else View.GONE

        // The group is read at click time, and taps within 300 ms collapse into the last one. A
        // row without a group has nowhere to add a company, so its click sends nothing. The row
        // subscribes once, so a tap waiting out the 300 ms is not dropped by a rebind.
        if (addClicks?.isDisposed != false) addClicks = textFieldAdd
            .clicks()
            .map(CompanyGroupIdMapper(holder))
            .debounce(300L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .filter(NonEmptyGroupIdFilter)
            .map(AddGroupFieldMapper)
            .subscribe(pageView.uiEvents)
            .addTo(pageView.disposeBag)

        // Add is shown on a single row, or on the last row of a group that allows multiples.
        textFieldAdd.visibility =
            if (isAlone || (isLast && holder.item.field.multiples)) View.VISIBLE
            else View.GONE
    }
}
