/*
 * Connects DealsFilterFeature to its view, to other screens through SharedFeature, and to
 * navigation through Coordinator. The constructor sets up the links that do not depend on a view.
 * Shared events arriving under inEventId become wishes, FilterUpdated news is republished under
 * outEventId, and back and chooser news become navigation events. setup then renders each State
 * into a ViewModel and turns every UiEvent into a wish. The chooser navigation events carry
 * inEventId, the same id the shared-event listener here is registered under.
 */
package com.prilelin.client.features.deals.filter

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.ChooseTagsSharedEvent
import com.prilelin.client.common.sharedfeature.events.ChooseUsersSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateDealsFilterShareEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.domain.entities.DealStatusType
import com.prilelin.client.domain.entities.SortType
import com.prilelin.client.domain.entities.TagEntity
import com.prilelin.client.domain.entities.UserEntity
import com.prilelin.client.features.deals.NewDealPipelineItem
import com.prilelin.client.features.deals.PipelineItem

class DealsFilterBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: DealsFilterFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    outEventId: String,
    coordinator: Coordinator
) : AndroidBindings<DealsFilterView>(lifecycleOwner) {

    init {
        // Tag events carry TagEntity objects, but the feature keeps names only, so tags without a
        // tagName are dropped. Any other event type maps to null and is never sent to the feature.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is ChooseUsersSharedEvent -> DealsFilterFeature.Wish.ChangeAssignedTo(event.users)
                is ChooseTagsSharedEvent -> DealsFilterFeature.Wish.ChangeTags(event.tags.mapNotNull { it.tagName })
                else -> null
            }?.let { feature.accept(it) }
        }

        // Only FilterUpdated news leaves through SharedFeature; returning null for any other news
        // publishes nothing.
        binder.bind(
            feature.news to sharedFeature using {
                when (it) {
                    is DealsFilterFeature.News.FilterUpdated -> {
                        UpdateDealsFilterShareEvent(
                            eventId = outEventId,
                            filter = it.filter
                        )
                    }
                    else -> null
                }
            }
        )

        // Tag names are rebuilt into TagEntity objects here, the reverse of the mapping in the
        // listener above. Both chooser events carry inEventId, the id that listener is registered
        // under.
        binder.bind(
            feature.news to coordinator using {
                when (it) {
                    DealsFilterFeature.News.BackClicked -> DealsFilterNavigationEvent.BackClicked
                    is DealsFilterFeature.News.ChooseAssignedToClicked -> DealsFilterNavigationEvent.ChooseAssignedToClicked(
                        it.users,
                        inEventId
                    )
                    is DealsFilterFeature.News.ChooseTagsClicked -> DealsFilterNavigationEvent.ChooseTagsClicked(
                        it.tags.map { tag -> TagEntity(tagName = tag) },
                        inEventId
                    )
                    else -> null
                }
            }
        )
    }

    override fun setup(view: DealsFilterView) {
        // New-deal pipelines are listed before regular ones, and both selections are looked up by
        // the same filter.pipelineId, so each is null unless its own list holds that id. In
        // assignedTo, the literal "Unassigned" becomes UserEntity("Unassigned") and ids unknown to
        // state.users are dropped: ["Unassigned", "u1", "u9"] with only u1 loaded gives two
        // entries. A null assignedTo stays null, and status is null when no DealStatusType's
        // toString equals the filter string.
        binder.bind(feature to view using { state: DealsFilterFeature.State ->
            DealsFilterView.ViewModel(
                pipelines = state.newPipelines.map { entity -> NewDealPipelineItem(entity) } + state.pipelines.map { entity -> PipelineItem(entity) },
                newPipelines = state.newPipelines,
                pipeline = state.pipelines.find { it.pipelineId == state.filter.pipelineId },
                newPipeline = state.newPipelines.find { it.pipelineId == state.filter.pipelineId },
                sortType = SortType.of(state.filter.sortType),
                assignedTo = state.filter.assignedTo?.mapNotNull { uuid ->
                    if (uuid != "Unassigned") state.users.find { it.userId == uuid }
                    else UserEntity("Unassigned")
                },
                tags = state.filter.tags,
                status = enumValues<DealStatusType>().find { it.toString() == state.filter.status },
                newPipelineSelected = state.filter.newPipelineSelected,
                stuck = state.filter.stuck,
                pipelinesVisible = state.pipelinesVisible,
                statusesVisible = state.statusesVisible,
                sortTypesVisible = state.sortTypesVisible,
                isLoading = state.isLoading,
                error = state.error,
            )
        })

        // With no else branch this when must cover every UiEvent, so adding a UiEvent needs a
        // branch here before the code compiles.
        binder.bind(view to feature using {
            when (it) {
                // Back is not sent to the coordinator directly; navigation happens only from the
                // feature's news, bound in the constructor.
                DealsFilterView.UiEvent.BackClicked -> DealsFilterFeature.Wish.CloseScreen
                DealsFilterView.UiEvent.PipelineClicked -> DealsFilterFeature.Wish.ShowPipelines
                DealsFilterView.UiEvent.PipelinesHidden -> DealsFilterFeature.Wish.HidePipelines
                is DealsFilterView.UiEvent.PipelineChanged -> DealsFilterFeature.Wish.ChangePipeline(it.pipeline)
                is DealsFilterView.UiEvent.NewDealPipelineChanged -> DealsFilterFeature.Wish.ChangeNewDealPipeline(it.pipeline)
                DealsFilterView.UiEvent.StatusClicked -> DealsFilterFeature.Wish.ShowDealStatuses
                DealsFilterView.UiEvent.StatusesHidden -> DealsFilterFeature.Wish.HideDealStatuses
                is DealsFilterView.UiEvent.StatusChanged -> DealsFilterFeature.Wish.ChangeDealStatus(it.status)
                DealsFilterView.UiEvent.SortTypeClicked -> DealsFilterFeature.Wish.ShowSortTypes
                DealsFilterView.UiEvent.SortTypesHidden -> DealsFilterFeature.Wish.HideSortTypes
                is DealsFilterView.UiEvent.SortTypeChanged -> DealsFilterFeature.Wish.ChangeSortType(it.sortType)
                // These wishes carry no data, whereas the chooser news mapped in the constructor
                // carry users or tags.
                DealsFilterView.UiEvent.AssignedToClicked -> DealsFilterFeature.Wish.ChooseAssignedTo
                DealsFilterView.UiEvent.TagsClicked -> DealsFilterFeature.Wish.ChooseTags
                is DealsFilterView.UiEvent.StuckChanged -> DealsFilterFeature.Wish.ChangeStuck(it.stuck)
            }
        })
    }
}
