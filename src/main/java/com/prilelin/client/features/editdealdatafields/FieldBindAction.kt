/*
 * Binds one editable field row each time the adapter binds its holder. It picks a border shape
 * from the neighbouring rows' groups, fills the modifier, label, hint and value, sets input type
 * and filters by field kind, and wires two text-change streams. One stream toggles the label, and
 * the other sends debounced edits as TextFieldChanged through fieldsView.uiEvents. Both
 * subscriptions go into fieldsView.disposeBag and into bindDisposables, so the next bind can drop
 * them.
 */
package com.prilelin.client.features.editdealdatafields

import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.showSoftKeyboard
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.jakewharton.rxbinding3.view.visibility
import com.jakewharton.rxbinding3.widget.textChanges
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.ui.NimbleInputFilter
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

internal class FieldBindAction(
    private val holder: AdapterDelegateViewHolder<EditDealDataFieldsView.EditableFieldItem>,
    private val adapter: HeterogeneousAdapter,
    private val modifierView: TextView,
    private val labelView: TextView,
    private val valueEditText: EditText,
    private val deleteIcon: ImageView,
    private val inputContainer: View,
    private val fieldsView: EditDealDataFieldsView
) : (List<Any>) -> Unit {

    /**
     * Subscriptions from the latest bind, so the next bind removes exactly these from the shared
     * disposeBag.
     */
    private val bindDisposables = mutableListOf<Disposable>()

    override fun invoke(list: List<Any>) {
        // Removing them from the CompositeDisposable disposes them; otherwise each rebind would
        // stack more listeners on the same EditText and send duplicate events.
        bindDisposables.forEach { fieldsView.disposeBag.remove(it) }
        bindDisposables.clear()

        val itemPosition = holder.adapterPosition
        val items = adapter.items
        val groupId = holder.item.field.groupId

        val prevItem = items.getOrNull(itemPosition - 1)
        val nextItem = items.getOrNull(itemPosition + 1)

        // The border shape depends on whether the neighbouring items belong to the same group
        val isFirstItem = itemPosition == 0 ||
                (prevItem is EditDealDataFieldsView.DealDataFieldItem && prevItem.field.groupId != groupId)
        val isLastItem = itemPosition == items.size - 1 ||
                (nextItem is EditDealDataFieldsView.DealDataFieldItem && nextItem.field.groupId != groupId)

        // Example: A(g1), B(g1) and C(g2) sit at positions 0 to 2. B has the same group before it
        // and another group after, so only isLastItem holds and B gets the bottom shape. A
        // neighbour that is not a DealDataFieldItem does not end a group.
        val resId = when {
            isFirstItem && isLastItem -> R.drawable.background_rounded_full_bordered
            isFirstItem -> R.drawable.background_rounded_top_bordered
            isLastItem -> R.drawable.background_rounded_botom_bordered
            else -> R.drawable.background_sides_bordered
        }
        holder.itemView.background = ContextCompat.getDrawable(holder.context, resId)

        // Falls back to the field name for social groups and to empty otherwise; the visibility
        // below uses the same two conditions.
        modifierView.text = when {
            holder.item.field.modifier.isNotEmpty() -> holder.item.field.modifier
            holder.item.field.isSocialGroup -> holder.item.field.fieldName
            else -> ""
        }
            .capitalize()

        modifierView.visibility = if (
            holder.item.field.modifier.isNotEmpty()
            || holder.item.field.isSocialGroup)
            View.VISIBLE else View.GONE

        // Modifier "work" and name "phone" give "Work Phone"; with no modifier only the
        // capitalised name is left. The hint below is built the same way.
        labelView.text = holder.item.field.modifier
            .takeIf { it.isNotEmpty() }
            ?.plus(" ")
            ?.capitalize()
            .orEmpty() + holder.item.field.fieldName.capitalize()

        // textChanges emits the current text at once, so visibility is set on bind;
        // distinctUntilChanged touches the view only when FieldTextPredicate's result flips.
        valueEditText.textChanges()
            .map(FieldTextPredicate(holder))
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(labelView.visibility())
            .addTo(fieldsView.disposeBag)
            .also { bindDisposables.add(it) }

        // Input type is reset only when the shown text differs from the model or the model value
        // is empty.
        if (valueEditText.text.toString() != holder.item.field.formattedValue
            || holder.item.field.formattedValue.isEmpty()) {
            valueEditText.inputType = when {
                holder.item.isDigit -> InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER
                holder.item.isLongText -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                else -> InputType.TYPE_CLASS_TEXT
            }
        }

        // Reassigned on every bind, so a recycled EditText drops the previous field's filters; a
        // birthday takes up to 10 characters from digits and . / -.
        valueEditText.filters = when {
            holder.item.field.isBirthdayField -> arrayOf(
                InputFilter.LengthFilter(10),
                NimbleInputFilter("0123456789./-")
            )
            holder.item.field.isDomainField -> arrayOf(
                NimbleInputFilter("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-")
            )
            holder.item.field.isSkypeField -> arrayOf(
                NimbleInputFilter("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-_")
            )
            holder.item.isShortText -> arrayOf(InputFilter.LengthFilter(500))
            else -> arrayOf(InputFilter.LengthFilter(Int.MAX_VALUE))
        }

        valueEditText.hint = holder.item.field.modifier
            .takeIf { it.isNotEmpty() }
            ?.plus(" ")
            ?.capitalize()
            .orEmpty() + holder.item.field.fieldName.capitalize()

        // Writes the model value only when it differs, so a row whose text already matches keeps
        // its text and cursor.
        if (valueEditText.text.toString() != holder.item.field.formattedValue
        ) {
            val currentValue = valueEditText.text.toString()
            valueEditText.setText(holder.item.field.formattedValue)
            if (currentValue.isNotEmpty()) {
                // Keep the cursor at the end of the new text
                valueEditText.setSelection(valueEditText.text.toString().length)
            }
        } else if (holder.item.field.isFocused) {
            // Focus and keyboard are handled only when the text already matches; then the view
            // reports OnFieldFocusRequested for this field.
            valueEditText.requestFocus()
            valueEditText.showSoftKeyboard()
            fieldsView.uiEvents.accept(
                EditDealDataFieldsView
                    .UiEvent
                    .OnFieldFocusRequested(holder.item.field.fieldId)
            )
        }

        // skipInitialValue stops the bind from reporting the current text as an edit. Debounce
        // turns quick typing of "abc" into one event with "abc", and observeOn moves delivery from
        // the debounce timer thread back to the main thread.
        valueEditText.textChanges()
            .skipInitialValue()
            .map(CharSequenceToString)
            .debounce(300, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(TextFieldChangeHandler(fieldsView, holder))
            .addTo(fieldsView.disposeBag)
            .also { bindDisposables.add(it) }

        deleteIcon.visibility = if (holder.item.field.multiples || holder.item.field.isSkypeGroup) View.VISIBLE else View.GONE
        // An empty group hides the input container.
        inputContainer.visibility = if (holder.item.field.isEmptyGroup) View.GONE else View.VISIBLE
    }
}
