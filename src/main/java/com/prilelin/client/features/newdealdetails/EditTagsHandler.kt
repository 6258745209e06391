/*
 * Sends EditTagsClicked, the event the ShowTags action also maps to, ignoring the DealTagsItem
 * argument.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.features.newdealdetails.NewDealDetailsView.UiEvent

internal class EditTagsHandler(
    private val view: NewDealDetailsView
) : (DealTagsItem) -> Unit {
    override fun invoke(it: DealTagsItem) =
        view.uiEvents.accept(UiEvent.EditTagsClicked)
}
