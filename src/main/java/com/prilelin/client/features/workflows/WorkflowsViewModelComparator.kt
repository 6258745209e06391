/*
 * Treats two view models as the same state when equalTo reports their item lists equal. Only the
 * item lists are compared.
 */
package com.prilelin.client.features.workflows

import com.prilelin.client.features.workflows.WorkflowsView.ViewModel
import kotlinx.collections.equalTo

internal object WorkflowsViewModelComparator :
        (ViewModel, ViewModel) -> Boolean {
    override fun invoke(state: ViewModel, newState: ViewModel): Boolean {
        return state.items.equalTo(newState.items)
    }
}
