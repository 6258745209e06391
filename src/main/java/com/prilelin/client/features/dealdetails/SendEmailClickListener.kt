/*
 * Turns any click on its view into a SendEmailClicked event on the deal details view's UI event
 * stream.
 */
package com.prilelin.client.features.dealdetails

import android.view.View

internal class SendEmailClickListener(
    private val dealDetailsView: DealDetailsView
) : View.OnClickListener {

    override fun onClick(v: View?) {
        dealDetailsView.uiEvents.accept(DealDetailsView.UiEvent.SendEmailClicked)
    }
}
