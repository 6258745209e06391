/*
 * Navigation events raised by the workflows screen. The two click events pass along the contact
 * and the caller's outEventId, while BackClicked carries no data.
 */
package com.prilelin.client.features.workflows

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.ContactEntity

sealed class WorkflowsNavigationEvent : NavigationEvent {
    class EditWorkflowFieldsClicked(
        val contact: ContactEntity,
        val workflowFieldsTabId: String,
        val outEventId: String
    ) : WorkflowsNavigationEvent()

    class ConvertWorkflowToDealClicked(
        val contact: ContactEntity,
        val outEventId: String
    ) : WorkflowsNavigationEvent()

    object BackClicked : WorkflowsNavigationEvent()
}
