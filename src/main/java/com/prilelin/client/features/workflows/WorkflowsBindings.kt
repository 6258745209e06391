/*
 * Wires the workflows screen together. Shared events become feature wishes, and feature news goes
 * to both the shared channel and the navigation coordinator; these bindings are made at
 * construction. Once a view is set up, state is rendered into a view model and UI events become
 * wishes. inEventId is the channel listened on and handed to navigation, while outEventId tags
 * published updates.
 */
package com.prilelin.client.features.workflows

import androidx.lifecycle.LifecycleOwner

import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.platform.recyclerview.WorkflowPipelineItem
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.ConvertWorkflowSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateWorkflowsSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.features.workflows.WorkflowsView.ActiveWorkflowsItem
import com.prilelin.client.features.workflows.WorkflowsView.EmptyWorkflowsItem
import com.prilelin.client.features.workflows.WorkflowsView.FinalWorkflowsItem
import com.prilelin.client.features.workflows.WorkflowsView.ViewModel

class WorkflowsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: WorkflowsFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    outEventId: String,
    coordinator: Coordinator
) : AndroidBindings<WorkflowsView>(lifecycleOwner) {

    init {

        // Only conversion and contact-update events on inEventId are handled, and the when has no
        // else, so other event types do nothing. An updated contact is passed to the feature as
        // is.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is ConvertWorkflowSharedEvent -> feature.accept(WorkflowsFeature.Wish.FinishConvertingWorkflowToDeal)
                is UpdateContactSharedEvent -> feature.accept(WorkflowsFeature.Wish.UpdateContact(event.contact))
            }
        }

        // Both listed news kinds publish the same refresh event tagged with outEventId. Other news
        // maps to null, and the binder forwards nothing for null.
        binder.bind(feature.news to sharedFeature using { news ->
            when (news) {
                WorkflowsFeature.News.ContactToWorkflowAdded -> UpdateWorkflowsSharedEvent(outEventId)
                WorkflowsFeature.News.PipelineStageChanged -> UpdateWorkflowsSharedEvent(outEventId)
                else -> null
            }
        })

        // Only navigation news reaches the coordinator, and the rest maps to null. The two news
        // bindings therefore handle disjoint sets of news.
        binder.bind(feature.news to coordinator using { news ->
            when (news) {
                WorkflowsFeature.News.BackClicked -> WorkflowsNavigationEvent.BackClicked
                is WorkflowsFeature.News.ConvertWorkflowToDealClicked -> {
                    // Hands over inEventId, the same id this class listens on for
                    // ConvertWorkflowSharedEvent.
                    WorkflowsNavigationEvent.ConvertWorkflowToDealClicked(news.contact, inEventId)
                }
                is WorkflowsFeature.News.EditWorkflowFieldsClicked -> {
                    // A fixed id string goes between the contact and inEventId. It depends on
                    // neither the news nor the state.
                    WorkflowsNavigationEvent.EditWorkflowFieldsClicked(news.contact, "616e8e9bfa6cf86ac91a3441", inEventId)
                }
                else -> null
            }
        })
    }

    override fun setup(view: WorkflowsView) {
        // Rebuilds the whole view model from each state. The item list has an active section only
        // if activePipelines is non-empty, a final section only if finalPipelines is non-empty,
        // and an empty placeholder only if pipelines is empty and nothing is loading. For example,
        // no active pipelines, two final ones and non-empty pipelines yield just the final
        // section. The picker list drops contact pipelines whose pipelineId matches an active one,
        // then drops unavailable ones. A null selected pipeline shows as an empty name.
        binder.bind(feature to view using { state ->
            ViewModel(
                state.contact.fullName,
                (if (state.activePipelines.isNotEmpty()) listOf(ActiveWorkflowsItem(state.activePipelines, state.users)) else emptyList()) +
                    (if (state.finalPipelines.isNotEmpty()) listOf(FinalWorkflowsItem(state.finalPipelines)) else emptyList()) +
                    (if (state.pipelines.isEmpty() && !state.isLoading) listOf(EmptyWorkflowsItem) else emptyList()),
                state.contactsPipelines
                    .filter { contactsPipeline -> state.activePipelines.none { contactsPipeline.pipelineId == it.pipelineId } }
                    .filter { it.isAvailable }
                    .map(::WorkflowPipelineItem),
                state.pipelineStages,
                state.pipelineLostReasons,
                state.selectedPipeline?.pipelineName ?: "",
                state.workflowPipelinesVisible,
                state.pipelineStagesVisible,
                state.pipelineLostReasonsVisible,
                state.exitWorkflowSuccessfulVisible,
                state.wantRemoveFromWorkflow,
                state.isLoading,
                state.error
            )
        })

        // Each UI event maps to exactly one wish. The when has no else, so it must stay
        // exhaustive, and any new UiEvent subtype needs a branch here.
        binder.bind(view to feature using {
            when (it) {
                WorkflowsView.UiEvent.BackClicked -> WorkflowsFeature.Wish.NavigateBack
                WorkflowsView.UiEvent.AddToWorkflowClicked -> WorkflowsFeature.Wish.ShowWorkflowPipelines
                is WorkflowsView.UiEvent.WorkflowPipelineSelected -> WorkflowsFeature.Wish.SelectWorkflowPipeline(it.pipeline)
                WorkflowsView.UiEvent.WorkflowPipelinesHidden -> WorkflowsFeature.Wish.HideWorkflowPipelines
                is WorkflowsView.UiEvent.ChangePipelineStageClicked -> WorkflowsFeature.Wish.ShowPipelineStages(
                    it.pipeline
                )
                is WorkflowsView.UiEvent.PipelineStageChanged -> WorkflowsFeature.Wish.ChangePipelineStage(it.stage)
                is WorkflowsView.UiEvent.ConvertWorkflowToDealClicked -> WorkflowsFeature.Wish.ConvertWorkflowToDeal(it.stage)
                WorkflowsView.UiEvent.RemoveFromWorkflowClicked -> WorkflowsFeature.Wish.RemoveContactFromWorkflow
                WorkflowsView.UiEvent.RemovingFromWorkflowConfirmed -> WorkflowsFeature.Wish.ConfirmRemovingFromWorkflow
                WorkflowsView.UiEvent.RemovingFromWorkflowCanceled -> WorkflowsFeature.Wish.CancelRemovingFromWorkflow
                WorkflowsView.UiEvent.PipelineStagesHidden -> WorkflowsFeature.Wish.HidePipelineStages
                is WorkflowsView.UiEvent.PipelineLostReasonChosen -> WorkflowsFeature.Wish.ChoosePipelineLostReason(it.lostReason)
                WorkflowsView.UiEvent.PipelineLostReasonsHidden -> WorkflowsFeature.Wish.HidePipelineLostReasons
                is WorkflowsView.UiEvent.UndoPipelineClicked -> WorkflowsFeature.Wish.UndoPipelineStage(it.pipeline)
                is WorkflowsView.UiEvent.FieldsVisibilityClicked -> WorkflowsFeature.Wish.ChangeWorkflowFieldsVisibility(it.pipeline)
                is WorkflowsView.UiEvent.EditFieldsClicked -> WorkflowsFeature.Wish.EditWorkflowFields(it.pipeline)
            }
        })
    }
}
