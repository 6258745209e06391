/*
 * Turns each settings click signal into the single SettingsClicked event object.
 */
package com.prilelin.client.main

object SettingsButtonClickMapper : (Unit) -> MainView.UiEvent.SettingsClicked {
    override fun invoke(click: Unit): MainView.UiEvent.SettingsClicked = MainView.UiEvent.SettingsClicked
}
