/*
 * Prepares a finished-workflows row once per view holder. It finds the same title and pipelines
 * views as the active row, then hands them to a bind callback that fills them for each new item.
 */
package com.prilelin.client.features.workflows

import android.widget.TextView

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.ui.WorkflowPipelinesView
import com.prilelin.client.features.workflows.WorkflowsView.FinalWorkflowsItem

internal class FinalWorkflowsItemBinder(
    private val workflowsView: WorkflowsView
) : (AdapterDelegateViewHolder<FinalWorkflowsItem>) -> Unit {
    override fun invoke(holder: AdapterDelegateViewHolder<FinalWorkflowsItem>) {
        val textTitle = holder.findViewById<TextView>(R.id.textview_itempipelines_title)
        val listPipelines = holder.findViewById<WorkflowPipelinesView>(R.id.workflowpipelines_itempipelines)

        // The views are looked up once here, so every rebind reuses them.
        holder.bind(FinalWorkflowsPipelinesBinder(textTitle, holder, listPipelines, workflowsView))
    }
}
