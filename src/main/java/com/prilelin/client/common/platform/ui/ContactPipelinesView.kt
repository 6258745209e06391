/*
 * Inflates the shared recycler container once. Each setPipelines call then rebuilds the list with
 * a fresh vertical layout manager, one divider decoration and a new adapter whose single delegate
 * renders PipelineItem wrappers. Each row looks up its views once when it is created and sets its
 * click listeners there. Those listeners read the row's current item at tap time, so a recycled
 * row reports the pipeline it now shows. Stage and date come only from the pipeline's last
 * transition.
 */
package com.prilelin.client.common.platform.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.removeItemDecorations
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegate
import com.prilelin.client.common.R
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.platform.recyclerview.decorations.LineDividerItemDecoration
import com.prilelin.client.domain.datetime.ISO_DATE_TIME_PATTERN
import com.prilelin.client.domain.datetime.SHORT_DATE_YEAR_PATTERN
import com.prilelin.client.domain.datetime.formatTimestamp
import com.prilelin.client.domain.entities.WorkflowPipelineEntity

/**
 * The workflows a contact is in, one row each: the workflow, the stage it reached last, since when,
 * and its fields. A tap on a row opens the workflow, a tap on the fields line opens its fields.
 */
class ContactPipelinesView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The inflated layout must contain recyclerview_container, since setPipelines finds the list
     * by that id.
     */
    init {
        View.inflate(context, R.layout.customview_recycler_container, this)
    }

    /**
     * The wrapper type is what the adapter delegate matches on, so only PipelineItem rows use the
     * pipeline layout.
     */
    class PipelineItem(val pipeline: WorkflowPipelineEntity) : HeterogeneousAdapter.Item

    /**
     * Each call replaces the adapter, so only the latest list and callbacks stay attached.
     */
    fun setPipelines(
        pipelines: List<WorkflowPipelineEntity>,
        pipelineClickListener: (WorkflowPipelineEntity) -> Unit,
        workflowFieldsClickListener: (WorkflowPipelineEntity) -> Unit
    ) {
        findViewById<RecyclerView>(R.id.recyclerview_container).run {
            layoutManager = LinearLayoutManager(context)
            // Clearing the old decorations first keeps repeated calls from stacking one divider on
            // top of another.
            removeItemDecorations()
            addItemDecoration(LineDividerItemDecoration(0))

            adapter = HeterogeneousAdapter().apply {
                addDelegate(adapterDelegate<PipelineItem, HeterogeneousAdapter.Item>(R.layout.item_contact_pipeline) {
                    val textPipeline = findViewById<TextView>(R.id.textview_itemcontactpipeline_pipeline)
                    val textStage = findViewById<TextView>(R.id.textview_itemcontactpipeline_stage)
                    val textDates = findViewById<TextView>(R.id.textview_itemcontactpipeline_dates)
                    val textFields = findViewById<TextView>(R.id.textview_itemcontactpipeline_fields)
                    // Listeners are set once per view holder rather than in bind, and they use
                    // item when tapped, not when created.
                    itemView.setOnClickListener { pipelineClickListener(item.pipeline) }
                    textFields.setOnClickListener { workflowFieldsClickListener(item.pipeline) }
                    bind {
                        // The last element of transitions counts as the current stage. An empty
                        // list gives null, which empties and hides both the stage line and the
                        // date line.
                        val lastTransition = item.pipeline.transitions.lastOrNull()
                        textPipeline.text = item.pipeline.pipelineName
                        textStage.text = lastTransition?.toStage?.name.orEmpty()
                        // A stage with a null or empty name hides the line as well, not only a
                        // missing transition.
                        textStage.isVisible = !lastTransition?.toStage?.name.isNullOrEmpty()
                        // The day the contact reached its current stage
                        val since = formatTimestamp(lastTransition?.whenTimestamp, ISO_DATE_TIME_PATTERN, SHORT_DATE_YEAR_PATTERN)
                        textDates.text = since.orEmpty()
                        // An empty or null formatted date hides the line instead of leaving a
                        // blank gap.
                        textDates.isVisible = !since.isNullOrEmpty()
                        textFields.text = getString(R.string.workflow_fields)
                        // The fields line shows only when the pipeline has at least one field, so
                        // workflowFieldsClickListener can only be tapped for such pipelines.
                        textFields.isVisible = item.pipeline.fields.isNotEmpty()
                    }
                })
                // Every entity is wrapped in order; an empty list leaves the list empty.
                setItems(pipelines.map { PipelineItem(it) })
            }
        }
    }
}
