/*
 * Ignores its Unit input and returns the groupId of the company item the holder currently shows,
 * or an empty string when groupId is null.
 */
package com.prilelin.client.features.addeditcontact.datapage

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class CompanyGroupIdMapper(
    private val holder: AdapterDelegateViewHolder<AddEditContactDataPageView.CompanyFieldItem>
) : (Unit) -> String {
    override fun invoke(unit: Unit): String = holder.item.field.groupId ?: ""
}
