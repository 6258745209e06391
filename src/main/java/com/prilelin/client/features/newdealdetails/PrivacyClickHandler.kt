/*
 * Sends PrivacyClicked to the view's uiEvents; the PrivacyEntity argument is ignored, whether null
 * or not, so every call gives the same event.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.domain.entities.PrivacyEntity
import com.prilelin.client.features.newdealdetails.NewDealDetailsView.UiEvent

internal class PrivacyClickHandler(
    private val view: NewDealDetailsView
) : (PrivacyEntity?) -> Unit {
    override fun invoke(entity: PrivacyEntity?) =
        view.uiEvents.accept(UiEvent.PrivacyClicked)
}
