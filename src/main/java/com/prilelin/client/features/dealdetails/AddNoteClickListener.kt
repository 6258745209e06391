/*
 * Turns any click on its view into an AddNoteClicked event on the deal details view's UI event
 * stream.
 */
package com.prilelin.client.features.dealdetails

import android.view.View

internal class AddNoteClickListener(
    private val dealDetailsView: DealDetailsView
) : View.OnClickListener {

    override fun onClick(v: View?) {
        dealDetailsView.uiEvents.accept(DealDetailsView.UiEvent.AddNoteClicked)
    }
}
