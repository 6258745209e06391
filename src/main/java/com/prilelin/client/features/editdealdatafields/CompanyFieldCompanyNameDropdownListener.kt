/*
 * Clears focus from the company name field when an entry is picked from its suggestion dropdown.
 * The clicked position, id and views are ignored.
 */
package com.prilelin.client.features.editdealdatafields

import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView

class CompanyFieldCompanyNameDropdownListener(private val editFieldCompanyValue: AutoCompleteTextView) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        editFieldCompanyValue.clearFocus()
    }
}
