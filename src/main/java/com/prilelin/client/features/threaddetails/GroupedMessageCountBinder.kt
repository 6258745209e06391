/*
 * Writes the bound item's messageCount into the text view as plain digits, so 12 shows "12";
 * payloads are ignored, so every bind rewrites it.
 */
package com.prilelin.client.features.threaddetails

import android.widget.TextView
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder

internal class GroupedMessageCountBinder(
  private val textMessages: TextView,
  private val adapterDelegate: AdapterDelegateViewHolder<ThreadDetailsView.GroupedMessagesItem>
) : (List<@JvmSuppressWildcards Any>) -> Unit {
  override fun invoke(payloads: List<Any>) {
    textMessages.text = adapterDelegate.item.messageCount.toString()
  }
}
