/*
 * Binds one editable contact-data row in a heterogeneous list. It first reads the neighbouring
 * adapter items to find where the row sits in its group (first, second, last or alone). From that
 * it picks the rounded background, icon, title, label, hint, input type, filters and the add,
 * delete and change-primary controls. Two Rx subscriptions live in the page view's dispose bag:
 * one shows the label while the input has text, and one reports debounced edits as
 * TextFieldChanged events. The tag that takesBoundValue keeps on the EditText holds the last
 * written field id and value, so a rebind does not overwrite text being typed.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.content.getDataFieldIcon
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.getCustomFieldLogoResourceId
import android.view.showSoftKeyboard
import android.view.visibility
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
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageView.AvatarFieldItem
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageView.ContactDataFieldItem
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageView.EditableFieldItem
import com.prilelin.client.features.addeditcontact.datapage.AddEditContactDataPageView.UiEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo

import java.util.concurrent.TimeUnit

import kotlinx.capitalizeFirst
import com.prilelin.client.domain.entities.isEditable
import com.prilelin.client.domain.entities.isSocialGroup
import com.prilelin.client.domain.entities.isSkypeGroup
import com.prilelin.client.domain.entities.isContactInfoGroup
import com.prilelin.client.domain.entities.isBirthdayField
import com.prilelin.client.domain.entities.isDomainField
import com.prilelin.client.domain.entities.isSkypeField
import com.prilelin.client.domain.entities.formattedValue
import com.prilelin.client.domain.entities.showGroupLogo

/**
 * Instances are called as the holder's bind function, and their fields carry subscription state
 * from one bind of the row to the next.
 */
class EditableFieldBinding(
	private val adapter: HeterogeneousAdapter,
	private val holder: AdapterDelegateViewHolder<EditableFieldItem>,
	private val iconFieldType: ImageView,
	private val textFieldTitle: TextView,
	private val textFieldModifier: TextView,
	private val textFieldLabel: TextView,
	private val textFieldPrimaryLabel: TextView,
	private val editFieldValue: EditText,
	private val iconFieldDelete: ImageView,
	private val viewInputContainer: View,
	private val textFieldAdd: TextView,
	private val textFieldChangePrimary: TextView,
	private val pageView: AddEditContactDataPageView
) : Function1<List<Any>, Unit> {

	/**
	 * Removed from the dispose bag before each new subscription, so repeated binds do not stack
	 * label observers on the same input.
	 */
	private var labelDisposable: Disposable? = null
	/**
	 * Kept across rebinds while it is live and textFieldId still matches the bound field.
	 */
	private var textDisposable: Disposable? = null
	private var textFieldId: String? = null

	override fun invoke(payloads: List<Any>) {
		// getOrNull returns null at position 0, so the first row never counts as following an
		// avatar or an empty group.
		val showLineAvatar = adapter.items.getOrNull(holder.adapterPosition - 1) is AvatarFieldItem
		val showEmptyDivider = adapter.items.getOrNull(holder.adapterPosition - 1) is ContactDataFieldItem
			&& (adapter.items.getOrNull(holder.adapterPosition - 1) as ContactDataFieldItem).field.isEmptyGroup
		// The previous item belongs to another group (or this is the first item)
		val firstOfGroup = holder.adapterPosition == 0
			|| adapter.items.getOrNull(holder.adapterPosition - 1)
			.let { it is ContactDataFieldItem && it.field.groupId != holder.item.field.groupId }
		// The previous item is in the same group, the one before it is not or there is none
		val secondOfGroup = adapter.items.getOrNull(holder.adapterPosition - 1)
			.let { it is ContactDataFieldItem && it.field.groupId == holder.item.field.groupId }
			&& (holder.adapterPosition == 1 || adapter.items.getOrNull(holder.adapterPosition - 2)
			.let { it is ContactDataFieldItem && it.field.groupId != holder.item.field.groupId })
		// True at the end of the list, or when the next item is not a ContactDataFieldItem (the
		// cast yields null, which differs from the group id) or belongs to another group; for
		// groups A, A, B the second A row is last.
		val lastOfGroup = holder.adapterPosition == adapter.items.size - 1
			|| (adapter.items.getOrNull(holder.adapterPosition + 1) as? ContactDataFieldItem)?.field?.groupId !=
			holder.item.field.groupId
		val singleInGroup = firstOfGroup && lastOfGroup
		// Only the last of consecutive rows with the same field name offers "add": with rows
		// phone, phone, email, only the second phone row does.
		val showAdd = holder.item.field.multiples &&
			((adapter.items.getOrNull(holder.bindingAdapterPosition + 1) as? EditableFieldItem)?.field?.name != holder.item.field.name
				|| adapter.items.getOrNull(holder.bindingAdapterPosition + 1) !is EditableFieldItem)

		with(holder.itemView) {
			// Singles are fully rounded, first rows top-rounded, last rows bottom-rounded and
			// middle rows side-bordered, so a group draws as one card; single is tested first
			// because it is also first and last.
			background = if (singleInGroup) {
				ContextCompat.getDrawable(context, R.drawable.background_rounded_full_bordered)
			} else if (firstOfGroup) {
				ContextCompat.getDrawable(context, R.drawable.background_rounded_top_bordered)
			} else if (lastOfGroup) {
				ContextCompat.getDrawable(context, R.drawable.background_rounded_botom_bordered)
			} else {
				ContextCompat.getDrawable(context, R.drawable.background_sides_bordered)
			}
		}

		// INVISIBLE keeps the icon's space on later rows so values line up, while GONE drops it
		// for the header row of an empty group with more rows.
		iconFieldType.visibility = when {
			firstOfGroup && holder.item.field.isEmptyGroup && !singleInGroup -> View.GONE
			singleInGroup || firstOfGroup || showLineAvatar || (secondOfGroup && showEmptyDivider) -> View.VISIBLE
			else -> View.INVISIBLE
		}
		// With no logo resource or no group name, the drawable is null and setImageDrawable clears
		// any icon left by an earlier bind.
		val imageDrawable = if (holder.item.field.showGroupLogo) {
			val iconResourceId = iconFieldType.getCustomFieldLogoResourceId(holder.item.field.groupLogoId.orEmpty())
			if (iconResourceId != null) {
				ContextCompat.getDrawable(iconFieldType.context, iconResourceId)
			} else null
		} else {
			holder.item.field.groupName?.let { iconFieldType.context.getDataFieldIcon(it) }
		}
		iconFieldType.setImageDrawable(imageDrawable)

		textFieldTitle.text = holder.item.field.groupName?.capitalizeFirst()
		textFieldTitle.visibility = if (singleInGroup || firstOfGroup) View.VISIBLE else View.GONE

		textFieldModifier.isEnabled = holder.item.field.isEditable
		// Shows the modifier if there is one, otherwise the field name for social groups; in every
		// other case the view is hidden.
		textFieldModifier.text = when {
			holder.item.field.modifier.isNotEmpty() -> holder.item.field.modifier
			holder.item.field.isSocialGroup -> holder.item.field.name
			else -> ""
		}.capitalizeFirst()
		textFieldModifier.visibility = if (holder.item.field.modifier.isNotEmpty() || holder.item.field.isSocialGroup) View.VISIBLE else View.GONE

		textFieldLabel.text = (holder.item.field.modifier.takeIf { it.isNotEmpty() }
			?.let { "$it ".capitalizeFirst() } ?: "") + holder.item.field.name.capitalizeFirst()
		labelDisposable?.let { pageView.disposeBag.remove(it) }
		// distinctUntilChanged pushes only the flips between empty and non-empty, so the label
		// appears while the hint is hidden by typed text.
		labelDisposable = editFieldValue.textChanges()
			.map { it.isNotEmpty() }
			.distinctUntilChanged()
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(textFieldLabel.visibility())
			.addTo(pageView.disposeBag)
		// Marked primary only when a primary value exists and equals the first stored value.
		textFieldPrimaryLabel.visibility(holder.item.field.primaryValue.orEmpty().isNotEmpty()
			&& holder.item.field.primaryValue == holder.item.field.value?.firstOrNull())

		val isEditable = holder.item.field.isEditable
		editFieldValue.isEnabled = isEditable
		// An input that already shows a non-empty formatted value keeps its current input type.
		if (editFieldValue.text.toString() != holder.item.field.formattedValue || holder.item.field.formattedValue.isEmpty()) {
			editFieldValue.inputType = when {
				holder.item.isDigit -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
				holder.item.isLongText -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
				else -> InputType.TYPE_CLASS_TEXT
			}
		}
		editFieldValue.filters = when {
			// Birthday input takes at most 10 characters of digits and the separators . / -, as in
			// 31.12.1990; domain and Skype inputs take only their listed characters; short text
			// stops at 500.
			holder.item.field.isBirthdayField -> arrayOf(InputFilter.LengthFilter(10), NimbleInputFilter("0123456789./-"))
			holder.item.field.isDomainField -> arrayOf(NimbleInputFilter("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-"))
			holder.item.field.isSkypeField -> arrayOf(NimbleInputFilter("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-_"))
			holder.item.isShortText -> arrayOf(InputFilter.LengthFilter(500))
			else -> arrayOf(InputFilter.LengthFilter(Int.MAX_VALUE))
		}
		editFieldValue.hint = (holder.item.field.modifier.takeIf { it.isNotEmpty() }?.let { "$it ".capitalizeFirst() }
			?: "") + holder.item.field.name.capitalizeFirst()
		// Text is replaced only when it differs from the item's formatted value and that value is
		// new to the input, so a rebind during typing keeps the caret and the text typed. The
		// caret goes to the end only if the field already held text.
		if (editFieldValue.takesBoundValue(holder.item.field.fieldId, holder.item.field.formattedValue)) {
			// The caret is moved to the end only when the input had text; setText into an empty
			// input keeps the default selection.
			val wasCaretFromEnd = editFieldValue.text.toString().isNotEmpty()
			editFieldValue.setText(holder.item.field.formattedValue)
			if (wasCaretFromEnd) editFieldValue.setSelection(editFieldValue.text.toString().length)
		} else if (holder.item.field.isFocused) {
			// Focus is asked for only on binds that did not replace the text; the event then
			// reports the field id to the page.
			editFieldValue.requestFocus()
			editFieldValue.showSoftKeyboard()
			pageView.uiEvents.accept(UiEvent.OnFieldFocusRequested(holder.item.field.fieldId))
		}

		// skipInitialValue keeps binding from reporting the current text as an edit. Debounce
		// sends one event after 300 ms without typing. The subscription is replaced only when the
		// row shows another field, so text typed and not reported yet survives a rebind.
		if (textFieldId != holder.item.field.fieldId || textDisposable?.isDisposed != false) {
			// Also reached on the first bind, because a null disposable makes isDisposed != false
			// true.
			textDisposable?.let { pageView.disposeBag.remove(it) }
			textFieldId = holder.item.field.fieldId
			// The subscriber reads holder.item when it emits, so the event carries the id of the
			// item bound at that moment.
			textDisposable = editFieldValue.textChanges()
				.skipInitialValue()
				.map { it.toString() }
				.debounce(300, TimeUnit.MILLISECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe { pageView.uiEvents.accept(UiEvent.TextFieldChanged(holder.item.field.fieldId, it)) }
				.addTo(pageView.disposeBag)
		}

		iconFieldDelete.isEnabled = isEditable
		// && binds tighter than ||, so Skype-group rows always show delete, while contact-info
		// rows need multiples.
		iconFieldDelete.visibility = if (holder.item.field.multiples && (holder.item.field.isContactInfoGroup) || holder.item.field.isSkypeGroup)
			View.VISIBLE else View.GONE
		// Rows of an empty group keep only their header parts and hide the input.
		viewInputContainer.visibility = if (holder.item.field.isEmptyGroup) View.GONE else View.VISIBLE
		// The last row of a contact-info or Skype group offers adding another field to the group,
		// using the group name in the template.
		val showAddGroup = (singleInGroup || lastOfGroup) && (holder.item.field.isContactInfoGroup || holder.item.field.isSkypeGroup)
		textFieldAdd.text = if (showAddGroup) textFieldAdd.context.resources.getString(R.string.add_field_template, holder.item.field.groupName)
		else textFieldAdd.context.resources.getString(R.string.add_value)
		textFieldAdd.visibility = if (showAddGroup || showAdd) View.VISIBLE else View.GONE

		// The change-primary link shares the add condition but appears only outside contact-info
		// and Skype groups.
		textFieldChangePrimary.visibility(!holder.item.field.isContactInfoGroup && !holder.item.field.isSkypeGroup && showAdd)
	}
}

/**
 * Whether a bind writes [value] into this input: when the input now shows another field, or the
 * field's value changed since the last bind, and the text differs. Text typed and not reported yet
 * (inputs report 300 ms after the last key) stays when a change elsewhere binds the row again with
 * the value it had.
 */
internal fun EditText.takesBoundValue(fieldId: String, value: String?): Boolean {
	// Example: bind (id1, "a") with tag null writes "a"; the user types "ab" and a rebind with
	// (id1, "a") matches the tag, so "ab" stays; a later bind with (id1, "ab") changes the tag but
	// matches the text, so nothing is written.
	val changed = tag != (fieldId to value)
	// The tag is stored on every call, so the next bind compares against the latest pair.
	tag = fieldId to value
	return changed && text.toString() != value
}
