/*
 * Prepares an active-workflows row once per view holder. It finds the title and pipelines views in
 * the inflated layout, then hands them to a bind callback that fills them each time the holder
 * gets an item.
 */
package com.prilelin.client.features.workflows

import android.widget.TextView

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.ui.WorkflowPipelinesView
import com.prilelin.client.features.workflows.WorkflowsView.ActiveWorkflowsItem

internal class ActiveWorkflowsItemBinder(
    private val workflowsView: WorkflowsView
) : (AdapterDelegateViewHolder<ActiveWorkflowsItem>) -> Unit {
    override fun invoke(holder: AdapterDelegateViewHolder<ActiveWorkflowsItem>) {
        val textTitle = holder.findViewById<TextView>(R.id.textview_itempipelines_title)
        val listPipelines = holder.findViewById<WorkflowPipelinesView>(R.id.workflowpipelines_itempipelines)

        // The views are looked up once here, so every rebind reuses them instead of searching the
        // layout again.
        holder.bind(ActiveWorkflowsPipelinesBinder(textTitle, holder, listPipelines, workflowsView))
    }
}
