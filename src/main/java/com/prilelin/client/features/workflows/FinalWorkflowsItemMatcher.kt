/*
 * Selects the finished-workflows row type for any item that is a FinalWorkflowsItem, ignoring the
 * list and position.
 */
package com.prilelin.client.features.workflows

import com.prilelin.client.features.workflows.WorkflowsView.FinalWorkflowsItem

class FinalWorkflowsItemMatcher : (Any, List<Any>, Int) -> Boolean {
    override fun invoke(item: Any, items: List<Any>, position: Int): Boolean {
        return item is FinalWorkflowsItem
    }
}
