/*
 * Claims a list entry only when it is a MessageItem; the position and the other items are ignored.
 */
package com.prilelin.client.features.threaddetails

class MessageItemMatcher : (Any, List<@JvmSuppressWildcards Any>, Int) -> Boolean {
  override fun invoke(
    item: Any,
    allItems: List<Any>,
    position: Int
  ): Boolean =
    item is ThreadDetailsView.MessageItem
}
