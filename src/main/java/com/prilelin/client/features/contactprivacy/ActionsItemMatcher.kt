/*
 * Matches list entries that are ContactPrivacyView.ActionsItem, whatever the list and position
 * arguments.
 */
package com.prilelin.client.features.contactprivacy

private object ActionsItemMatcher : Function3<Any, List<Any>, Int, Boolean> {
    override fun invoke(item: Any, items: List<Any>, position: Int): Boolean {
        return item is ContactPrivacyView.ActionsItem
    }
}
