/*
 * Binds one editable deal-field row in an adapter delegate. Click listeners are set once per view
 * holder, and the bind block refreshes the labels, input type, filters, hint, text and visibility
 * for whichever item the holder now shows. User actions and debounced edits leave as UiEvent
 * values through dealView.uiEvents, each carrying the bound field's id. Rx subscriptions made in a
 * bind go into dealView.disposeBag and are removed from it at the start of the next bind, so one
 * holder never keeps two live watchers on its EditText.
 */
package com.prilelin.client.features.addeditnewdeal

import android.annotation.SuppressLint
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.showSoftKeyboard
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.jakewharton.rxbinding3.view.visibility
import com.jakewharton.rxbinding3.widget.textChanges
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.ui.NimbleInputFilter
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealView.EditableFieldItem
import com.prilelin.client.features.addeditnewdeal.AddEditNewDealView.UiEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo

import java.util.concurrent.TimeUnit
import com.prilelin.client.domain.entities.formattedValue
import com.prilelin.client.domain.entities.isBirthdayField
import com.prilelin.client.domain.entities.isDomainField
import com.prilelin.client.domain.entities.isSkypeField
import com.prilelin.client.domain.entities.isSkypeGroup
import com.prilelin.client.domain.entities.isSocialGroup

/**
 * Invoked once per created view holder. The view lookups and listeners below run only then, while
 * the bind block runs again on every rebind.
 */
internal class EditableFieldBinder(private val dealView : AddEditNewDealView) : (AdapterDelegateViewHolder<EditableFieldItem>) -> Unit {
    @SuppressLint("SetTextI18n")
    override fun invoke(adapterDelegate: AdapterDelegateViewHolder<EditableFieldItem>) {
        val textFieldModifier = adapterDelegate.findViewById<TextView>(R.id.textview_itemeditdealdatafield_value_modifier)
        val textFieldLabel = adapterDelegate.findViewById<TextView>(R.id.textview_itemeditdealdatafield_label)
        val editFieldValue = adapterDelegate.findViewById<EditText>(R.id.edittext_itemeditdealdatafield_value)
        val iconFieldDelete = adapterDelegate.findViewById<ImageView>(R.id.imageview_itemeditdealdatafield_delete_field)
        val viewInputContainer = adapterDelegate.findViewById<View>(R.id.constraitlayout_itemeditdealdatafield_input_container)
        val textAddField = adapterDelegate.findViewById<TextView>(R.id.textview_itemeditdealdatafield_add_field)
        // The listeners read adapterDelegate.item when tapped, not when set, so they follow the
        // item the holder is bound to.
        textFieldModifier.setOnClickListener {
            dealView.uiEvents.accept(UiEvent.ShowFieldModifiersClicked(adapterDelegate.item.field.fieldId))
        }
        iconFieldDelete.setOnClickListener {
            dealView.uiEvents.accept(UiEvent.DeleteFieldClicked(adapterDelegate.item.field.fieldId))
        }
        textAddField.setOnClickListener {
            // A field without a groupId sends nothing when the add link is tapped.
            adapterDelegate.item.field.groupId?.let { groupId ->
                dealView.uiEvents.accept(UiEvent.AddFieldClicked(groupId))
            }
        }

        // Subscriptions of the current bind, released before the holder binds again.
        var labelVisibilityDisposable: Disposable? = null
        var textChangesDisposable: Disposable? = null

        adapterDelegate.bind {
            // Removing a subscription from the CompositeDisposable also disposes it, which stops
            // the previous item's watchers.
            labelVisibilityDisposable?.let { dealView.disposeBag.remove(it) }
            textChangesDisposable?.let { dealView.disposeBag.remove(it) }
            // A non-empty modifier wins, then a social-group field's own name, else empty text.
            // For example, modifier "work" shows "Work".
            textFieldModifier.text = (when {
                adapterDelegate.item.field.modifier.isNotEmpty() -> adapterDelegate.item.field.modifier
                adapterDelegate.item.field.isSocialGroup -> adapterDelegate.item.field.fieldName
                else -> ""
            }).capitalize()
            textFieldModifier.visibility = when {
                adapterDelegate.item.field.modifier.isNotEmpty() -> View.VISIBLE
                adapterDelegate.item.field.isSocialGroup -> View.VISIBLE
                else -> View.GONE
            }
            // Modifier "work" and name "phone" give "Work Phone". An empty modifier leaves just
            // "Phone".
            textFieldLabel.text = (if (adapterDelegate.item.field.modifier.isNullOrEmpty()) "" else "${adapterDelegate.item.field.modifier} ".capitalize()) +
                    adapterDelegate.item.field.fieldName.capitalize()

            // The floating label is shown only while a value is typed and no modifier label takes its place
            labelVisibilityDisposable = editFieldValue.textChanges().map <Boolean> { inputValue ->
                inputValue.isNotEmpty() && adapterDelegate.item.field.modifier.isNullOrEmpty() && !adapterDelegate.item.field.isSocialGroup
            }.distinctUntilChanged().observeOn(AndroidSchedulers.mainThread()).subscribe(textFieldLabel.visibility()).addTo(dealView.disposeBag)

            // Digit fields get a decimal number keyboard, long text gets multi-line, and any other
            // field gets plain text. The type is left alone when the shown text already equals a
            // non-empty value.
            if (editFieldValue.text.toString() != adapterDelegate.item.field.formattedValue || adapterDelegate.item.field.formattedValue.isEmpty()) {
                when {
                    adapterDelegate.item.isDigit -> {
                        InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    }
                    adapterDelegate.item.isLongText -> {
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    }
                    else -> {
                        InputType.TYPE_CLASS_TEXT
                    }
                }.let { inputType : Int ->
                    editFieldValue.inputType = inputType
                }
            }
            // Filters are replaced on every bind, so a recycled holder drops the previous field's
            // limits. Birthday accepts up to 10 characters, short text 500, and other text is
            // effectively unlimited.
            editFieldValue.filters = when {
                adapterDelegate.item.field.isBirthdayField -> {
                    arrayOf(InputFilter.LengthFilter(10), NimbleInputFilter("0123456789./-"))
                }
                adapterDelegate.item.field.isDomainField -> {
                    arrayOf(NimbleInputFilter("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-"))
                }
                adapterDelegate.item.field.isSkypeField -> {
                    arrayOf(NimbleInputFilter("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-_"))
                }
                adapterDelegate.item.isShortText -> {
                    arrayOf(InputFilter.LengthFilter(500))
                }
                else -> arrayOf(InputFilter.LengthFilter(Integer.MAX_VALUE))
            }
            // The hint mirrors the label, so the field's name stays visible while the box is
            // empty.
            editFieldValue.hint = (if (adapterDelegate.item.field.modifier.isNullOrEmpty()) "" else "${adapterDelegate.item.field.modifier} ".capitalize()) +
                    adapterDelegate.item.field.fieldName.capitalize()
            // The text is written only when it differs, which leaves the caret alone while the
            // user's typing already matches the model. This runs before the text-change
            // subscription below exists, so it sends no TextFieldChanged back, while the
            // label-visibility watcher above still sees it.
            if (editFieldValue.text.toString() != adapterDelegate.item.field.formattedValue) {
                val previousValue: String = editFieldValue.text.toString()
                editFieldValue.setText(adapterDelegate.item.field.formattedValue)
                // After a non-empty text is replaced, the caret moves to the end. Filling an empty
                // box keeps the default caret position.
                if (previousValue.isNotEmpty()) editFieldValue.setSelection(editFieldValue.text.toString().length)
            } else if(adapterDelegate.item.field.isFocused){
                editFieldValue.requestFocus()
                editFieldValue.showSoftKeyboard()
                dealView.uiEvents.accept(AddEditNewDealView.UiEvent.OnFieldFocusRequested(adapterDelegate.item.field.fieldId))
            }
            // skipInitialValue drops the value emitted on subscribe, and debounce sends only the
            // text left after 300 ms without changes. Debounce emits on RxJava's computation
            // scheduler by default, so the text is moved back to the main thread before it is sent.
            textChangesDisposable = editFieldValue.textChanges().skipInitialValue().map { it.toString() }.debounce(300, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                dealView.uiEvents.accept(UiEvent.TextFieldChanged(adapterDelegate.item.field.fieldId, it))
            }.addTo(dealView.disposeBag)
            // The delete icon shows for fields that allow multiples or are in the Skype group.
            iconFieldDelete.visibility = if (adapterDelegate.item.field.multiples || adapterDelegate.item.field.isSkypeGroup) View.VISIBLE else View.GONE
            // An empty-group row hides its input container, and the rest of the row keeps what was
            // set above.
            viewInputContainer.visibility = if (adapterDelegate.item.field.isEmptyGroup) View.GONE else View.VISIBLE
        }
    }
}
