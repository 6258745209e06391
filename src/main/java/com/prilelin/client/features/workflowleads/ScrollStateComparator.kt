/*
 * Treats two view models as equal when the loading-more flag, last stage position and last focused
 * column match; leads and fields are not compared.
 */
package com.prilelin.client.features.workflowleads

internal object ScrollStateComparator : (WorkflowLeadsView.ViewModel, WorkflowLeadsView.ViewModel) -> Boolean {
	override fun invoke(state: WorkflowLeadsView.ViewModel, newState: WorkflowLeadsView.ViewModel): Boolean {
		return state.isLoadingMore == newState.isLoadingMore &&
			state.lastStagePosition == newState.lastStagePosition &&
			state.lastFocusedColumn == newState.lastFocusedColumn
	}
}
