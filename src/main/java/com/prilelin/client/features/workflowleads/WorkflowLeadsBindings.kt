/*
 * Wires the leads-by-workflow screen together: it carries view events into the feature, feature
 * state into the view, feature news into navigation, and events from other screens back into the
 * feature. The init block sets up the two connections that need no view: the shared-event listener
 * and the news-to-coordinator binding. setup adds the two view connections each time a view is
 * attached. The same inEventId is used to register the listener and is packed into the navigation
 * events that open choosers and contact screens. This pairs those screens' results with this
 * screen's listener.
 */
package com.prilelin.client.features.workflowleads

import androidx.lifecycle.LifecycleOwner
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.RelatedContactEntity
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.AddContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.ChooseContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.ChooseContactsSharedEvent
import com.prilelin.client.common.sharedfeature.events.ChooseTagsSharedEvent
import com.prilelin.client.common.sharedfeature.events.ChooseUsersSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateWorkflowsSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener

/**
 * The binder comes from AndroidBindings and follows lifecycleOwner, so every connection made here
 * stops with that lifecycle. Only feature is kept as a property, because setup needs it after
 * construction.
 */
internal class WorkflowLeadsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: WorkflowLeadsFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    coordinator: Coordinator
) : AndroidBindings<WorkflowLeadsView>(lifecycleOwner) {
    /**
     * These connections run from construction, before any view is attached, so navigation and
     * results from other screens still reach the feature while the view is absent.
     */
    init {
        // Each event type listed here turns into exactly one wish; any other event type produces
        // none. A single picked contact and a list of picked contacts both go through toContact,
        // so the feature only ever receives ContactEntity values. For example, three related
        // contacts in ChooseContactsSharedEvent become one AddContactsToWorkflow wish with three
        // contacts. Updates to workflows and to a contact both cause a full LoadWorkflowLeads
        // rather than a partial change.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is ChooseUsersSharedEvent -> feature.accept(
                    WorkflowLeadsFeature.Wish.ChangeAssignedTo(event.users)
                )
                is ChooseTagsSharedEvent -> feature.accept(
                    WorkflowLeadsFeature.Wish.ChangeTags(event.tags)
                )
                is AddContactSharedEvent -> feature.accept(
                    WorkflowLeadsFeature.Wish.AddContactToWorkflow(event.contact)
                )
                is ChooseContactSharedEvent -> feature.accept(
                    WorkflowLeadsFeature.Wish.AddContactToWorkflow(event.contact.toContact())
                )
                is ChooseContactsSharedEvent -> feature.accept(
                    WorkflowLeadsFeature.Wish.AddContactsToWorkflow(event.contacts.map { it.toContact() })
                )
                is UpdateWorkflowsSharedEvent -> feature.accept(WorkflowLeadsFeature.Wish.LoadWorkflowLeads)
                is UpdateContactSharedEvent -> feature.accept(WorkflowLeadsFeature.Wish.LoadWorkflowLeads)
            }
        }

        // The when is the value of the mapping lambda, so the compiler requires it to cover every
        // News subtype; adding a News type without a case here will not compile. Cases that open
        // another screen append inEventId, while BackClicked and SendEmailClicked leave the screen
        // or hand off the email address and carry no id.
        binder.bind(
            feature.news to coordinator using { news: WorkflowLeadsFeature.News ->
                when (news) {
                    is WorkflowLeadsFeature.News.BackClicked -> WorkflowLeadsNavigationEvent.BackClicked
                    is WorkflowLeadsFeature.News.ChooseAssignedToClicked -> WorkflowLeadsNavigationEvent.ChooseAssignedToClicked(
                        news.users,
                        inEventId
                    )
                    is WorkflowLeadsFeature.News.ChooseTagsClicked -> WorkflowLeadsNavigationEvent.ChooseTagsClicked(
                        news.tags,
                        inEventId
                    )
                    is WorkflowLeadsFeature.News.SelectExistingContactClicked ->
                        WorkflowLeadsNavigationEvent.SelectExistingContactClicked(news.pipelineId, inEventId)
                    is WorkflowLeadsFeature.News.AddNewPersonClicked -> WorkflowLeadsNavigationEvent.AddNewPersonClicked(
                        news.pipelineId,
                        news.workflowDataFields,
                        inEventId
                    )
                    is WorkflowLeadsFeature.News.AddNewCompanyClicked -> WorkflowLeadsNavigationEvent.AddNewCompanyClicked(
                        news.pipelineId,
                        news.workflowDataFields,
                        inEventId
                    )
                    is WorkflowLeadsFeature.News.SendEmailClicked -> WorkflowLeadsNavigationEvent.SendEmailClicked(
                        news.email
                    )
                    is WorkflowLeadsFeature.News.ContactShown -> WorkflowLeadsNavigationEvent.ContactShown(
                        news.contact,
                        news.pipelineId,
                        inEventId
                    )
                }
            }
        )
    }

    /**
     * Called with the view when it is attached. It adds the state-to-view and view-to-feature
     * connections to the same lifecycle-bound binder used in init.
     */
    override fun setup(view: WorkflowLeadsView) {
        // Builds a full ViewModel from each State, copying most fields as they are. A null contact
        // shows as an empty name. stages is derived from leads in the same order, with one entry
        // per lead group; for example, leads for stages A, B and C give stages [A, B, C], and
        // empty leads give empty stages. cardFieldItems wraps each workflow field one to one, so
        // it always has the same length as workflowFields.
        binder.bind(
            feature to view using { state: WorkflowLeadsFeature.State ->
                WorkflowLeadsView.ViewModel(
                    contactName = state.contact?.fullName ?: "",
                    selectedWorkflowColor = state.selectedPipeline.color,
                    selectedWorkflowName = state.selectedPipeline.name,
                    exitWorkflowSuccessfulVisible = state.exitWorkflowSuccessfulVisible,
                    wantRemoveFromWorkflow = state.wantRemoveFromWorkflow,
                    leads = state.leads,
                    stages = state.leads.map { it.stage },
                    sortType = state.sortType,
                    assignedTo = state.assignedTo,
                    tags = state.tags,
                    stuck = state.stuck,
                    lostReasons = state.lostReasons,
                    cardFieldItems = state.workflowFields.map { WorkflowLeadsView.CardFieldItem(it) },
                    workflowFields = state.workflowFields,
                    expandedLeads = state.expandedLeads,
                    filtersVisible = state.filtersVisible,
                    fieldsVisible = state.fieldsVisible,
                    contactTypesVisible = state.contactTypesVisible,
                    optionsMenuVisible = state.optionsMenuVisible,
                    sortTypesVisible = state.sortTypesVisible,
                    stagesVisible = state.stagesVisible,
                    lostReasonsVisible = state.lostReasonsVisible,
                    selectedStage = state.selectedStage,
                    lastStagePosition = state.lastStagePosition,
                    lastFocusedColumn = state.lastFocusedColumn,
                    isLoading = state.isLoading,
                    isLoadingMore = state.isLoadingMore,
                    error = state.error
                )
            }
        )

        // Turns each UI event into one wish. Because the when is the lambda's value, every UiEvent
        // subtype must be handled here or the code will not compile. Most cases just rename the
        // event; the rest pass along the stage, position, lead or contact fields unchanged.
        binder.bind(
            view to feature using { uiEvent: WorkflowLeadsView.UiEvent ->
                when (uiEvent) {
                    is WorkflowLeadsView.UiEvent.BackClicked -> WorkflowLeadsFeature.Wish.NavigateBack
                    // Removal takes two steps: the click becomes RemoveContactFromWorkflow, and
                    // the dialog's answer becomes either ConfirmRemovingFromWorkflow or
                    // CancelRemovingFromWorkflow. The dialog's visibility comes back through
                    // wantRemoveFromWorkflow in the state binding above.
                    WorkflowLeadsView.UiEvent.RemoveFromWorkflowClicked -> WorkflowLeadsFeature.Wish.RemoveContactFromWorkflow
                    WorkflowLeadsView.UiEvent.RemovingFromWorkflowConfirmed -> WorkflowLeadsFeature.Wish.ConfirmRemovingFromWorkflow
                    WorkflowLeadsView.UiEvent.RemovingFromWorkflowCanceled -> WorkflowLeadsFeature.Wish.CancelRemovingFromWorkflow
                    is WorkflowLeadsView.UiEvent.LoadMoreLeadsRequested -> WorkflowLeadsFeature.Wish.LoadMoreLeads(
                        uiEvent.stage,
                        uiEvent.stagePosition
                    )
                    is WorkflowLeadsView.UiEvent.AddContactClicked -> WorkflowLeadsFeature.Wish.ShowContactTypes(
                        uiEvent.stage,
                        uiEvent.stagePosition
                    )
                    is WorkflowLeadsView.UiEvent.ContactTypeChosen -> WorkflowLeadsFeature.Wish.ChooseContactType(uiEvent.type)
                    is WorkflowLeadsView.UiEvent.ContactTypesHidden -> WorkflowLeadsFeature.Wish.HideContactTypes
                    is WorkflowLeadsView.UiEvent.ShowFiltersClicked -> WorkflowLeadsFeature.Wish.ShowFilters
                    is WorkflowLeadsView.UiEvent.FiltersHidden -> WorkflowLeadsFeature.Wish.HideFilters
                    // These three cases have no payload, so they match the event objects directly
                    // instead of using an is check.
                    WorkflowLeadsView.UiEvent.SortTypeClicked -> WorkflowLeadsFeature.Wish.ShowSortType
                    // The users chosen for the assigned-to filter do not arrive through this
                    // binding. They come back through the shared-event listener in init as
                    // ChangeAssignedTo.
                    WorkflowLeadsView.UiEvent.AssignedToClicked -> WorkflowLeadsFeature.Wish.ShowAssignedTo
                    // Chosen tags likewise come back through the shared-event listener as
                    // ChangeTags, not from the view.
                    WorkflowLeadsView.UiEvent.TagsClicked -> WorkflowLeadsFeature.Wish.ShowTags
                    is WorkflowLeadsView.UiEvent.StuckChanged -> WorkflowLeadsFeature.Wish.ChangeStuck(uiEvent.stuck)
                    is WorkflowLeadsView.UiEvent.ChangeWorkflowStage -> WorkflowLeadsFeature.Wish.ChangeWorkflowStage(
                        uiEvent.lead,
                        uiEvent.newStagePosition
                    )
                    is WorkflowLeadsView.UiEvent.OptionsMenuClicked -> WorkflowLeadsFeature.Wish.ShowOptionsMenu(
                        uiEvent.stage,
                        uiEvent.contact
                    )
                    is WorkflowLeadsView.UiEvent.OptionsMenuCanceled -> WorkflowLeadsFeature.Wish.HideOptionsMenu
                    is WorkflowLeadsView.UiEvent.ExitSuccessfulClicked -> WorkflowLeadsFeature.Wish.ExitSuccessful
                    is WorkflowLeadsView.UiEvent.ExitUnsuccessfulClicked -> WorkflowLeadsFeature.Wish.ExitUnsuccessful
                    is WorkflowLeadsView.UiEvent.ShowFieldsClicked -> WorkflowLeadsFeature.Wish.ShowFields
                    is WorkflowLeadsView.UiEvent.FieldsHidden -> WorkflowLeadsFeature.Wish.HideFields
                    is WorkflowLeadsView.UiEvent.FieldsVisibilityChanged -> WorkflowLeadsFeature.Wish.ChangeFieldsVisibility(
                        uiEvent.field,
                        uiEvent.visible
                    )
                    // Showing, choosing and hiding the stage list are three separate wishes. The
                    // list's visibility is driven by stagesVisible and the highlighted stage by
                    // selectedStage, both taken from the state mapping.
                    WorkflowLeadsView.UiEvent.ShowStagesClicked -> WorkflowLeadsFeature.Wish.ShowStages
                    is WorkflowLeadsView.UiEvent.StageSelected -> WorkflowLeadsFeature.Wish.ChangeStage(uiEvent.stage)
                    // Hiding the stage list is its own wish, so closing the list without picking a
                    // stage leaves the selected stage as it was.
                    WorkflowLeadsView.UiEvent.StagesHidden -> WorkflowLeadsFeature.Wish.HideStages
                    is WorkflowLeadsView.UiEvent.SortTypeChanged -> WorkflowLeadsFeature.Wish.ChangeSortType(uiEvent.type)
                    is WorkflowLeadsView.UiEvent.SortTypesHidden -> WorkflowLeadsFeature.Wish.HideSortTypes
                    is WorkflowLeadsView.UiEvent.LostReasonChosen -> WorkflowLeadsFeature.Wish.ChooseLostReason(uiEvent.reason)
                    is WorkflowLeadsView.UiEvent.LostReasonsHidden -> WorkflowLeadsFeature.Wish.HideLostReasons
                    is WorkflowLeadsView.UiEvent.ContactClicked -> WorkflowLeadsFeature.Wish.ShowContact(uiEvent.contact)
                    is WorkflowLeadsView.UiEvent.EmailClicked -> WorkflowLeadsFeature.Wish.SendEmail(uiEvent.email)
                    is WorkflowLeadsView.UiEvent.FocusedColumnChanged -> WorkflowLeadsFeature.Wish.ChangeFocusedColumn(
                        uiEvent.focusedColumn
                    )
                    is WorkflowLeadsView.UiEvent.ExpandedLeadsChanged -> WorkflowLeadsFeature.Wish.ChangeExpandedLeads(
                        uiEvent.lead,
                        uiEvent.isExpanded
                    )
                }
            }
        )
    }
}

// A contact picked in the contacts chooser goes into the workflow by its id.
private fun RelatedContactEntity.toContact() = ContactEntity(id = id.orEmpty(), name = name, avatarUrl = avatarUrl)
