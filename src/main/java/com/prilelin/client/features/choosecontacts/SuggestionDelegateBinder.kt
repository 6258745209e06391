/*
 * Sets up a suggested-contact row when its view holder is created. A tap anywhere on the row sends
 * SuggestionClicked, the name and email views are found once, and a SuggestionRowBinder is
 * registered to refill them on every bind.
 */
package com.prilelin.client.features.choosecontacts

import android.widget.TextView
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R

class SuggestionDelegateBinder(
    private val contactsView: ChooseContactsView
) :
    (AdapterDelegateViewHolder<ChooseContactsView.SuggestionItem>) -> Unit {

    override fun invoke(holder: AdapterDelegateViewHolder<ChooseContactsView.SuggestionItem>) {

        // Set once per holder, because the listener reads the item only when clicked.
        holder.itemView.setOnClickListener(
            SuggestionClickListener(
                contactsView,
                holder
            )
        )

        val name = holder.findViewById<TextView>(
            R.id.textview_itemsuggestedcontact_name
        )
        val email = holder.findViewById<TextView>(
            R.id.textview_itemsuggestedcontact_email
        )

        holder.bind(
            SuggestionRowBinder(
                name,
                holder,
                email
            )
        )

    }
}
