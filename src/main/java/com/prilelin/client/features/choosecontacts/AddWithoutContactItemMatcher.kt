/*
 * Matches a list entry to AddWithoutContactItem views by its type alone, ignoring the list and
 * position.
 */
package com.prilelin.client.features.choosecontacts

import com.prilelin.client.features.choosecontacts.ChooseContactsView.AddWithoutContactItem

class AddWithoutContactItemMatcher : (Any?, List<Any?>, Int) -> Boolean {
    override fun invoke(item: Any?, items: List<Any?>, position: Int): Boolean {
        return item is AddWithoutContactItem
    }
}
