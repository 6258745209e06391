/*
 * Emits a SuggestionClicked event for the contact of the suggestion row this listener is attached
 * to.
 */
package com.prilelin.client.features.choosecontacts

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class SuggestionClickListener(
    private val contactsView: ChooseContactsView,
    private val holder: AdapterDelegateViewHolder<ChooseContactsView.SuggestionItem>
) :
        View.OnClickListener {

        override fun onClick(view: View) {

            // holder.item is read at click time, so a recycled row reports its current suggestion.
            contactsView.uiEvents.accept(
                ChooseContactsView.UiEvent.SuggestionClicked(holder.item.contact)
            )

        }

    }
