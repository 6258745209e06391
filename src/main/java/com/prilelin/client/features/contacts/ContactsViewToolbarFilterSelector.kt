/*
 * Selector that pulls the current contacts filter out of the view model, for toolbar updates that
 * depend only on it.
 */
package com.prilelin.client.features.contacts

import com.prilelin.client.domain.entities.ContactsFilterEntity

// Toolbar
    internal object ContactsViewToolbarFilterSelector : (ContactsView.ViewModel) -> ContactsFilterEntity {
        override fun invoke(it: ContactsView.ViewModel): ContactsFilterEntity = it.filter
    }
