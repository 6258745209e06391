/*
 * Matches only adapter items of type ShowMoreWebformResponseItem, so the show-more delegate
 * handles them; the list and position arguments are unused.
 */
package com.prilelin.client.features.webformdetails

class ShowMoreItemPredicate :
    (
        @JvmWildcard Any?,
        @JvmWildcard List<Any>,
        Int
    ) -> Boolean {

    override fun invoke(
        item: Any?,
        list: List<Any>,
        pos: Int
    ): Boolean = item is WebformDetailsView.ShowMoreWebformResponseItem
}
