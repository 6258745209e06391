/*
 * Yields true only when the view model's selected navigation item is the webforms item.
 */
package com.prilelin.client.main

import com.prilelin.client.domain.entities.NimbleNavigationItem

internal object WebformsSelected : (MainView.ViewModel) -> Boolean {

  override fun invoke(model: MainView.ViewModel) =
      model.selectedNavigationItem == NimbleNavigationItem.Webforms
}
