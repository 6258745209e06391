/*
 * Returns the view model's isEmpty flag unchanged.
 */
package com.prilelin.client.features.choosedeals

internal object EmptyListSelector : (ChooseDealsView.ViewModel) -> Boolean {
  override fun invoke(it: ChooseDealsView.ViewModel) = it.isEmpty
}
