/*
 * Reads the selected workflow color, which may be null, from a view model.
 */
package com.prilelin.client.features.workflowleads

internal object SelectedWorkflowColorSelector : (WorkflowLeadsView.ViewModel) -> String? {
	override fun invoke(it: WorkflowLeadsView.ViewModel) = it.selectedWorkflowColor
}
