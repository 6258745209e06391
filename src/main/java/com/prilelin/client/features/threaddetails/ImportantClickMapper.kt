/*
 * Maps any Unit input to the single ImportantClicked event object.
 */
package com.prilelin.client.features.threaddetails

internal object ImportantClickMapper :
  (Unit) -> ThreadDetailsView.UiEvent.ImportantClicked {
  override fun invoke(ignored: Unit) = ThreadDetailsView.UiEvent.ImportantClicked
}
