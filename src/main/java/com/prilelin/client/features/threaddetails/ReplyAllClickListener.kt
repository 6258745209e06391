/*
 * Sends ReplyAllClicked into the view's uiEvents on any tap, whatever view is passed.
 */
package com.prilelin.client.features.threaddetails

import android.view.View

internal class ReplyAllClickListener(
  private val threadDetailsView: ThreadDetailsView
) : View.OnClickListener {
  override fun onClick(v: View?) {
    threadDetailsView.uiEvents.accept(ThreadDetailsView.UiEvent.ReplyAllClicked)
  }
}
