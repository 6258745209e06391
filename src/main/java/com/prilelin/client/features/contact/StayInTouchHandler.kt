/*
 * Reports a tap on the stay-in-touch reminder as ContactStayInTouchClicked. The ReminderEntity
 * argument, even when null, is ignored.
 */
package com.prilelin.client.features.contact

import com.prilelin.client.domain.entities.ReminderEntity
import com.prilelin.client.features.contact.ContactView.UiEvent

internal class StayInTouchHandler(private val view: ContactView) : (ReminderEntity?) -> Unit {
    override fun invoke(entity: ReminderEntity?) = view.uiEvents.accept(UiEvent.ContactStayInTouchClicked)
}
