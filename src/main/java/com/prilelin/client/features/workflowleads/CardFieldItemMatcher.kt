/*
 * Matches list entries by type alone, accepting only CardFieldItem instances and ignoring the list
 * and position.
 */
package com.prilelin.client.features.workflowleads

internal class CardFieldItemMatcher : Function3<Any?, List<Any>, Int, Boolean> {
	override fun invoke(item: Any?, items: List<Any>, position: Int): Boolean {
		return item is WorkflowLeadsView.CardFieldItem
	}
}
