/*
 * Reports whether the view model holds at least one navigation item; an empty list yields false.
 */
package com.prilelin.client.main

object BottomNavHasItemsPredicate: (MainView.ViewModel) -> Boolean {
    override fun invoke(viewModel: MainView.ViewModel): Boolean = viewModel.navigationItems.isNotEmpty()
}
