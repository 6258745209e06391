/*
 * Wires a show-more row to request more responses when tapped.
 */
package com.prilelin.client.features.webformdetails

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

class ShowMoreItemBinder(
  private val webformDetailsView: WebformDetailsView
) : (AdapterDelegateViewHolder<WebformDetailsView.ShowMoreWebformResponseItem>) -> Unit {

  override fun invoke(holder: AdapterDelegateViewHolder<WebformDetailsView.ShowMoreWebformResponseItem>) {
    // A new listener is set on each bind, replacing any earlier one; it needs only the view, never
    // the bound item.
    holder.itemView.setOnClickListener(ShowMoreResponsesClickListener(webformDetailsView))
  }
}
