/*
 * Refills a suggestion row on each bind with the name and first email of the item's contact. The
 * email view's visibility is passed through the visibility extension using the item's
 * requiredEmail flag.
 */
package com.prilelin.client.features.choosecontacts

import android.view.visibility
import android.widget.TextView
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

class SuggestionRowBinder(
    private val nameView: TextView,
    private val holder: AdapterDelegateViewHolder<ChooseContactsView.SuggestionItem>,
    private val emailView: TextView
) : (List<Any>) -> Unit {

    override fun invoke(payloads: List<Any>) {

        nameView.text = holder.item.contact.name

        // The text is blanked when the contact has no emails, so a recycled row shows no stale
        // address.
        emailView.text = holder.item.contact.email.firstOrNull() ?: ""

        emailView.visibility(holder.item.requiredEmail)

    }

}
