/*
 * Returns the inverse of isSearchVisible, so it is true while search is hidden.
 */
package com.prilelin.client.features.choosedeals

internal object SearchHiddenSelector : (ChooseDealsView.ViewModel) -> Boolean {
  override fun invoke(it: ChooseDealsView.ViewModel): Boolean = !it.isSearchVisible
}
