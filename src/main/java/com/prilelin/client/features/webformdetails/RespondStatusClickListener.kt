/*
 * Emits RespondStatusClicked with the row's response into the view's uiEvents; the item is fetched
 * from the holder on each click, not captured at construction.
 */
package com.prilelin.client.features.webformdetails

import android.view.View

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

class RespondStatusClickListener(
  private val webformDetailsView: WebformDetailsView,
  private val holder: AdapterDelegateViewHolder<WebformDetailsView.WebformResponseItem>
) : View.OnClickListener {

  override fun onClick(view: View) {
    webformDetailsView.uiEvents.accept(
      WebformDetailsView.UiEvent.RespondStatusClicked(
        holder.item.response
      )
    )
  }
}
