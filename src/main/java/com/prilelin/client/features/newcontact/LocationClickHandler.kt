/*
 * Wraps a tapped location string in a LocationClicked event and pushes it onto uiEvents.
 */
package com.prilelin.client.features.newcontact

internal class LocationClickHandler(private val view: NewContactView) : Function1<String, Unit> {

    override fun invoke(location: String) {
        view.uiEvents.accept(NewContactView.UiEvent.LocationClicked(location))
    }
}
