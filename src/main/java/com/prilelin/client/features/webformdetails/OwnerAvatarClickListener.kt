/*
 * Handles taps on a response row's assignee avatar by pushing a RespondAssignedToClicked event,
 * carrying that row's response, into the view's uiEvents.
 */
package com.prilelin.client.features.webformdetails

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

class OwnerAvatarClickListener(
    private val webformDetailsView: WebformDetailsView,
    private val holder: AdapterDelegateViewHolder<WebformDetailsView.WebformResponseItem>,
) : View.OnClickListener {

    override fun onClick(v: View) {
        // holder.item is read when the tap happens, so the event carries the item bound to the
        // holder at that moment.
        webformDetailsView.uiEvents.accept(
            WebformDetailsView.UiEvent.RespondAssignedToClicked(holder.item.response)
        )
    }
}
