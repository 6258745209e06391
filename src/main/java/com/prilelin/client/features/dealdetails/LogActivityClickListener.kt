/*
 * Turns any click on its view into a LogActivityClicked event on the deal details view's UI event
 * stream.
 */
package com.prilelin.client.features.dealdetails

import android.view.View

internal class LogActivityClickListener(
    private val dealDetailsView: DealDetailsView
) : View.OnClickListener {

    override fun onClick(v: View?) {
        dealDetailsView.uiEvents.accept(DealDetailsView.UiEvent.LogActivityClicked)
    }
}
