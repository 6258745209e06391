/*
 * Accepts an item only when it is an AddressFieldItem; payloads and position are ignored.
 */
package com.prilelin.client.features.addeditnewdeal

class AddressFieldItemMatcher
    : (Any?, List<Any>, Int) -> Boolean {
    override fun invoke(item: Any?, payloads: List<Any>, position: Int): Boolean {
        return item is AddEditNewDealView.AddressFieldItem
    }
}
