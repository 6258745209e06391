/*
 * Connects the workflow-picker feature to its screen and to sharedFeature. The news binding is
 * made in the constructor, so every choice reaches sharedFeature as a
 * ContactsFilterWorkflowSharedEvent tagged with outEventId, whether or not a view is attached.
 * setup then links the two ways: feature state becomes the view model, and view clicks become
 * feature wishes.
 */
package com.prilelin.client.features.contacts.filter.workflows

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.ContactsFilterWorkflowSharedEvent

class ContactsWorkflowsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: ContactsWorkflowsFeature,
    sharedFeature: SharedFeature,
    outEventId: String
) : AndroidBindings<ContactsWorkflowsView>(lifecycleOwner) {

    init {
        // A specific workflow sets only the workflow argument, while "any workflow" sets only
        // inAnyWorkflow = true, so receivers can tell the two choices apart.
        binder.bind(feature.news to sharedFeature using { news ->
            when (news) {
                is ContactsWorkflowsFeature.News.WorkflowChosen ->
                    ContactsFilterWorkflowSharedEvent(outEventId, workflow = news.workflow)

                is ContactsWorkflowsFeature.News.InAnyWorkflowChosen ->
                    ContactsFilterWorkflowSharedEvent(outEventId, inAnyWorkflow = true)
            }
        })
    }

    override fun setup(view: ContactsWorkflowsView) {
        // The "any workflow" item always comes first, followed by one item per workflow; for
        // example, two workflows give three items. An item is marked selected when it equals
        // chosenWorkflow. isEmpty is false during loading, so the empty state and the loading
        // state are never both shown.
        binder.bind(feature to view using { state ->
            ContactsWorkflowsView.ViewModel(
                items = listOf(ContactsWorkflowsView.AnyWorkflowItem(state.inAnyWorkflow))
                        + state.workflows.map { workflow ->
                    ContactsWorkflowsView.WorkflowItem(
                        workflow = workflow,
                        isSelected = state.chosenWorkflow == workflow
                    )
                },
                isLoading = state.isLoading,
                isEmpty = !state.isLoading && state.workflows.isEmpty(),
                error = state.error
            )
        })

        binder.bind(view to feature using { uiEvent ->
            when (uiEvent) {
                is ContactsWorkflowsView.UiEvent.WorkflowClicked ->
                    ContactsWorkflowsFeature.Wish.ChooseWorkflow(uiEvent.workflow)
                is ContactsWorkflowsView.UiEvent.InAnyWorkflowClicked ->
                    ContactsWorkflowsFeature.Wish.ChooseInAnyWorkflow
            }
        })
    }
}
