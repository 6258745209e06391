/*
 * Reports true only when the view model's selected navigation item is Contacts, and false for any
 * other value.
 */
package com.prilelin.client.main

import com.prilelin.client.domain.entities.NimbleNavigationItem

object ContactsButtonSelectedPredicate: (MainView.ViewModel) -> Boolean {
    override fun invoke(viewModel: MainView.ViewModel): Boolean =
        viewModel.selectedNavigationItem == NimbleNavigationItem.Contacts
}
