/*
 * Binds one company entry of the deal-data editing list to its row views and turns user input into
 * UI events. CompanyFieldHolderBinder runs once per view holder: it looks up the views, attaches
 * click listeners, builds a date formatter and registers a CompanyFieldBinder. The
 * adapter-delegate library then calls that binder on every bind. Each bind picks the row border
 * from its neighbours' group ids and writes the item's company name, title, primary flag and
 * period into the views. It also subscribes the text and click streams into
 * editDealDataFieldsView.uiEvents, using a CompositeDisposable that sits in the view's disposeBag
 * and is replaced at the start of the next bind.
 */
package com.prilelin.client.features.editdealdatafields

import android.view.View
import android.view.showSoftKeyboard
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.widget.textChanges
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.domain.datetime.getCalendarFromStringDate
import com.prilelin.client.domain.datetime.getShortFormattedDatesRange
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.CompanyFieldItem
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.DealDataFieldItem
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.UiEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit
import java.util.Locale
import com.prilelin.client.domain.entities.company

/**
 * It receives the bind payloads but does not read them. Each call reads adapterDelegate.item and
 * adapterPosition again, so one instance serves every item the holder shows over time.
 */
internal class CompanyFieldBinder(
    // recycle view
    private val adapterDelegate: AdapterDelegateViewHolder<CompanyFieldItem>,
    private val adapter: HeterogeneousAdapter,

    // views for bind
    private val textFieldCompanyLabel: TextView,
    private val editFieldCompanyValue: AutoCompleteTextView,
    private val textFieldTitleLabel: TextView,
    private val editFieldTitleValue: EditText,
    private val textFieldPrimaryValue: TextView,
    private val textFieldPeriodValue: TextView,
    private val viewInputContainer: View,
    private val iconFieldDelete: ImageView,
    private val textFieldAdd: TextView,

    // Others
    private val editDealDataFieldsView: EditDealDataFieldsView,
    private val dateFormat: SimpleDateFormat
) : (List<Any>) -> Unit {

    // Input subscriptions of the current bind, replaced on each bind.
    private var bindDisposables: CompositeDisposable? = null

    override fun invoke(payloads: List<Any>) {
        // CompositeDisposable.remove also disposes what it removes, so the previous item's text
        // and click subscriptions stop before new ones attach. Without this, edits would also emit
        // events tagged with earlier items, and subscriptions would pile up with each rebind.
        bindDisposables?.let { editDealDataFieldsView.disposeBag.remove(it) }
        // Registering in disposeBag means these subscriptions are also disposed together with the
        // view's own bag.
        val disposables = CompositeDisposable().also { editDealDataFieldsView.disposeBag.add(it) }
        bindDisposables = disposables
        // setup input background
        val singleField =
            (adapterDelegate.adapterPosition == 0 || adapter.items.getOrNull(adapterDelegate.adapterPosition - 1) is DealDataFieldItem && (adapter.items.getOrNull(adapterDelegate.adapterPosition - 1) as DealDataFieldItem).field.groupId != adapterDelegate.item.field.groupId)
                    && (adapterDelegate.adapterPosition == adapter.items.size - 1 || adapter.items.getOrNull(adapterDelegate.adapterPosition + 1) is DealDataFieldItem && (adapter.items.getOrNull(adapterDelegate.adapterPosition + 1) as DealDataFieldItem).field.groupId != adapterDelegate.item.field.groupId)
        // A row is top when it is first, or when the row above is a DealDataFieldItem of another
        // group. singleField is simply top and bottom at once. Example with rows A and B in group
        // g1 and C in group g2: B is bottom only, while C is top and also last, so C is single.
        val someWhereTopField =
            adapterDelegate.adapterPosition == 0 || adapter.items.getOrNull(adapterDelegate.adapterPosition - 1) is DealDataFieldItem && (adapter.items.getOrNull(adapterDelegate.adapterPosition - 1) as DealDataFieldItem).field.groupId != adapterDelegate.item.field.groupId
        // A row counts as bottom when it is last, or when the row below is a DealDataFieldItem of
        // another group. A row below of any other type does not make it bottom.
        val someWhereBottomField =
            adapterDelegate.adapterPosition == adapter.items.size - 1 || adapter.items.getOrNull(adapterDelegate.adapterPosition + 1) is DealDataFieldItem && (adapter.items.getOrNull(adapterDelegate.adapterPosition + 1) as DealDataFieldItem).field.groupId != adapterDelegate.item.field.groupId
        // singleField must be tested first, because a single row also satisfies both the top and
        // bottom tests. A row that is neither top nor bottom gets the sides-only border.
        val bgResourceId = when {
            singleField -> R.drawable.background_rounded_full_bordered
            someWhereTopField -> R.drawable.background_rounded_top_bordered
            someWhereBottomField -> R.drawable.background_rounded_botom_bordered
            else -> R.drawable.background_sides_bordered
        }
        // The background is set on every bind because a recycled holder may keep the border of its
        // previous position.
        adapterDelegate.itemView.background =
            ContextCompat.getDrawable(adapterDelegate.context, bgResourceId)

        //bind input label

        with(editFieldCompanyValue) {
            // The label shows only while the input has text. distinctUntilChanged touches
            // visibility only when emptiness flips, and INVISIBLE keeps the label's space so the
            // input does not shift. textChanges emits the current text on subscribe, so the label
            // is correct right after bind.
            textChanges()
                .map { it.isNotEmpty() }
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { hasText ->
                    textFieldCompanyLabel.visibility = if (hasText) View.VISIBLE else View.INVISIBLE
                }
                .addTo(disposables)
        }

        //bind input
        with(editFieldCompanyValue) {
            // The view does not keep its own text across state restore, because the text is
            // rewritten from the item on each bind.
            freezesText = false
            // Suggestions appear once at least two characters are typed.
            setThreshold(2)
            // A fresh adapter is built from this item's suggestedCompanies on every bind, so the
            // list follows the latest model.
            setAdapter(
                ArrayAdapter(
                    context,
                    android.R.layout.simple_list_item_1,
                    adapterDelegate.item.suggestedCompanies
                )
            )
            // If the user is already typing here, the drop-down is reopened so the new suggestions
            // show at once.
            if (isFocused) {
                showDropDown()
            }

            // Text is written only when it differs from the model, so a rebind caused by the
            // user's own typing leaves text and cursor alone. This runs before the subscription
            // below is attached, so the write is not sent back as an edit.
            if (text.toString() != adapterDelegate.item.field.company?.companyName) {
                val oldText = text.toString()
                setText(adapterDelegate.item.field.company?.companyName)
                // The cursor goes to the end only when existing text was replaced. For example,
                // old text "Acm" with model "Acme" leaves the cursor after the fourth character.
                if (oldText.isNotEmpty()) {
                    setSelection(text.toString().length)
                }
            } else if (adapterDelegate.item.field.isFocused) {
                // Focus is requested only when the text already matches the model and the item is
                // marked focused. The view then reports OnFieldFocusRequested with this field's
                // id.
                requestFocus()
                showSoftKeyboard()

                editDealDataFieldsView.uiEvents.accept(
                    UiEvent.OnFieldFocusRequested(adapterDelegate.item.field.fieldId)
                )
            }

            // skipInitialValue drops the value emitted on subscribe, so only edits made after this
            // bind become events.
            textChanges()
                .skipInitialValue()
                .map(CompanyNameFieldValueChanged(adapterDelegate, this))
                .subscribe(editDealDataFieldsView.uiEvents)
                .addTo(disposables)
        }

        //bind title input label
        with(editFieldTitleValue) {
            // The title label follows the same visibility rule as the company label above.
            textChanges()
                .map { it.isNotEmpty() }
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { hasText ->
                    textFieldTitleLabel.visibility = if (hasText) View.VISIBLE else View.INVISIBLE
                }
                .addTo(disposables)
        }

        //bind title input
        with(editFieldTitleValue) {
            // The title follows the same write-only-on-difference rule as the company name, but
            // without focus handling.
            if (text.toString() != adapterDelegate.item.field.company?.title) {
                val oldText = text.toString()
                setText(adapterDelegate.item.field.company?.title)
                if (oldText.isNotEmpty()) {
                    setSelection(text.toString().length)
                }
            }

            // Only user edits after bind reach uiEvents, again because the initial value is
            // skipped.
            textChanges()
                .skipInitialValue()
                .map(TitleFieldValueChanged(adapterDelegate))
                .subscribe(editDealDataFieldsView.uiEvents)
                .addTo(disposables)
        }

        //bind primary icon
        textFieldPrimaryValue.setCompoundDrawablesRelativeWithIntrinsicBounds( // Drawable at the start:
            ContextCompat.getDrawable(
                adapterDelegate.context,
                if (adapterDelegate.item.field.company?.isPrimary == true) {
                    // The filled icon needs isPrimary to be exactly true; a false flag or a null
                    // company gets the empty icon.
                    R.drawable.ic_circle_check_full
                } else {
                    R.drawable.ic_circle_check_empty
                }
            ),
            null,
            null,
            null
        )
        // bind period view
        textFieldPeriodValue.text = adapterDelegate.item.field.company?.startDate?.takeIf { date ->
            date.isNotEmpty() && adapterDelegate.item.field.company?.isPresent == true
        }?.let {
            // This is reached only when the company is present and has a non-empty start date. The
            // text is the formatted start, a dash, then the present string; a start in March 2020
            // gives "Mar, 2020 — " followed by R.string.present. A present company with no start
            // date falls through to the branches below.
            StringBuilder()
                .apply {
                    adapterDelegate.item.field.company?.startDate?.takeIf {
                        it.isNotEmpty()
                    }?.let {
                        append(
                            dateFormat.format(getCalendarFromStringDate(it).time)
                        )
                        append(" — ")
                    }
                }
                .append(adapterDelegate.getString(R.string.present))
                .toString()
        } ?: if (adapterDelegate.item.field.company?.startDate?.isNotEmpty() == true
            && adapterDelegate.item.field.company?.endDate?.isNotEmpty() == true
        ) {
            // When both dates are set and the company is not present, formatting is left to
            // getShortFormattedDatesRange.
            getShortFormattedDatesRange(
                adapterDelegate.item.field.company?.startDate,
                adapterDelegate.item.field.company?.endDate
            )
        } else if ((adapterDelegate.item.field.company?.startDate?.isNotEmpty() == true)
            && (adapterDelegate.item.field.company?.endDate?.isNotEmpty() != true)
        ) {
            // With only a start date the end is open, for example "Mar, 2020 — ...".
            StringBuilder()
                .append(
                    dateFormat.format(getCalendarFromStringDate(adapterDelegate.item.field.company?.startDate).time)
                )
                .append(" — ...")
                .toString()
        } else if ((adapterDelegate.item.field.company?.startDate?.isNotEmpty() != true)
            && (adapterDelegate.item.field.company?.endDate?.isNotEmpty() == true)
        ) {
            // With only an end date the start is open, for example "... — Mar, 2020".
            StringBuilder()
                .append("... — ")
                .append(
                    dateFormat.format(getCalendarFromStringDate(adapterDelegate.item.field.company?.endDate).time)
                )
                .toString()
        } else if (adapterDelegate.item.field.company?.isPresent == true) {
            // With no dates the wording depends on isPresent; a null company lands on
            // R.string.no_dates_past.
            adapterDelegate.getString(R.string.no_dates_pres)
        } else {
            adapterDelegate.getString(R.string.no_dates_past)
        }

        with(viewInputContainer) {
            // A field with isEmptyGroup set hides the whole input area.
            visibility = if (adapterDelegate.item.field.isEmptyGroup) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }

        with(iconFieldDelete) {
            // The delete icon appears only on fields that allow multiples.
            visibility = if (adapterDelegate.item.field.multiples) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        with(textFieldAdd) {
            // The add link shows on a group's only row, even without multiples, or on the bottom
            // row of a multiples group. A three-row multiples group therefore shows it once, under
            // its last row.
            visibility = if (singleField || (someWhereBottomField && adapterDelegate.item.field.multiples)) {
                View.VISIBLE
            } else {
                View.GONE
            }

            // A row without a group has nowhere to add a company, so its click sends nothing.
            clicks()
                .map(GroupIdOrEmpty(adapterDelegate))
                .filter(GroupIdNotEmpty)
                .map(GroupIdToAddFieldClicked)
                .subscribe(editDealDataFieldsView.uiEvents)
                .addTo(disposables)
        }
    }
}

/**
 * Wires one company row. Listeners are attached once per view holder here, and CompanyFieldBinder
 * fills in per-item values on each bind.
 */
internal class CompanyFieldHolderBinder(
    private val editDealDataFieldsView: EditDealDataFieldsView,
    private val adapter: HeterogeneousAdapter
) : (AdapterDelegateViewHolder<EditDealDataFieldsView.CompanyFieldItem>) -> Unit {

    /**
     * View lookups and click listeners happen once per holder rather than per bind. The listeners
     * receive the view holder itself rather than a fixed item.
     */
    override fun invoke(viewHolder: AdapterDelegateViewHolder<EditDealDataFieldsView.CompanyFieldItem>) {
        val imageViewItemCompanyDealDataFieldDeleteAddress = viewHolder.findViewById<ImageView>(R.id.imageview_itemcompanydealdatafield_delete_address)
        val textViewItemCompanyDealDataFieldCompanyLabel = viewHolder.findViewById<TextView>(R.id.textview_itemcompanydealdatafield_company_label)
        val autoCompleteTextViewItemCompanyDealDataFieldCompanyValue = viewHolder.findViewById<AutoCompleteTextView>(R.id.autocompletetextview_itemcompanydealdatafield_company_value)
        val textViewItemCompanyDealDataFieldTitleLabel = viewHolder.findViewById<TextView>(R.id.textview_itemcompanydealdatafield_title_label)
        val editTextItemCompanyDealDataFieldTitleValue = viewHolder.findViewById<EditText>(R.id.edittext_itemcompanydealdatafield_title_value)
        val textViewItemCompanyDealDataFieldPrimaryValue = viewHolder.findViewById<TextView>(R.id.textview_itemcompanydealdatafield_primary_value)
        val textViewItemCompanyDealDataFieldPeriodValue = viewHolder.findViewById<TextView>(R.id.textview_itemcompanydealdatafield_period_value)
        val constraintLayoutItemCompanyDealDataFieldInputContainer = viewHolder.findViewById<View>(R.id.constraitlayout_itemcompanydealdatafield_input_container)
        val textViewItemCompanyDealDataFieldAddCompany = viewHolder.findViewById<TextView>(R.id.textview_itemcompanydealdatafield_add_company)
        // Locale.US keeps month abbreviations in English whatever the device locale, giving text
        // such as "Mar, 2020".
        val dateFormat = SimpleDateFormat("MMM, yyyy", Locale.US)
        textViewItemCompanyDealDataFieldPeriodValue.setOnClickListener(CompanyFieldPeriodClickListener(editDealDataFieldsView, viewHolder))
        imageViewItemCompanyDealDataFieldDeleteAddress.setOnClickListener(CompanyFieldDeleteClickListener(editDealDataFieldsView, viewHolder))
        textViewItemCompanyDealDataFieldPrimaryValue.setOnClickListener(CompanyFieldPrimaryValueClickListener(editDealDataFieldsView, viewHolder))
        // Picking a suggestion from the drop-down is handled by a listener built with this input
        // view.
        autoCompleteTextViewItemCompanyDealDataFieldCompanyValue.onItemClickListener = CompanyFieldCompanyNameDropdownListener(autoCompleteTextViewItemCompanyDealDataFieldCompanyValue)
        // Runs on every bind, so only state that varies per item belongs in CompanyFieldBinder.
        viewHolder.bind(CompanyFieldBinder(
            viewHolder, adapter, textViewItemCompanyDealDataFieldCompanyLabel, autoCompleteTextViewItemCompanyDealDataFieldCompanyValue,
            textViewItemCompanyDealDataFieldTitleLabel, editTextItemCompanyDealDataFieldTitleValue,
            textViewItemCompanyDealDataFieldPrimaryValue, textViewItemCompanyDealDataFieldPeriodValue,
            constraintLayoutItemCompanyDealDataFieldInputContainer, imageViewItemCompanyDealDataFieldDeleteAddress,
            textViewItemCompanyDealDataFieldAddCompany, editDealDataFieldsView, dateFormat))
    }
}
