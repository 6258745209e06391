/*
 * Binds the placeholder row for an EmptyWorkflowsItem. It registers no bind callback, so the
 * inflated layout is shown exactly as inflated.
 */
package com.prilelin.client.features.workflows

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.features.workflows.WorkflowsView.EmptyWorkflowsItem

internal object EmptyWorkflowsItemBinder :
        (AdapterDelegateViewHolder<EmptyWorkflowsItem>) -> Unit {
    override fun invoke(holder: AdapterDelegateViewHolder<EmptyWorkflowsItem>) {
        // The empty item has nothing to bind
    }
}
