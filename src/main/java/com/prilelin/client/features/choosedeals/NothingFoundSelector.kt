/*
 * Returns the view model's nothingFound flag unchanged.
 */
package com.prilelin.client.features.choosedeals

internal object NothingFoundSelector : (ChooseDealsView.ViewModel) -> Boolean {
  override fun invoke(it: ChooseDealsView.ViewModel): Boolean = it.nothingFound
}
