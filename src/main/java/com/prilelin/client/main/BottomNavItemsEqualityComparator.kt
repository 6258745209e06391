package com.prilelin.client.main

import kotlinx.collections.equalTo

/**
 * Compares only the navigation lists, so two states that differ only in selection count as equal.
 */
object BottomNavItemsEqualityComparator: (MainView.ViewModel, MainView.ViewModel) -> Boolean {
    override fun invoke(p1: MainView.ViewModel, p2: MainView.ViewModel): Boolean =
        p1.navigationItems.equalTo(p2.navigationItems)
}
