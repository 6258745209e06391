/*
 * Extracts selectedWorkflowName from a view model as a plain function value.
 */
package com.prilelin.client.features.workflowleads

internal object WorkflowLeadsViewWorkflowNameSelector : (WorkflowLeadsView.ViewModel) -> String {
    override fun invoke(it: WorkflowLeadsView.ViewModel): String {
        return it.selectedWorkflowName
    }
}
