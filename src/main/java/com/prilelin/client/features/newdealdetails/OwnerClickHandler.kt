/*
 * Sends OwnerClicked to the view's uiEvents; the UserEntity argument is ignored and never passed
 * on, whether it is null or not.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.features.newdealdetails.NewDealDetailsView.UiEvent

internal class OwnerClickHandler(private val view: NewDealDetailsView) : (UserEntity?) -> Unit {
    override fun invoke(entity: UserEntity?) = view.uiEvents.accept(UiEvent.OwnerClicked)
}
