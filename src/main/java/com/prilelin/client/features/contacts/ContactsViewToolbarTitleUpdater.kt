/*
 * Sets the toolbar title from a filter entity alone; unlike the model-based updater, it takes the
 * filter directly instead of reading a view model.
 */
package com.prilelin.client.features.contacts

import android.content.getContactsFilterName
import androidx.appcompat.widget.Toolbar
import com.prilelin.client.domain.entities.ContactsFilterEntity

internal class ContactsViewToolbarTitleUpdater(
        private val toolbar: Toolbar
    ) : (ContactsFilterEntity) -> Unit {
        override fun invoke(it: ContactsFilterEntity) {
            toolbar.title = toolbar.context.getContactsFilterName(it)
        }
    }
