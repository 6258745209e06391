/*
 * Wraps the chosen contact entity in RemoveRelatedContactClicked for the view's uiEvents; unlike
 * the add event, this one carries which contact was picked.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.domain.entities.NewDealRelatedContactEntity
import com.prilelin.client.features.newdealdetails.NewDealDetailsView.UiEvent

internal class RemoveRelatedContactHandler(
    private val view: NewDealDetailsView
) : (NewDealRelatedContactEntity) -> Unit {
    override fun invoke(it: NewDealRelatedContactEntity) =
        view.uiEvents.accept(UiEvent.RemoveRelatedContactClicked(it))
}
