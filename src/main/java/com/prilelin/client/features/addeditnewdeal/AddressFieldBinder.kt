/*
 * Keeps one address item's street, city, state and zip inputs in step with the item's model, and
 * reports typed changes through the view's uiEvents. Each bind first ends the previous
 * subscriptions, then writes the model values into the inputs, and only then subscribes to edits,
 * so its own writes are not reported back. Each input has two subscriptions: one sets its label's
 * visibility from whether the input has text, and one sends debounced edits to a handler for that
 * field. Only the street input can take focus and the soft keyboard back, when the model marks the
 * field as focused.
 */
package com.prilelin.client.features.addeditnewdeal

import android.view.View
import android.view.showSoftKeyboard
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.jakewharton.rxbinding3.widget.textChanges
import com.prilelin.client.common.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import java.util.concurrent.TimeUnit
import com.prilelin.client.domain.entities.address

/**
 * Fills one address item on each bind. Every call replaces the subscriptions of the previous bind,
 * which are held in the view's disposeBag.
 */
internal class AddressFieldBinder(
    private val textFieldModifier: TextView,
    private val holder: AdapterDelegateViewHolder<AddEditNewDealView.AddressFieldItem>,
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
    private val addEditView: AddEditNewDealView
) : (List<Any>) -> Unit {
    /**
     * Holds the current bind's subscriptions. The first set is never added to disposeBag and is
     * simply disposed on the first bind.
     */
    private var bindDisposables = CompositeDisposable()

    /**
     * payloads is not read, so every call, full or partial, rebinds all views and subscriptions.
     */
    override fun invoke(payloads: List<Any>) {
        // The old set is removed from disposeBag and then disposed. This stops its listeners, so
        // binding a reused holder again does not stack duplicate label updates and change events.
        addEditView.disposeBag.delete(bindDisposables)
        bindDisposables.dispose()
        // The new set is also registered in disposeBag, so disposing the bag ends this bind's
        // subscriptions too.
        bindDisposables = CompositeDisposable().also { addEditView.disposeBag.add(it) }
        textFieldModifier.text = holder.item.field.modifier.capitalize()
        // The modifier group and the plain label show in opposite cases: multiples shows the
        // modifier, and otherwise the field name shows.
        groupFieldModifier.visibility = if (holder.item.field.multiples) View.VISIBLE else View.GONE
        textFieldLabel.apply {
            text = holder.item.field.fieldName.capitalize()
            visibility = if (!holder.item.field.multiples) View.VISIBLE else View.GONE
        }

        //STREET
        editFieldStreetValue.textChanges()
            .map(NonEmptyText)
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(TextVisibilitySetter(textFieldStreetLabel))
            .addTo(bindDisposables)

        // Text is written only when it differs from the model. A null address or street never
        // equals the input's text, and setText(null) leaves the input empty.
        if (editFieldStreetValue.text.toString() != holder.item.field.address?.street) {
            with(editFieldStreetValue) {
                // Read before setText: the cursor moves to the end of the new text only if the
                // input already held text.
                val hasText = text.toString().isNotEmpty()
                setText(holder.item.field.address?.street)
                if (hasText) {
                    setSelection(text.toString().length)
                }
            }
        } else if (holder.item.field.isFocused) {
            // Focus is restored only when the street already matches the model. A bind that
            // rewrote the text skips this branch.
            editFieldStreetValue.apply {
                requestFocus()
                showSoftKeyboard()
            }
            // After focusing, the view gets OnFieldFocusRequested with this field's id.
            addEditView.uiEvents.accept(
                AddEditNewDealView.UiEvent.OnFieldFocusRequested(holder.item.field.fieldId)
            )
        }

        // Subscribed after the setText above, so writing the model value is not echoed back as a
        // user edit. The debounce sends only after 300 ms without typing, and the value returns to
        // the main thread before it is sent.
        editFieldStreetValue.textChanges().skipInitialValue()
            .map(CharSequenceToString)
            .debounce(300, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(StreetFieldChangeListener(addEditView, holder))
            .addTo(bindDisposables)


        //CITY
        editFieldCityValue.textChanges()
            .map(NonEmptyTextSecond)
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(TextVisibilitySetterSecond(textFieldCityLabel))
            .addTo(bindDisposables)

        // Same write-if-different rule as the street, but the city never requests focus.
        if (editFieldCityValue.text.toString() != holder.item.field.address?.city) {
            with(editFieldCityValue) {
                val hasText = text.toString().isNotEmpty()
                setText(holder.item.field.address?.city)
                if (hasText) {
                    setSelection(text.toString().length)
                }
            }
        }

        // As with the street, this is subscribed after the write and skips the initial value, so
        // only later edits reach CityFieldChangeListener.
        editFieldCityValue.textChanges().skipInitialValue()
            .map(CharSequenceToStringSecond)
            .debounce(300, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(CityFieldChangeListener(addEditView, holder))
            .addTo(bindDisposables)


        //STATE
        editFieldStateValue.textChanges()
            .map(NonEmptyTextThird)
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(TextVisibilitySetterThird(textFieldStateLabel))
            .addTo(bindDisposables)

        // Same write-if-different rule for the state.
        if (editFieldStateValue.text.toString() != holder.item.field.address?.state) {
            with(editFieldStateValue) {
                val hasText = text.toString().isNotEmpty()
                setText(holder.item.field.address?.state)
                if (hasText) {
                    setSelection(text.toString().length)
                }
            }
        }

        // Only edits made after the write reach StateFieldChangedHandler.
        editFieldStateValue.textChanges().skipInitialValue()
            .map(CharSequenceToStringThird)
            .debounce(300, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(StateFieldChangedHandler(addEditView, holder))
            .addTo(bindDisposables)


        //ZIP
        editFieldZipValue.textChanges()
            .map(ZipHasTextPredicate)
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ZipLabelVisibility(textFieldZipLabel))
            .addTo(bindDisposables)

        // Same write-if-different rule for the zip.
        if (editFieldZipValue.text.toString() != holder.item.field.address?.zip) {
            with(editFieldZipValue) {
                val hasText = text.toString().isNotEmpty()
                setText(holder.item.field.address?.zip)
                if (hasText) {
                    setSelection(text.toString().length)
                }
            }
        }

        // Only edits made after the write reach ZipFieldChangedHandler.
        editFieldZipValue.textChanges().skipInitialValue()
            .map(ZipInputMapper)
            .debounce(300, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ZipFieldChangedHandler(addEditView, holder))
            .addTo(bindDisposables)

        // let runs on the nullable country, so both null and empty show the please_select string.
        textFieldCountryValue.text = holder.item.field.address?.country.let {
            if(it.isNullOrEmpty()) {
                holder.context.getString(R.string.please_select)
            } else it
        }

        // isEmptyGroup hides the whole input container.
        viewInputContainer.visibility =
            if (holder.item.field.isEmptyGroup) View.GONE else View.VISIBLE
        // The delete icon follows the same multiples rule as the modifier group.
        iconFieldDelete.visibility =
            if (holder.item.field.multiples) View.VISIBLE else View.GONE
    }
}
