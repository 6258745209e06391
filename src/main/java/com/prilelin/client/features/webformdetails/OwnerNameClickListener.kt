/*
 * Handles taps on the assignee name by sending the same RespondAssignedToClicked event as the
 * avatar listener, carrying the row's response.
 */
package com.prilelin.client.features.webformdetails

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

class OwnerNameClickListener(
    private val webformDetailsView: WebformDetailsView,
    private val holder: AdapterDelegateViewHolder<WebformDetailsView.WebformResponseItem>,
) : View.OnClickListener {

    override fun onClick(v: View) {
        // holder.item is read on each click, so the event follows whatever item is bound to the
        // holder.
        webformDetailsView.uiEvents.accept(
            WebformDetailsView.UiEvent.RespondAssignedToClicked(holder.item.response)
        )
    }
}
