/*
 * Runs once for each created view holder of the add-without-contact row. It finds the row's add
 * button and attaches a listener tied to the shared ChooseContactsView, so taps reach its
 * uiEvents. The listener keeps no item state, so it stays valid when the row is recycled.
 */
package com.prilelin.client.features.choosecontacts

import android.widget.Button
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R

class AddWithoutContactDelegateBinder(
    private val contactsView: ChooseContactsView
) :
    (AdapterDelegateViewHolder<ChooseContactsView.AddWithoutContactItem>) -> Unit {

    override fun invoke(holder: AdapterDelegateViewHolder<ChooseContactsView.AddWithoutContactItem>) {

        val button = holder.findViewById<Button>(R.id.button_itemaddwithoutcontact_add)

        button.setOnClickListener(
            AddWithoutClickListener(
                contactsView
            )
        )

    }

}
