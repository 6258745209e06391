/*
 * Accepts an item only when it is an OwnerItem, ignoring the list and position arguments.
 */
package com.prilelin.client.features.contactprivacy

internal class OwnerItemPredicate : (Any?, List<Any>, Int) -> Boolean {
    override fun invoke(item: Any?, items: List<Any>, position: Int): Boolean =
        item is ContactPrivacyView.OwnerItem
}
