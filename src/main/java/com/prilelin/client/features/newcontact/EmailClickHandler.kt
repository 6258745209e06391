/*
 * Wraps a tapped email address in an EmailClicked event and pushes it onto uiEvents.
 */
package com.prilelin.client.features.newcontact

internal class EmailClickHandler(private val view: NewContactView) : Function1<String, Unit> {

    override fun invoke(email: String) {
        view.uiEvents.accept(NewContactView.UiEvent.EmailClicked(email))
    }
}
