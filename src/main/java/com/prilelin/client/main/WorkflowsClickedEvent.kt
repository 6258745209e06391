/*
 * Turns any click input into the single workflows-clicked UI event.
 */
package com.prilelin.client.main

internal object WorkflowsClickedEvent : (Unit) -> MainView.UiEvent.WorkflowsClicked {
  override fun invoke(
      value: Unit
  ) = MainView.UiEvent.WorkflowsClicked
}
