/*
 * Reads the stuck flag from a view model, nothing else.
 */
package com.prilelin.client.features.workflowleads

internal object StuckContactsSelector : (WorkflowLeadsView.ViewModel) -> Boolean {
	override fun invoke(it: WorkflowLeadsView.ViewModel) = it.stuck
}
