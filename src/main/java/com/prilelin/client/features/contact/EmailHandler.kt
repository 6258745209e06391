/*
 * Passes a tapped e-mail address unchanged to the view's uiEvents stream as EmailClicked.
 */
package com.prilelin.client.features.contact

import com.prilelin.client.features.contact.ContactView.UiEvent

internal class EmailHandler(private val view: ContactView) : (String) -> Unit {
    override fun invoke(email: String) = view.uiEvents.accept(UiEvent.EmailClicked(email))
}
