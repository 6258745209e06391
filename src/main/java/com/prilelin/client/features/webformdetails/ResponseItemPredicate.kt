/*
 * Claims an adapter item for the response delegate only when it is a WebformResponseItem; the list
 * and position are ignored.
 */
package com.prilelin.client.features.webformdetails

class ResponseItemPredicate : (Any?, @JvmWildcard List<Any>, Int) -> Boolean {

    override fun invoke(item: Any?, list: List<Any>, pos: Int): Boolean {
        return item is WebformDetailsView.WebformResponseItem
    }
}
