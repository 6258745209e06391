/*
 * Treats two view models as equal when leads, workflow fields and the loading-more flag all match;
 * scroll position, focus and other fields are ignored.
 */
package com.prilelin.client.features.workflowleads

import kotlinx.collections.equalTo

internal object LeadsStateComparator : (WorkflowLeadsView.ViewModel, WorkflowLeadsView.ViewModel) -> Boolean {
	override fun invoke(state: WorkflowLeadsView.ViewModel, newState: WorkflowLeadsView.ViewModel): Boolean {
		return state.leads.equalTo(newState.leads) && state.workflowFields.equalTo(newState.workflowFields) &&
			state.isLoadingMore == newState.isLoadingMore
	}
}
