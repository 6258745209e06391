/*
 * Predicate that reports whether the contacts view model is in its loading state.
 */
package com.prilelin.client.features.contacts

// Progress
    internal object ContactsViewProgressPredicate : (ContactsView.ViewModel) -> Boolean {
        override fun invoke(it: ContactsView.ViewModel): Boolean = it.isLoading
    }
