/*
 * Sends DataFieldsClicked, the same event the ShowDealFields action maps to, ignoring which
 * DealFieldsItem was clicked.
 */
package com.prilelin.client.features.newdealdetails

import com.prilelin.client.features.newdealdetails.NewDealDetailsView.UiEvent

internal class DataFieldsItemClickHandler(
    private val view: NewDealDetailsView
) : (DealFieldsItem) -> Unit {
    override fun invoke(it: DealFieldsItem) =
        view.uiEvents.accept(UiEvent.DataFieldsClicked)
}
