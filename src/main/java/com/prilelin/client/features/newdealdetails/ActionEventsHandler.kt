/*
 * Maps each details action event to one UI event and sends it through the view's uiEvents.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.features.newdealdetails.NewDealDetailsView.UiEvent

internal class ActionEventsHandler(
    private val view: NewDealDetailsView
) : (DetailsActionEvents) -> Unit {
    override fun invoke(event: DetailsActionEvents) {
        view.uiEvents.accept(
            when (event) {
                DetailsActionEvents.ShowActivities -> UiEvent.InteractionsClicked
                DetailsActionEvents.ShowChangeLog -> UiEvent.ChangeLogClicked
                DetailsActionEvents.ShowDealFields -> UiEvent.DataFieldsClicked
                DetailsActionEvents.ShowTags -> UiEvent.EditTagsClicked
            }
        )
    }
}
