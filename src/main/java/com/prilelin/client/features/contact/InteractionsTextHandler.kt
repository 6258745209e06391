/*
 * Sends InteractionsClicked to the view's uiEvents stream whenever it is invoked, without any
 * arguments.
 */
package com.prilelin.client.features.contact

import com.prilelin.client.features.contact.ContactView.UiEvent

internal class InteractionsTextHandler(private val view: ContactView) : () -> Unit {
    override fun invoke() = view.uiEvents.accept(UiEvent.InteractionsClicked)
}
