/*
 * Matches a list entry to SuggestionItem views by type only; the list and position are not
 * consulted.
 */
package com.prilelin.client.features.choosecontacts

import com.prilelin.client.features.choosecontacts.ChooseContactsView.SuggestionItem

class SuggestionItemMatcher : (Any?, List<Any?>, Int) -> Boolean {
    override fun invoke(item: Any?, items: List<Any?>, position: Int): Boolean {
        return item is SuggestionItem
    }
}
