/*
 * Exposes a view model's isLoading flag as a reusable predicate function.
 */
package com.prilelin.client.features.workflows

internal object IsLoadingPredicate : (WorkflowsView.ViewModel) -> Boolean {
    override fun invoke(
        it: WorkflowsView.ViewModel
    ) = it.isLoading
}
