/*
 * Reports true only when the item is a GroupedMessagesItem, ignoring the list and index.
 */
package com.prilelin.client.features.threaddetails

internal class GroupedMessagesItemMatcher : (Any?, MutableList<*>, Int) -> Boolean {

    override operator fun invoke(item: Any?, items: MutableList<*>, index: Int): Boolean {
        return (item is ThreadDetailsView.GroupedMessagesItem)
    }
}
