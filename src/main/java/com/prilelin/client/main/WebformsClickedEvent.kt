/*
 * Turns any click input into the single webforms-clicked UI event.
 */
package com.prilelin.client.main

internal object WebformsClickedEvent : (Unit) -> MainView.UiEvent.WebformsClicked {
  override fun invoke(
      value: Unit
  ) = MainView.UiEvent.WebformsClicked
}
