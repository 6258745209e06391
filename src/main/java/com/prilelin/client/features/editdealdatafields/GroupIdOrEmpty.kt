/*
 * Ignores its Unit input and returns the current item's groupId. A null groupId becomes an empty
 * string so the result can stay non-null.
 */
package com.prilelin.client.features.editdealdatafields

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.features.editdealdatafields.EditDealDataFieldsView.CompanyFieldItem

class GroupIdOrEmpty(private val holder: AdapterDelegateViewHolder<CompanyFieldItem>) : (Unit) -> String {
    override fun invoke(unit: Unit): String {
        return holder.item.field.groupId ?: ""
    }
}
