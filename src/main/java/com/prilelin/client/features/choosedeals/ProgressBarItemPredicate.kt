/*
 * Matches items that are ChooseDealsView.ProgressBarItem, ignoring the list and index arguments.
 */
package com.prilelin.client.features.choosedeals

internal class ProgressBarItemPredicate : (Any, List<Any>, Int) -> Boolean {
  override fun invoke(item: Any, list: List<Any>, index: Int): Boolean {
    return item is ChooseDealsView.ProgressBarItem
  }
}
