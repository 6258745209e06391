/*
 * Matches any DealItem for the deal row delegate; the list and position go unused.
 */
package com.prilelin.client.features.choosedeals

private object DealItemMatcher : (
    Any?,
    List<*>,
    Int
) -> Boolean {

    override fun invoke(
        item: Any?,
        list: List<*>,
        position: Int
    ) = item is ChooseDealsView.DealItem
}
