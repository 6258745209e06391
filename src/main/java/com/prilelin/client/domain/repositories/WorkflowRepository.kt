/*
 * Declares changes to a lead within a workflow. Each call is addressed by the workflow id and the
 * lead id and emits a ContactEntity. A stage update also needs a stageId, and only the
 * unsuccessful exit takes a reason, which may be null.
 */
package com.prilelin.client.domain.repositories

import com.prilelin.client.domain.entities.ContactEntity
import io.reactivex.Single

interface WorkflowRepository {

    fun updateWorkflowLeadStage(relatedWorkflowId: String, stageId: String, leadId: String): Single<ContactEntity>

    fun deleteWorkflowLead(relatedWorkflowId: String, leadId: String): Single<ContactEntity>

    fun undoWorkflowLeadStage(relatedWorkflowId: String, leadId: String): Single<ContactEntity>

    fun exitWorkflowLeadSuccessful(relatedWorkflowId: String, leadId: String): Single<ContactEntity>

    fun exitWorkflowLeadUnsuccessful(relatedWorkflowId: String,
                                     leadId: String, reason: String?): Single<ContactEntity>
}
