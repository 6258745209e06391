package com.prilelin.client.main

import androidx.activity.result.ActivityResultRegistryOwner

/**
 * Builds the card scanner click event, passing the view's activity as [ActivityResultRegistryOwner].
 */
class CardScannerButtonClickMapper constructor(private val mainView: MainView) :
    (Unit) -> MainView.UiEvent.CardScannerClicked {
    /**
     * The cast throws if the activity does not implement ActivityResultRegistryOwner.
     */
    override fun invoke(click: Unit): MainView.UiEvent.CardScannerClicked =
        MainView.UiEvent.CardScannerClicked(mainView.activity as ActivityResultRegistryOwner)
}
