/*
 * Predicate that is true when the contacts view model is empty.
 */
package com.prilelin.client.features.contacts

    internal object ContactsViewTextEmptyListPredicate : (ContactsView.ViewModel) -> Boolean {
        override fun invoke(it: ContactsView.ViewModel) = it.isEmpty
    }
