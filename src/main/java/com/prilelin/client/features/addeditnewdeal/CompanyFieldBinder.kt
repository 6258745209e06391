/*
 * Binds one company entry of the deal form to its views and turns user edits into events on
 * dealView.uiEvents. When the holder is created, it attaches the click listeners and the
 * autocomplete item listener once. On each bind it pushes holder.item into the views: suggestions,
 * company and title text, the primary icon, the period label and visibility. Text subscriptions
 * are added to dealView.disposeBag and also kept in bindDisposables. Each rebind removes the
 * previous ones first, so only the current item's streams stay active.
 */
package com.prilelin.client.features.addeditnewdeal

import android.view.View
import android.view.showSoftKeyboard
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.jakewharton.rxbinding3.widget.textChanges
import com.prilelin.client.common.R
import com.prilelin.client.domain.datetime.getCalendarFromStringDate
import com.prilelin.client.domain.datetime.getShortFormattedDatesRange
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import java.text.SimpleDateFormat
import java.util.Locale
import com.prilelin.client.domain.entities.company

internal class CompanyFieldBinder(private val dealView: AddEditNewDealView)
    : (AdapterDelegateViewHolder<AddEditNewDealView.CompanyFieldItem>) -> Unit {
    companion object {
        private val newLineRegex = "\n".toRegex()
    }

    override fun invoke(holder: AdapterDelegateViewHolder<AddEditNewDealView.CompanyFieldItem>) {
        val deleteView = holder.findViewById<ImageView>(R.id.imageview_itemcompanydealdatafield_delete_address)
        val company = holder.findViewById<TextView>(R.id.textview_itemcompanydealdatafield_company_label)
        val companyValue = holder.findViewById<AutoCompleteTextView>(R.id.autocompletetextview_itemcompanydealdatafield_company_value)
        val title = holder.findViewById<TextView>(R.id.textview_itemcompanydealdatafield_title_label)
        val titleValue = holder.findViewById<EditText>(R.id.edittext_itemcompanydealdatafield_title_value)
        val primaryCompany = holder.findViewById<TextView>(R.id.textview_itemcompanydealdatafield_primary_value)
        val period = holder.findViewById<TextView>(R.id.textview_itemcompanydealdatafield_period_value)
        val container =  holder.findViewById<View>(R.id.constraitlayout_itemcompanydealdatafield_input_container)
        // One formatter per holder; "MMM, yyyy" with Locale.US gives labels like "Mar, 2021"
        // whatever the device locale is.
        val dateFormat = SimpleDateFormat("MMM, yyyy", Locale.US)
        // These listeners are built once per holder and receive the holder rather than the item
        // bound at that moment.
        period.setOnClickListener(CompanyPeriodClickListener(dealView, holder))
        deleteView.setOnClickListener(DeleteClickListener(dealView, holder))
        primaryCompany.setOnClickListener(PrimaryFieldClickListener(dealView, holder))
        companyValue.onItemClickListener = CompanyValueItemClickListener(companyValue)
        // Subscriptions made here live in dealView.disposeBag and are dropped when the holder
        // rebinds.
        val bindDisposables = mutableListOf<Disposable>()
        holder.bind {
            // addTo needs a CompositeDisposable, and its remove also disposes, so this ends the
            // previous bind's subscriptions before new ones are made.
            bindDisposables.forEach { dealView.disposeBag.remove(it) }
            bindDisposables.clear()
            // Mirrors the typed company text into the label; distinctUntilChanged skips repeats of
            // the same string.
            companyValue.textChanges()
                .map { it.toString() }
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { company.text = it }
                .addTo(dealView.disposeBag).let { bindDisposables.add(it) }

            // Text is not kept in the view's saved state, so the item's value is the one that is
            // restored.
            companyValue.freezesText = false
            // Suggestions appear only after at least two characters are typed.
            companyValue.threshold = 2
            companyValue.setAdapter(
                ArrayAdapter(
                    companyValue.context,
                    android.R.layout.simple_list_item_1,
                    holder.item.suggestedCompanies
                )
            )

            // A focused field gets its dropdown reopened, because a new adapter has just replaced
            // the old one.
            if (companyValue.isFocused) companyValue.showDropDown()

            // Text is only set when it differs from the item, so an ongoing edit is not reset.
            // This runs before the name-change subscription below exists, so this setText is not
            // sent back as a user edit.
            if (companyValue.text.toString() != holder.item.field.company?.companyName) {
                val currentCursorExpected = companyValue.text.toString()
                companyValue.setText(holder.item.field.company?.companyName)
                // The cursor moves to the end only if the field already had text; for example,
                // "Acm" replaced by "Acme" leaves the cursor at 4.
                if (currentCursorExpected.isNotEmpty()) {
                    companyValue.setSelection(companyValue.text.toString().length)
                }
            } else if (holder.item.field.isFocused) {
                // Focus is restored only when the text already matched the item, and the request
                // is reported through OnFieldFocusRequested with this field's id.
                companyValue.requestFocus()
                companyValue.showSoftKeyboard()
                dealView.uiEvents.accept(AddEditNewDealView.UiEvent.OnFieldFocusRequested(holder.item.field.fieldId))
            }

            // skipInitialValue drops the current text that is emitted on subscribe, so only later
            // changes become uiEvents.
            companyValue.textChanges()
                .skipInitialValue()
                .map(CompanyNameChange(holder, companyValue))
                .subscribe(dealView.uiEvents)
                .addTo(dealView.disposeBag).let { bindDisposables.add(it) }

            titleValue.textChanges()
                .map { it.toString() }
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { title.text = it }
                .addTo(dealView.disposeBag).let { bindDisposables.add(it) }

            // Same guard as for the company name: no overwrite and no cursor jump while the text
            // matches the item.
            if (titleValue.text.toString() != holder.item.field.company?.title) {
                val currentCursorExpected = titleValue.text.toString()
                titleValue.setText(holder.item.field.company?.title)
                if (currentCursorExpected.isNotEmpty()) {
                    titleValue.setSelection(titleValue.text.toString().length)
                }
            }

            titleValue.textChanges()
                .skipInitialValue()
                .map(TitleFieldChange(holder))
                .subscribe(dealView.uiEvents)
                .addTo(dealView.disposeBag).let { bindDisposables.add(it) }

            // Only isPrimary == true shows the filled icon; false, null or a missing company show
            // the empty one.
            primaryCompany.setCompoundDrawablesRelativeWithIntrinsicBounds(
                ContextCompat.getDrawable(
                    holder.context, when (holder.item.field.company?.isPrimary) {
                        true -> R.drawable.ic_circle_check_full
                        else -> R.drawable.ic_circle_check_empty
                    }
                ), null, null, null
            )

            // Period label: full range, open-ended range, or a "no dates" text
            period.text = when {
                (holder.item.field.company != null
                        && !holder.item.field.company?.startDate.isNullOrEmpty()) && holder.item.field.company?.isPresent == true -> buildString {
                    // The isPresent branch is checked first, so a present company with a start
                    // date shows "Mar, 2021 — " plus the present text even if an end date is set.
                    append(
                        dateFormat.format(
                            getCalendarFromStringDate(
                                holder.item.field.company?.startDate
                                    ?: ""
                            ).time
                        )
                    )
                    append(" — ")
                    append(holder.getString(R.string.present))
                }

                (holder.item.field.company != null
                        && !holder.item.field.company?.startDate.isNullOrEmpty()) && !holder.item.field.company?.endDate.isNullOrEmpty()
                -> getShortFormattedDatesRange(holder.item.field.company?.startDate, holder.item.field.company?.endDate)
                (holder.item.field.company != null && !holder.item.field.company?.startDate.isNullOrEmpty()) && holder.item.field.company?.endDate.isNullOrEmpty()
                -> buildString {
                    // Start date without an end date gives an open end, for example "Mar, 2021 —
                    // ...".
                    append(
                        dateFormat.format(
                            getCalendarFromStringDate(
                                holder.item.field.company?.startDate ?: ""
                            ).time
                        )
                    )
                    append(" — ")
                    append("...")
                }
                // End date without a start date gives an open start, for example "... — Jun,
                // 2022".
                holder.item.field.company?.startDate.isNullOrEmpty() && (holder.item.field.company != null && !holder.item.field.company?.endDate.isNullOrEmpty())
                -> buildString {
                    append("...")
                    append(" — ")
                    append(
                        dateFormat.format(
                            getCalendarFromStringDate(
                                holder.item.field.company?.endDate ?: ""
                            ).time
                        )
                    )
                }
                // When no dates are set, isPresent picks the text; a null company falls through to
                // the past variant.
                holder.item.field.company?.isPresent == true -> holder.getString(R.string.no_dates_pres)
                else -> holder.getString(R.string.no_dates_past)
            }

            // An empty group hides the input container and shows only the header row.
            container.isVisible = !holder.item.field.isEmptyGroup
            // The delete icon shows only when the field allows multiple entries.
            deleteView.isVisible = holder.item.field.multiples
        }
    }
}
