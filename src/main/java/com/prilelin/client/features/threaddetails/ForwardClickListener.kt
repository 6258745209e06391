/*
 * Sends ForwardClicked into the view's uiEvents on any tap, ignoring which view was tapped.
 */
package com.prilelin.client.features.threaddetails

import android.view.View

internal class ForwardClickListener(
  private val threadDetailsView: ThreadDetailsView
) : View.OnClickListener {
  override fun onClick(v: View?) {
    threadDetailsView.uiEvents.accept(ThreadDetailsView.UiEvent.ForwardClicked)
  }
}
