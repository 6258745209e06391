/*
 * Returns true only when the item is an AddEditNewDealView.CompanyFieldItem; a null item gives
 * false, and the list and position are ignored.
 */
package com.prilelin.client.features.addeditnewdeal

class CompanyFieldItemMatcher : (Any?, List<Any>, Int) -> Boolean {
    override fun invoke(item: Any?, items: List<Any>, position: Int) = item is AddEditNewDealView.CompanyFieldItem
}
