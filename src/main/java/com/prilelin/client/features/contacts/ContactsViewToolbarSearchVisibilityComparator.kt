/*
 * Equality check on search visibility only: it returns true when both view models agree, so
 * changes to other fields count as no change.
 */
package com.prilelin.client.features.contacts

internal object ContactsViewToolbarSearchVisibilityComparator : (ContactsView.ViewModel, ContactsView.ViewModel) -> Boolean {
        override fun invoke(
            state: ContactsView.ViewModel,
            newState: ContactsView.ViewModel
        ): Boolean = state.isSearchVisible == newState.isSearchVisible
    }
