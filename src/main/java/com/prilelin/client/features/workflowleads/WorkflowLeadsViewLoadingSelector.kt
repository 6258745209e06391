/*
 * Extracts the isLoading flag from a view model as a plain function value.
 */
package com.prilelin.client.features.workflowleads

internal object WorkflowLeadsViewLoadingSelector : (WorkflowLeadsView.ViewModel) -> Boolean {
    override fun invoke(it: WorkflowLeadsView.ViewModel): Boolean {
        return it.isLoading
    }
}
