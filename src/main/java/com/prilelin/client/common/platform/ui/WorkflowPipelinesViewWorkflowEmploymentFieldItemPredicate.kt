/*
 * Matches WorkflowPipelinesView.WorkflowEmploymentFieldItem instances only, regardless of payloads
 * or position; a null item returns false.
 */
package com.prilelin.client.common.platform.ui

class WorkflowPipelinesViewWorkflowEmploymentFieldItemPredicate: (Any?, List<Any>, Int) -> Boolean {
    override operator fun invoke(item: Any?, payloads: List<Any>, position: Int): Boolean {



        return item is WorkflowPipelinesView.WorkflowEmploymentFieldItem
    }
}
