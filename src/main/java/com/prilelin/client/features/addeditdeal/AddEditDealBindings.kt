/*
 * Wires AddEditDealFeature to its view and to the rest of the app. The init block sets up what
 * needs no view: two shared-event listeners turn chooser results into wishes, and three bindings
 * fan one news stream out to the shared feature, the coordinator and analytics. Each of those
 * bindings maps news it ignores to null, which the binder drops. setup projects State into the
 * view model and maps UI events to wishes. The binder comes from AndroidBindings, which ties its
 * connections to lifecycleOwner.
 */
package com.prilelin.client.features.addeditdeal

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.ChooseContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.ChooseContactsSharedEvent
import com.prilelin.client.common.sharedfeature.events.ChooseUsersSharedEvent
import com.prilelin.client.common.sharedfeature.events.ConvertWorkflowSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateDealSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.domain.entities.ScreenType

/**
 * inEventId is the id the users and related-contacts choosers answer under, and the return id
 * handed on with details navigation. outEventId may be null, in which case no saved or converted
 * deal is published to the shared feature.
 */
class AddEditDealBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: AddEditDealFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    outEventId: String?,
    analyticsSender: AnalyticsSender,
    coordinator: Coordinator
) : AndroidBindings<AddEditDealView>(lifecycleOwner) {

    /**
     * Nothing here needs the view, so the listeners and news bindings are in place before setup
     * hands one over.
     */
    init {
        // The primary contact and the related contacts are picked in the same contacts chooser, so
        // the primary contact comes back under its own id.
        val primaryContactEventId = "$inEventId:primary_contact"

        // The users chooser answers with a list but a deal has one assignee, so only the first
        // user is taken and an empty list changes nothing. A contacts result replaces the related
        // contacts as a whole, and any other event type on this id is ignored.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is ChooseUsersSharedEvent -> event.users.firstOrNull()?.let {
                    feature.accept(AddEditDealFeature.Wish.ChangeAssignedTo(it))
                }

                is ChooseContactsSharedEvent -> feature.accept(
                    AddEditDealFeature.Wish.ChangeRelatedContacts(event.contacts)
                )
            }
        }
        // Accepts both the single-choice and the multi-choice contacts result on the
        // primary-contact id. From a list only the first contact is used, and an empty list leaves
        // the primary contact as it is.
        sharedFeature.setSharedEventListener(primaryContactEventId, lifecycleOwner) { _, event ->
            when (event) {
                is ChooseContactSharedEvent -> feature.accept(
                    AddEditDealFeature.Wish.ChangePrimaryContact(event.contact)
                )

                is ChooseContactsSharedEvent -> event.contacts.firstOrNull()?.let {
                    feature.accept(AddEditDealFeature.Wish.ChangePrimaryContact(it))
                }
            }
        }

        // The caller listening on outEventId gets the saved deal; a converted workflow tells its
        // workflows screen that the conversion is done.
        binder.bind(feature.news to sharedFeature using { news: AddEditDealFeature.News ->
            when (news) {
                is AddEditDealFeature.News.DealSaved -> outEventId?.let { UpdateDealSharedEvent(it, news.deal) }
                is AddEditDealFeature.News.WorkflowToDealConverted -> outEventId?.let { ConvertWorkflowSharedEvent(it) }
                else -> null
            }
        })

        // Back to details and a save open the details screen with inEventId as its return id (the
        // id that details screen was opened with), never with outEventId, on which that details
        // screen listens itself.
        binder.bind(feature.news to coordinator using { news: AddEditDealFeature.News ->
            when (news) {
                is AddEditDealFeature.News.ChooseUsersClicked ->
                    AddEditDealNavigationEvent.ChooseUsersClicked(news.users, inEventId)

                is AddEditDealFeature.News.ChooseContactsClicked ->
                    AddEditDealNavigationEvent.ChooseContactsClicked(news.contacts, inEventId)

                is AddEditDealFeature.News.ChooseContactClicked ->
                    AddEditDealNavigationEvent.ChooseContactClicked(news.contact, primaryContactEventId)

                is AddEditDealFeature.News.NavigateBackClicked ->
                    AddEditDealNavigationEvent.NavigateBackClicked(news.activityId, inEventId)

                // Matched by equality rather than by type, and sent with no return id.
                AddEditDealFeature.News.CloseScreenClicked -> AddEditDealNavigationEvent.CloseScreenClicked

                is AddEditDealFeature.News.DealSaved ->
                    AddEditDealNavigationEvent.DealSaved(news.deal.activityId, inEventId)

                is AddEditDealFeature.News.WorkflowToDealConverted -> AddEditDealNavigationEvent.WorkflowToDealConverted
            }
        })

        // Only a saved deal is tracked. An Add screen counts as created and every other screen
        // type as edited, and any other news maps to null and sends nothing.
        binder.bind(feature.news to analyticsSender using { news: AddEditDealFeature.News ->
            if (news is AddEditDealFeature.News.DealSaved) {
                when (news.screenType) {
                    ScreenType.Add -> AnalyticsEvent.CreatedDeal(tabName = "")
                    else -> AnalyticsEvent.EditedDeal(tabName = "")
                }
            } else {
                null
            }
        })
    }

    /**
     * Bound here because it needs the view, which is only handed over in setup. Null text fields
     * are shown as empty strings.
     */
    override fun setup(view: AddEditDealView) {
        // Save stays available while nothing loads, so an empty name reaches the feature and shows
        // its validation error.
        binder.bind(feature to view using { state: AddEditDealFeature.State ->
            AddEditDealView.ViewModel(
                name = state.name ?: "",
                description = state.description ?: "",
                privacy = state.privacy,
                primaryContact = state.primaryContact,
                pipelines = state.pipelines,
                stages = state.stages,
                pipeline = state.pipeline,
                stage = state.stage,
                probability = state.probability,
                amount = state.amount ?: "",
                closeDate = state.closeDate ?: "",
                assignedTo = state.assignedTo,
                relatedContacts = state.relatedContacts,
                datePickerVisible = state.isDatePickerVisible,
                isPrivacyTypesVisible = state.isPrivacyTypesVisible,
                isPipelinesVisible = state.isPipelinesVisible,
                isStagesVisible = state.isStagesVisible,
                isProbabilitiesVisible = state.isProbabilitiesVisible,
                isSaveAvailable = !state.isLoading,
                isLoading = state.isLoading,
                error = state.error
            )
        })

        // Each UI event maps to one wish except the three text changes, which map to null when the
        // text equals the state and then send nothing.
        binder.bind(view to feature using { event: AddEditDealView.UiEvent ->
            when (event) {
                AddEditDealView.UiEvent.BackClicked -> AddEditDealFeature.Wish.CloseScreen
                AddEditDealView.UiEvent.SaveClicked -> AddEditDealFeature.Wish.SaveDeal
                AddEditDealView.UiEvent.PipelineClicked -> AddEditDealFeature.Wish.ShowPipelines
                AddEditDealView.UiEvent.StageClicked -> AddEditDealFeature.Wish.ShowStages
                AddEditDealView.UiEvent.ProbabilityClicked -> AddEditDealFeature.Wish.ShowProbabilities
                AddEditDealView.UiEvent.RelatedContactsClicked -> AddEditDealFeature.Wish.ShowRelatedContacts
                AddEditDealView.UiEvent.AssignedToClicked -> AddEditDealFeature.Wish.ShowUsers
                AddEditDealView.UiEvent.PrivateClicked -> AddEditDealFeature.Wish.ShowPrivacyTypes
                // Each list or picker gets a show wish from its click and a hide wish from its
                // dismissal, so the feature's visibility flags follow the view.
                AddEditDealView.UiEvent.PrivateTypesHidden -> AddEditDealFeature.Wish.HidePrivacyTypes
                AddEditDealView.UiEvent.PipelinesHidden -> AddEditDealFeature.Wish.HidePipelines
                AddEditDealView.UiEvent.StagesHidden -> AddEditDealFeature.Wish.HideStages
                AddEditDealView.UiEvent.ProbabilitiesHidden -> AddEditDealFeature.Wish.HideProbabilities
                AddEditDealView.UiEvent.CloseDateClicked -> AddEditDealFeature.Wish.ShowCalendar
                // Canceling the date picker only hides it; a picked date arrives separately as
                // CloseDateChanged.
                AddEditDealView.UiEvent.CloseDateCanceled -> AddEditDealFeature.Wish.HideCalendar
                AddEditDealView.UiEvent.PrimaryContactClicked -> AddEditDealFeature.Wish.ShowPrimaryContacts
                is AddEditDealView.UiEvent.PrivacyChanged -> AddEditDealFeature.Wish.ChangePrivacy(event.privacy)
                // The text fields echo each value the state shows them, and the feature reduces on the
                // main thread later: an echo of the blank form landing after the loaded deal would set
                // it back and echo again without end. Only a text that differs from the state is sent.
                is AddEditDealView.UiEvent.NameChanged ->
                    event.name.takeIf { it != feature.state.name.orEmpty() }?.let { AddEditDealFeature.Wish.ChangeName(it) }
                is AddEditDealView.UiEvent.DescriptionChanged ->
                    event.description.takeIf { it != feature.state.description.orEmpty() }?.let { AddEditDealFeature.Wish.ChangeDescription(it) }
                is AddEditDealView.UiEvent.AmountChanged ->
                    event.amount.takeIf { it != feature.state.amount.orEmpty() }?.let { AddEditDealFeature.Wish.ChangeAmount(it) }
                is AddEditDealView.UiEvent.CloseDateChanged -> AddEditDealFeature.Wish.ChangeCloseDate(event.date)
                is AddEditDealView.UiEvent.PipelineChanged -> AddEditDealFeature.Wish.ChangePipeline(event.pipeline)
                is AddEditDealView.UiEvent.StageChanged -> AddEditDealFeature.Wish.ChangeStage(event.stage)
                is AddEditDealView.UiEvent.ProbabilityChanged -> AddEditDealFeature.Wish.ChangeProbability(event.probability)
            }
        })
    }
}
