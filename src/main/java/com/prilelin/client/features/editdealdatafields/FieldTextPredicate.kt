/*
 * True only when the field has text, no modifier and no social group; FieldBindAction shows or
 * hides the label from this result.
 */
package com.prilelin.client.features.editdealdatafields

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.domain.entities.isSocialGroup

internal class FieldTextPredicate(
    private val holder: AdapterDelegateViewHolder<EditDealDataFieldsView.EditableFieldItem>
) : (CharSequence) -> Boolean {
    override fun invoke(it: CharSequence) =
        it.toString().isNotEmpty()
                && holder.item.field.modifier.isEmpty()
                && !holder.item.field.isSocialGroup
}
