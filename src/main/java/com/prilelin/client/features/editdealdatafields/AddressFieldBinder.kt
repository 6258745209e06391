/*
 * Fills one address row of the deal-data edit list and wires its four text inputs back to the
 * screen. AddressFieldBinder is called with the payload list on every bind. It picks a border
 * shape from the row's neighbours and sets the labels and visibilities. It then syncs street,
 * city, state and zip with the item's address and subscribes to their edits. All subscriptions of
 * one bind sit in a single CompositeDisposable inside the view's disposeBag, and the next bind
 * replaces it.
 */
package com.prilelin.client.features.editdealdatafields

import android.view.View
import android.view.showSoftKeyboard
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.jakewharton.rxbinding3.widget.textChanges
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import java.util.concurrent.TimeUnit
import com.prilelin.client.domain.entities.address

/**
 * Holds the already-found child views of one row holder, so each bind only sets values and
 * subscriptions without looking views up again.
 */
internal class AddressFieldBinder(
    private val adapterDelegate: AdapterDelegateViewHolder<EditDealDataFieldsView.AddressFieldItem>,
    private val adapter: HeterogeneousAdapter,
    private val textFieldModifier: TextView,
    private val groupFieldModifier: Group,
    private val textFieldLabel: TextView,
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
    private val iconFieldDelete: ImageView,
    private val editDealDataFieldsView: EditDealDataFieldsView
) : (List<Any>) -> Unit {
    /**
     * Subscriptions made by the latest bind; null before the first bind, so the first call has
     * nothing to release.
     */
    private var bindDisposables: CompositeDisposable? = null

    /**
     * Runs on every bind. Each run releases the subscriptions of the previous run and adds new ones
     * to the view's disposeBag, where they live until that bag is cleared or the next bind.
     */
    override fun invoke(payloads: List<Any>) {
        // CompositeDisposable.remove also disposes what it removes. Without this, a recycled row's
        // EditTexts would keep reporting edits through listeners that were built for the row's
        // previous bind.
        bindDisposables?.let { editDealDataFieldsView.disposeBag.remove(it) }
        val disposables = CompositeDisposable()
        bindDisposables = disposables
        editDealDataFieldsView.disposeBag.add(disposables)
        // The item opens or closes a group when it sits at the list edge or its neighbour belongs to another group
        val topBound = adapterDelegate.adapterPosition == 0 || ((adapter.items.getOrNull(adapterDelegate.adapterPosition - 1) as? EditDealDataFieldsView.DealDataFieldItem)
            ?.let { it.field.groupId != adapterDelegate.item.field.groupId } ?: false)
        // Example: the items are A and B in group 1, then C in group 2. B has the same group above
        // it and another group below it, so only bottomBound is true. A neighbour that is not a
        // DealDataFieldItem turns the cast into null, and the bound is then false.
        val bottomBound = adapterDelegate.adapterPosition == adapter.items.size - 1 ||
            ((adapter.items.getOrNull(adapterDelegate.adapterPosition + 1) as? EditDealDataFieldsView.DealDataFieldItem)
                ?.let { it.field.groupId != adapterDelegate.item.field.groupId } ?: false)

        // Full rounding for a single-item group, top or bottom rounding at a group edge, and side
        // borders only in the middle.
        adapterDelegate.itemView.background = ContextCompat.getDrawable(
            adapterDelegate.context,
            if (topBound && bottomBound) R.drawable.background_rounded_full_bordered
            else if (topBound) R.drawable.background_rounded_top_bordered
            else if (bottomBound) R.drawable.background_rounded_botom_bordered
            else R.drawable.background_sides_bordered
        )

        textFieldModifier.text = adapterDelegate.item.field.modifier.capitalize()
        // Here multiples swaps the plain label for the modifier group, and at the end it also
        // shows the delete icon.
        groupFieldModifier.visibility = if (adapterDelegate.item.field.multiples) View.VISIBLE else View.GONE
        textFieldLabel.text = adapterDelegate.item.field.fieldName.capitalize()
        textFieldLabel.visibility = if (!adapterDelegate.item.field.multiples) View.VISIBLE else View.GONE

        // textChanges emits the current text on subscription, so the small label is set at once.
        // This subscription comes before setText, so it also follows the value written just below;
        // distinctUntilChanged skips repeats.
        editFieldStreetValue.textChanges()
            .map { it?.toString().orEmpty() }
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { value ->
                textFieldStreetLabel.visibility = if (value.isBlank()) View.GONE else View.VISIBLE
            }
            .addTo(disposables)

        // If address or street is null, a String is compared with null, so the two always differ
        // and setText runs with null on that bind.
        if (editFieldStreetValue.text.toString() != adapterDelegate.item.field.address?.street) {
            val previousText = editFieldStreetValue.text.toString()
            editFieldStreetValue.setText(adapterDelegate.item.field.address?.street)
            // Example: a recycled row showing "Elm" is set to "Main", and the cursor moves to
            // index 4, the end. A field that was empty before keeps the cursor that setText
            // leaves.
            if (previousText.isNotEmpty()) editFieldStreetValue.setSelection(editFieldStreetValue.text.toString().length)
        }
        else {
            // Focus is only requested when the text already matched and nothing was rewritten. The
            // view is then told through OnFieldFocusRequested, carrying the field id.
            if (adapterDelegate.item.field.isFocused) {
                editFieldStreetValue.requestFocus()
                editFieldStreetValue.showSoftKeyboard()
                editDealDataFieldsView.uiEvents.accept(EditDealDataFieldsView.UiEvent.OnFieldFocusRequested(adapterDelegate.item.field.fieldId))
            }
        }

        // This subscribes after setText, and skipInitialValue drops the current text, so only user
        // edits are reported. The 300 ms debounce turns quick typing of "Main" into one event
        // carrying "Main". debounce emits on RxJava's computation scheduler, so the value is moved
        // back to the main thread before it is sent.
        editFieldStreetValue.textChanges()
            .skipInitialValue()
            .map { it?.toString().orEmpty() }
            .debounce(300, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(StreetValueChangedListener(editDealDataFieldsView, adapterDelegate))
            .addTo(disposables)

        // City, state and zip follow the street order: label watcher first, then the sync with the
        // item, then a debounced edit stream. Focus handling exists only for street.
        editFieldCityValue.textChanges()
            .map { it?.toString().orEmpty() }
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                textFieldCityLabel.visibility = if (it.isNullOrBlank()) View.GONE else View.VISIBLE
            }
            .addTo(disposables)

        // Same sync rule as street: a null city always counts as different, and the cursor moves
        // to the end only if the field had text before.
        if (editFieldCityValue.text.toString() != adapterDelegate.item.field.address?.city) {
            val previousText = editFieldCityValue.text.toString()
            editFieldCityValue.setText(adapterDelegate.item.field.address?.city)
            if (previousText.isNotEmpty()) editFieldCityValue.setSelection(editFieldCityValue.text.toString().length)
        }

        // Since the subscription follows setText and skips the initial value, the value just
        // written is not sent back as an edit.
        editFieldCityValue.textChanges()
            .skipInitialValue()
            .map { it?.toString().orEmpty() }
            .debounce(300, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(CityValueChangedListener(editDealDataFieldsView, adapterDelegate))
            .addTo(disposables)

        editFieldStateValue.textChanges()
            .map { it?.toString().orEmpty() }
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                textFieldStateLabel.visibility = if (it.isNullOrBlank()) View.GONE else View.VISIBLE
            }
            .addTo(disposables)

        if (editFieldStateValue.text.toString() != adapterDelegate.item.field.address?.state) {
            val previousText = editFieldStateValue.text.toString()
            editFieldStateValue.setText(adapterDelegate.item.field.address?.state)
            if (previousText.isNotEmpty()) editFieldStateValue.setSelection(editFieldStateValue.text.toString().length)
        }

        editFieldStateValue.textChanges()
            .skipInitialValue()
            .map { it?.toString().orEmpty() }
            .debounce(300, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(StateValueChangedListener(editDealDataFieldsView, adapterDelegate))
            .addTo(disposables)

        editFieldZipValue.textChanges()
            .map { it?.toString().orEmpty() }
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                textFieldZipLabel.visibility = if (it.isNullOrBlank()) View.GONE else View.VISIBLE
            }
            .addTo(disposables)

        if (editFieldZipValue.text.toString() != adapterDelegate.item.field.address?.zip) {
            val previousText = editFieldZipValue.text.toString()
            editFieldZipValue.setText(adapterDelegate.item.field.address?.zip)
            if (previousText.isNotEmpty()) editFieldZipValue.setSelection(editFieldZipValue.text.toString().length)
        }

        editFieldZipValue.textChanges()
            .skipInitialValue()
            .map { it?.toString().orEmpty() }
            .debounce(300, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ZipValueChangedListener(editDealDataFieldsView, adapterDelegate))
            .addTo(disposables)

        // Country is shown read-only. A null or empty country falls back to the please_select
        // text.
        textFieldCountryValue.text = adapterDelegate.item.field.address?.country
            ?.takeIf { it.isNotEmpty() }
            ?: adapterDelegate.context.getString(R.string.please_select)

        // An item flagged isEmptyGroup keeps its border and header but hides the whole input
        // block.
        viewInputContainer.visibility = if (!adapterDelegate.item.field.isEmptyGroup) View.VISIBLE else View.GONE
        iconFieldDelete.visibility = if (!adapterDelegate.item.field.multiples) View.GONE else View.VISIBLE
    }
}
