/*
 * When an entry is picked from the company AutoCompleteTextView's dropdown list, this only clears
 * the field's focus; the picked position, id and row view are ignored.
 */
package com.prilelin.client.features.addeditcontact.datapage

import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView

internal class CompanyValueItemClickListener(
    private val companyValueField: AutoCompleteTextView
) : AdapterView.OnItemClickListener {
    override fun onItemClick(
        parent: AdapterView<*>,
        view: View?,
        position: Int,
        id: Long
    ) {
        companyValueField.clearFocus()
    }
}
