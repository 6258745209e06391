/*
 * Reads holder.item at tap time, so a recycled holder reports the message it currently shows in
 * MessageImportantClicked, not the one it held at creation.
 */
package com.prilelin.client.features.threaddetails

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class MessageImportantClickListener(
  private val threadDetailsView: ThreadDetailsView,
  private val holder: AdapterDelegateViewHolder<ThreadDetailsView.MessageItem>
) : View.OnClickListener {
  override fun onClick(v: View) {
    threadDetailsView.uiEvents.accept(
      ThreadDetailsView.UiEvent.MessageImportantClicked(
        holder.item
          .message
      )
    )
  }
}
