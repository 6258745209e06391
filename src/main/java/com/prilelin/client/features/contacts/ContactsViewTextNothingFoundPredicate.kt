/*
 * Predicate that is true when the view model's nothingFound flag is set.
 */
package com.prilelin.client.features.contacts

internal object ContactsViewTextNothingFoundPredicate : (ContactsView.ViewModel) -> Boolean {
        override fun invoke(it: ContactsView.ViewModel): Boolean = it.nothingFound
    }
