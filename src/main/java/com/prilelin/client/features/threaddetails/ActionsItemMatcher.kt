/*
 * Reports true only when the item is an ActionsItem, ignoring the list and index.
 */
package com.prilelin.client.features.threaddetails

internal class ActionsItemMatcher : (Any?, MutableList<out Any?>, Int) -> Boolean {

    override fun invoke(item: Any?, items: MutableList<out Any?>, index: Int): Boolean {
        return (item is ThreadDetailsView.ActionsItem)
    }
}
