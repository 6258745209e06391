/*
 * Turns each tasks click signal into the single TasksClicked event object.
 */
package com.prilelin.client.main

object TasksButtonClickMapper: (Unit) -> MainView.UiEvent.TasksClicked {
    override fun invoke(click: Unit): MainView.UiEvent.TasksClicked = MainView.UiEvent.TasksClicked
}
