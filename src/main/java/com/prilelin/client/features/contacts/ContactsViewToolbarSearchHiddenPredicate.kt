/*
 * Predicate that is true when the search field is not visible.
 */
package com.prilelin.client.features.contacts

internal object ContactsViewToolbarSearchHiddenPredicate : (ContactsView.ViewModel) -> Boolean {
        override fun invoke(it: ContactsView.ViewModel): Boolean = !it.isSearchVisible
    }
