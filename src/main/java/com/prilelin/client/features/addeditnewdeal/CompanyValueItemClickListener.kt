/*
 * When a suggestion is picked from the company name drop-down, the box loses focus. The picked
 * position and id are not used.
 */
package com.prilelin.client.features.addeditnewdeal

import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView

internal class CompanyValueItemClickListener(private val editFieldCompanyValue: AutoCompleteTextView) :
    AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        editFieldCompanyValue.clearFocus()
    }
}
