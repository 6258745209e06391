/*
 * Turns a tap on the add-without-contact button into an AddWithoutClicked event that carries
 * whatever was typed in the search field.
 */
package com.prilelin.client.features.choosecontacts

import android.view.View

internal class AddWithoutClickListener(private val contactsView: ChooseContactsView) :
        View.OnClickListener {

        override fun onClick(view: View) {

            val search = contactsView.editSearch.text.toString()

            // The field is cleared only after toString() has copied the text, so the event still
            // gets the typed query.
            contactsView.editSearch.text.clear()

            with(contactsView.uiEvents) {
                accept(
                    ChooseContactsView.UiEvent.AddWithoutClicked(search)
                )
            }

        }

    }
