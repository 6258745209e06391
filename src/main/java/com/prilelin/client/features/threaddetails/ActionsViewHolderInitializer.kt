/*
 * Wires the reply, reply-all and forward buttons of a thread actions row so that each tap sends
 * its own fixed event into the view's uiEvents stream.
 */
package com.prilelin.client.features.threaddetails

import android.view.View
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R

internal class ActionsViewHolderInitializer(
  private val threadDetailsView: ThreadDetailsView
) : (AdapterDelegateViewHolder<ThreadDetailsView.ActionsItem>) -> Unit {
  /**
   * This runs once per holder rather than on each bind, because these listeners carry no item data
   * and never need resetting.
   */
  override fun invoke(holder: AdapterDelegateViewHolder<ThreadDetailsView.ActionsItem>) {
    holder
      .findViewById<View>(R.id.textview_itemthreadactions_reply)
      .setOnClickListener(ReplyClickListener(threadDetailsView))
    holder
      .findViewById<View>(R.id.textview_itemthreadactions_reply_all)
      .setOnClickListener(ReplyAllClickListener(threadDetailsView))
    holder
      .findViewById<View>(R.id.textview_itemthreadactions_forward)
      .setOnClickListener(ForwardClickListener(threadDetailsView))
  }
}
