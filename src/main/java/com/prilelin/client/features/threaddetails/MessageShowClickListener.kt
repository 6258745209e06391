/*
 * Sends ShowMessageClicked for the holder's current item, read on each tap, so the event stays
 * correct after the holder is rebound to another message.
 */
package com.prilelin.client.features.threaddetails

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class MessageShowClickListener(
  private val threadDetailsView: ThreadDetailsView,
  private val holder: AdapterDelegateViewHolder<ThreadDetailsView.MessageItem>
) : View.OnClickListener {
  override fun onClick(v: View) {
    threadDetailsView.uiEvents.accept(
      ThreadDetailsView.UiEvent.ShowMessageClicked(
        holder.item
          .message
      )
    )
  }
}
