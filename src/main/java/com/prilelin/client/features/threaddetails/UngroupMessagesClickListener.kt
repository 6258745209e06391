/*
 * Sends UngroupMessagesClicked into the view's uiEvents on any tap, carrying no item or position
 * data.
 */
package com.prilelin.client.features.threaddetails

import android.view.View

internal class UngroupMessagesClickListener(
  private val threadDetailsView: ThreadDetailsView
) : View.OnClickListener {
  override fun onClick(v: View?) {
    threadDetailsView.uiEvents.accept(ThreadDetailsView.UiEvent.UngroupMessagesClicked)
  }
}
