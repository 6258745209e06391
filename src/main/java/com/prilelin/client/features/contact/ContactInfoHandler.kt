/*
 * Reports a tap on any contact info row as ContactInfoClicked. The item passed in is ignored, so
 * every row raises the same event.
 */
package com.prilelin.client.features.contact

import com.prilelin.client.common.platform.recyclerview.ContactInfoItem
import com.prilelin.client.features.contact.ContactView.UiEvent

internal class ContactInfoHandler(private val view: ContactView) : (ContactInfoItem) -> Unit {
    override fun invoke(it: ContactInfoItem) {
        view.uiEvents.accept(UiEvent.ContactInfoClicked)
    }
}
