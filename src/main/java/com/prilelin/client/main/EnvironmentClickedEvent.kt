/*
 * Turns any click input into the single environment-clicked UI event.
 */
package com.prilelin.client.main

internal object EnvironmentClickedEvent : (Unit) -> MainView.UiEvent.EnvironmentClicked {
  override fun invoke(
      value: Unit
  ) = MainView.UiEvent.EnvironmentClicked
}
