/*
 * Emits a ContactClicked event for the contact of the row this listener is attached to.
 */
package com.prilelin.client.features.choosecontacts

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class ContactClickListener(
    private val contactsView: ChooseContactsView,
    private val holder: AdapterDelegateViewHolder<ChooseContactsView.ChooseContactItem>
) :
        View.OnClickListener {

        override fun onClick(view: View) {

            // holder.item is read at click time, so after recycling the event carries the row's
            // currently bound contact, not the one present when the listener was set.
            contactsView.uiEvents.accept(
                ChooseContactsView.UiEvent.ContactClicked(holder.item.contact)
            )

        }

    }
