/*
 * Reports a tap on a related contact as ShowContactClicked with the contact's id; a null contact
 * or id sends nothing.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.domain.entities.NewDealRelatedContactEntity

internal class ShowContactClickHandler(val view: NewDealDetailsView) : (NewDealRelatedContactEntity)->Unit{
    override fun invoke(it: NewDealRelatedContactEntity) {
        it.contact?.id?.let {
            view.uiEvents.accept(NewDealDetailsView.UiEvent.ShowContactClicked(it))
        }
    }
}
