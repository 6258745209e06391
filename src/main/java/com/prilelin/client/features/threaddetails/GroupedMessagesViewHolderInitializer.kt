/*
 * Sets up a grouped-messages row once per view holder: a tap on the count text sends
 * UngroupMessagesClicked, and the count binder is registered to refresh that same text on every
 * bind.
 */
package com.prilelin.client.features.threaddetails

import android.widget.TextView
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R

internal class GroupedMessagesViewHolderInitializer(
  private val threadDetailsView: ThreadDetailsView
) : (AdapterDelegateViewHolder<ThreadDetailsView.GroupedMessagesItem>) -> Unit {
  override fun invoke(holder: AdapterDelegateViewHolder<ThreadDetailsView.GroupedMessagesItem>) {
    val textView = holder
      .findViewById<TextView>(R.id.textview_itemgroupedmessage_count)
    textView.setOnClickListener(UngroupMessagesClickListener(threadDetailsView))
    holder.bind(GroupedMessageCountBinder(textView, holder))
  }
}
