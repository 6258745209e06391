/*
 * Emits RespondClicked with the row's response into the view's uiEvents; holder.item is read at
 * click time, so a recycled holder reports its current binding.
 */
package com.prilelin.client.features.webformdetails

import android.view.View

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

class RespondClickListener(
  private val webformDetailsView: WebformDetailsView,
  private val holder: AdapterDelegateViewHolder<WebformDetailsView.WebformResponseItem>
) : View.OnClickListener {

  override fun onClick(view: View) {
    webformDetailsView.uiEvents.accept(
      WebformDetailsView.UiEvent.RespondClicked(
        holder.item.response
      )
    )
  }
}
