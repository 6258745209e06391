/*
 * Represents a workflow pipeline parsed from JSON along with its transitions. The extra mutable
 * properties have no JSON name annotations and hold progress, undo, field and expansion state.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class WorkflowPipelineEntity(@SerializedName("pipeline_color") val pipelineColor: String,
                                  @SerializedName("pipeline_id") val pipelineId: String,
                                  @SerializedName("pipeline_name") val pipelineName: String,
                                  @SerializedName("transitions") val transitions: List<WorkflowTransitionEntity>,
                                  var stageProgress: Float = 0F,
                                  var canUndoLastStage: Boolean = false,
                                  var fields: List<DataFieldMemberEntity> = emptyList(),
                                  var isFieldsExpanded: Boolean = false,
                                  var isFinished: Boolean = false) {

    /**
     * Checks only the last transition. The result is true when there are no transitions or when
     * any link in the toStage, role chain is null.
     */
    val isActive: Boolean
        get() = !(transitions.lastOrNull()?.toStage?.role?.isFinal ?: false)

    /**
     * True if any transition, not just the last one, leads to a final stage. An empty list gives
     * false.
     */
    val isFinal: Boolean
        get() = transitions.any { transition -> transition.toStage?.role?.isFinal ?: false }

}
