/*
 * Sends ReplyClicked into the view's uiEvents on every tap; the view argument is unused.
 */
package com.prilelin.client.features.threaddetails

import android.view.View

internal class ReplyClickListener(
  private val threadDetailsView: ThreadDetailsView
) : View.OnClickListener {
  override fun onClick(v: View?) {
    threadDetailsView.uiEvents.accept(ThreadDetailsView.UiEvent.ReplyClicked)
  }
}
