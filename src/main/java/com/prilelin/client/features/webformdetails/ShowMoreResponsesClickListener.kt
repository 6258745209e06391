/*
 * Any click emits the single MoreResponsesRequested event into the view's uiEvents, carrying no
 * item data.
 */
package com.prilelin.client.features.webformdetails

import android.view.View

class ShowMoreResponsesClickListener(
  private val webformDetailsView: WebformDetailsView
) : View.OnClickListener {

  override fun onClick(view: View) {
    webformDetailsView.uiEvents.accept(WebformDetailsView.UiEvent.MoreResponsesRequested)
  }
}
