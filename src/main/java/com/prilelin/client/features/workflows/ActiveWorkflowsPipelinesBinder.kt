/*
 * Fills an active-workflows row on each bind. It sets the "active now" title and passes the item's
 * pipelines and users to the pipelines view. Stage, field-visibility and edit-field clicks go to
 * handlers that post UI events to the workflows view.
 */
package com.prilelin.client.features.workflows

import android.widget.TextView

import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateViewHolder
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.ui.WorkflowPipelinesView
import com.prilelin.client.features.workflows.WorkflowsView.ActiveWorkflowsItem

internal class ActiveWorkflowsPipelinesBinder(
    private val textTitle: TextView,
    private val holder: AdapterDelegateViewHolder<ActiveWorkflowsItem>,
    private val listPipelines: WorkflowPipelinesView,
    private val workflowsView: WorkflowsView
) : (List<Any>) -> Unit {
    /**
     * The payload list is ignored, so even a partial rebind redraws the whole row.
     */
    override fun invoke(it: List<Any>) {
        textTitle.setText(holder.getString(R.string.active_now_in_workflows))
        // The final-state flag and the undo handler keep their defaults
        listPipelines.setPipelines(
                holder.item.pipelines,
                holder.item.users,
                stageClickListener = ChangePipelineStageHandler(workflowsView),
                showHideFieldsClickListener = FieldsVisibilityHandler(workflowsView),
                editFieldsClickListener = EditFieldsHandler(workflowsView)
        )
    }
}
