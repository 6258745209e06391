/*
 * Reports a tap on the privacy setting as ContactPrivacyClicked. The PrivacyEntity argument, null
 * or not, is not used.
 */
package com.prilelin.client.features.contact

import com.prilelin.client.domain.entities.PrivacyEntity
import com.prilelin.client.features.contact.ContactView.UiEvent

internal class PrivacyClickHandler(private val view: ContactView) : (PrivacyEntity?) -> Unit {
    override fun invoke(entity: PrivacyEntity?) = view.uiEvents.accept(UiEvent.ContactPrivacyClicked)
}
