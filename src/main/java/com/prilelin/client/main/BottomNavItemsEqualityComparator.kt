/*
 * Compares two view models by their navigation item lists alone, through equalTo, so a change in
 * any other field does not count as a difference.
 */
package com.prilelin.client.main

import kotlinx.collections.equalTo

object BottomNavItemsEqualityComparator: (MainView.ViewModel, MainView.ViewModel) -> Boolean {
    override fun invoke(first: MainView.ViewModel, second: MainView.ViewModel): Boolean =
        first.navigationItems.equalTo(second.navigationItems)
}
