/*
 * Selects the empty-state row type for any item that is an EmptyWorkflowsItem, ignoring the list
 * and position.
 */
package com.prilelin.client.features.workflows

import com.prilelin.client.features.workflows.WorkflowsView.EmptyWorkflowsItem

class EmptyWorkflowsItemMatcher : (Any, List<Any>, Int) -> Boolean {
    override fun invoke(item: Any, items: List<Any>, position: Int): Boolean {
        return item is EmptyWorkflowsItem
    }
}
