/*
 * Holds one page of a stage's leads together with its paging metadata from JSON.
 */
package com.prilelin.client.domain.entities

import com.google.gson.annotations.SerializedName

data class WorkflowLeadsDataEntity(@SerializedName("leads") val leads: List<WorkflowLeadEntity>,
                                   @SerializedName("meta") val meta: WorkflowLeadsMetaEntity,
                                   @SerializedName("stage") val stage: WorkflowStageEntity) {

    /**
     * Compares the loaded leads with the reported total. For example, 20 leads out of 20 gives
     * true.
     */
    val isAllLeadsLoaded: Boolean get() = leads.size >= meta.totalLeadsCount

}
