/*
 * Accepts an item only when it is a GroupItem, ignoring the list and position arguments.
 */
package com.prilelin.client.features.contactprivacy

internal class GroupItemPredicate : (Any?, List<Any>, Int) -> Boolean {
    override fun invoke(item: Any?, items: List<Any>, position: Int): Boolean =
        item is ContactPrivacyView.GroupItem
}
