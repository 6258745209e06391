/*
 * Sets the toolbar title to the localized name of the view model's filter, looked up through the
 * toolbar's own context.
 */
package com.prilelin.client.features.contacts

import android.content.getContactsFilterName
import androidx.appcompat.widget.Toolbar

internal class ContactsViewToolbarModelTitleUpdater(
        private val toolbar: Toolbar
    ) : (ContactsView.ViewModel) -> Unit {
        override fun invoke(model: ContactsView.ViewModel) {
            toolbar.title = toolbar.context.getContactsFilterName(model.filter)
        }
    }
