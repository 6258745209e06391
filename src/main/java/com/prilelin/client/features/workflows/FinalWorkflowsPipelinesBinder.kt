/*
 * Fills a finished-workflows row on each bind. It sets the history title and passes only the
 * item's pipelines to the pipelines view, marked as final. Its only click handler turns undo
 * clicks into UI events.
 */
package com.prilelin.client.features.workflows

import android.widget.TextView

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.ui.WorkflowPipelinesView
import com.prilelin.client.features.workflows.WorkflowsView.FinalWorkflowsItem

internal class FinalWorkflowsPipelinesBinder(
    private val textTitle: TextView,
    private val holder: AdapterDelegateViewHolder<FinalWorkflowsItem>,
    private val listPipelines: WorkflowPipelinesView,
    private val workflowsView: WorkflowsView
) : (List<Any>) -> Unit {
    /**
     * The payload list is ignored, so every bind redraws the title and the full pipeline list.
     */
    override fun invoke(it: List<Any>) {
        textTitle.setText(holder.getString(R.string.workflow_history))
        // Users and the remaining click handlers keep their defaults
        listPipelines.setPipelines(
                holder.item.pipelines,
                isFinalPipelines = true,
                undoClickListener = UndoPipelineHandler(workflowsView)
        )
    }
}
