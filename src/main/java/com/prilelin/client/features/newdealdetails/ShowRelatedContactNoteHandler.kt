/*
 * Reports a tap on a related contact's note, passing the whole related-contact entity to the
 * view's event stream.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.domain.entities.NewDealRelatedContactEntity

internal class ShowRelatedContactNoteHandler(val view: NewDealDetailsView) : (NewDealRelatedContactEntity)->Unit{
    override fun invoke(it: NewDealRelatedContactEntity) {
        view.uiEvents.accept(
            NewDealDetailsView.UiEvent.ShowRelatedContactNoteClicked(it)
        )
    }
}
