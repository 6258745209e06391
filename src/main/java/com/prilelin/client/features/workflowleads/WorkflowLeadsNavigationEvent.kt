/*
 * Lists, as a sealed hierarchy, the navigation events the workflow leads screen can emit; each
 * case carries what its target needs, such as candidate users or tags, a pipeline id with workflow
 * data fields, a contact, or an email address.
 */
package com.prilelin.client.features.workflowleads

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.DataFieldMemberEntity
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity

sealed class WorkflowLeadsNavigationEvent : NavigationEvent {

    /**
     * Six cases carry an outEventId with their payload; SendEmailClicked and BackClicked carry
     * none.
     */
    class ChooseAssignedToClicked(val users: List<UserEntity>, val outEventId: String) : WorkflowLeadsNavigationEvent()
    class ChooseTagsClicked(val tags: List<TagEntity>, val outEventId: String) : WorkflowLeadsNavigationEvent()
    class SelectExistingContactClicked(val pipelineId: String, val outEventId: String) : WorkflowLeadsNavigationEvent()
    /**
     * Person and company creation take the same data: the pipeline id and its workflow data
     * fields.
     */
    class AddNewPersonClicked(val pipelineId: String, val workflowDataFields: List<DataFieldMemberEntity> , val outEventId: String) : WorkflowLeadsNavigationEvent()
    class AddNewCompanyClicked(
        val pipelineId: String,
        val workflowDataFields: List<DataFieldMemberEntity>,
        val outEventId: String
    ) : WorkflowLeadsNavigationEvent()

    class ContactShown(val contact: ContactEntity, val pipelineId: String,val outEventId: String) : WorkflowLeadsNavigationEvent()
    class SendEmailClicked(val email: String) : WorkflowLeadsNavigationEvent()

    /**
     * A single object, since this case carries no data.
     */
    object BackClicked : WorkflowLeadsNavigationEvent()
}
