/*
 * Renders each view model by handing its whole item list to the adapter; no other part of the
 * model is used.
 */
package com.prilelin.client.features.workflows

import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.features.workflows.WorkflowsView.ViewModel

internal class ItemsUpdater(private val adapter: HeterogeneousAdapter) : (ViewModel) -> Unit {
    override fun invoke(model: ViewModel) {
        adapter.setItems(model.items)
    }
}
