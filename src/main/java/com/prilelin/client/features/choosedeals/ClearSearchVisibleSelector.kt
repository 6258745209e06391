/*
 * Returns the view model's isSearchVisible flag unchanged.
 */
package com.prilelin.client.features.choosedeals

internal object ClearSearchVisibleSelector : (ChooseDealsView.ViewModel) -> Boolean {
  override fun invoke(it: ChooseDealsView.ViewModel): Boolean = it.isSearchVisible
}
