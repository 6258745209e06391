/*
 * Sends the tapped e-mail string as EmailClicked, the same event EmailHandler emits.
 */
package com.prilelin.client.features.contact

import com.prilelin.client.features.contact.ContactView.UiEvent

internal class EmailItemHandler(private val view: ContactView) : (String) -> Unit {
    override fun invoke(it: String) {
        view.uiEvents.accept(UiEvent.EmailClicked(it))
    }
}
