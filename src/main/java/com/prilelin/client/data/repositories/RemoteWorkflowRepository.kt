/*
 * Implements WorkflowRepository by forwarding each lead operation in a pipeline to the backend
 * API. Every call answers with the affected contact as a Single. The backend takes the lead id
 * before the pipeline id, the reverse of these methods' parameter order, so each call swaps them.
 */
package com.prilelin.client.data.repositories

import com.prilelin.client.data.datasources.NimbleWebApi
import com.prilelin.client.data.entities.requests.ExitWorkflowLeadRequest
import com.prilelin.client.data.entities.requests.UpdateWorkflowLeadStageRequest
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.repositories.WorkflowRepository
import io.reactivex.Single

class RemoteWorkflowRepository(private val backend: NimbleWebApi) : WorkflowRepository {
    override fun updateWorkflowLeadStage(pipelineId: String, stageId: String, leadId: String): Single<ContactEntity> {
        // The target stage goes in the request body, not in the path arguments.
        return backend.updateWorkflowLeadStage(leadId, pipelineId, UpdateWorkflowLeadStageRequest(stageId))
    }

    override fun exitWorkflowLeadSuccessful(pipelineId: String, leadId: String): Single<ContactEntity> {
        return backend.exitWorkflowLeadSuccessful(leadId, pipelineId, ExitWorkflowLeadRequest())
    }

    override fun exitWorkflowLeadUnsuccessful(pipelineId: String, leadId: String, lostReason: String?): Single<ContactEntity> {
        // A successful exit sends a default request, while this call fills only lostReason, which
        // may be null.
        return backend.exitWorkflowLeadUnsuccessful(leadId, pipelineId, ExitWorkflowLeadRequest(lostReason = lostReason))
    }

    override fun deleteWorkflowLead(pipelineId: String, leadId: String): Single<ContactEntity> {
        return backend.deleteWorkflowLead(leadId, pipelineId)
    }

    override fun undoWorkflowLeadStage(pipelineId: String, leadId: String): Single<ContactEntity> {
        return backend.undoWorkflowLeadStage(leadId, pipelineId)
    }
}
