/*
 * Wires the deal chooser's feature to its view, to the shared event bus and to the coordinator.
 * The init bindings live with the lifecycle owner and route news. A chosen list goes out twice:
 * first as a shared event tagged with outEventId, then as a navigation event. Going back reaches
 * the coordinator only. setup maps each state to a view model and each UI event to a wish, so a
 * click travels from the view to a wish, then to effects and state, and back to the view.
 */
package com.prilelin.client.features.choosedeals

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.ChooseDealsSharedEvent

class ChooseDealsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: ChooseDealsFeature,
    sharedFeature: SharedFeature,
    outEventId: String,
    coordinator: Coordinator
) : AndroidBindings<ChooseDealsView>(lifecycleOwner) {

    init {
        // The chosen deals go to the screen that waits under outEventId before the coordinator
        // closes this one.
        binder.bind(feature.news to sharedFeature using {
            // BackClicked maps to null, so going back yields no shared event.
            when (it) {
                is ChooseDealsFeature.News.DealsChosen -> ChooseDealsSharedEvent(eventId = outEventId, deals = it.deals)
                else -> null
            }
        })

        binder.bind(feature.news to coordinator using {
            // The when lists every News case with no else, so a new News type must be given a
            // navigation event here before this compiles.
            when (it) {
                ChooseDealsFeature.News.BackClicked -> ChooseDealsNavigationEvent.BackClicked
                is ChooseDealsFeature.News.DealsChosen -> ChooseDealsNavigationEvent.DealsChosen(it.deals)
            }
        })
    }

    override fun setup(view: ChooseDealsView) {
        // A deal shows as selected while it is in the chosen list. isEmpty is true only after a
        // load ends with no deals; nothingFound tells a search result from an empty account.
        binder.bind(feature to view using { state ->
            ChooseDealsView.ViewModel(
                items = state.foundDeals.map { deal ->
                    ChooseDealsView.DealItem(deal, state.deals.any { it.dealId == deal.dealId })
                },
                query = state.query,
                isLoading = state.isLoading,
                isLoadingMore = state.isLoadingMore,
                isSearchVisible = state.isSearchVisible,
                isEmpty = !state.isLoading && state.foundDeals.isEmpty(),
                nothingFound = state.query.isNotEmpty(),
                areAllDataLoaded = state.areAllDataLoaded,
                error = state.error
            )
        })

        // Each UI event maps to exactly one wish. SearchClicked carries the typed query, and
        // DealClicked carries the deal with an isSelected flag. The actor reads that flag as the
        // wanted state, so false takes the deal out.
        binder.bind(view to feature using {
            when (it) {
                ChooseDealsView.UiEvent.BackClicked -> ChooseDealsFeature.Wish.NavigateBack
                ChooseDealsView.UiEvent.ShowSearchClicked -> ChooseDealsFeature.Wish.ShowSearch
                ChooseDealsView.UiEvent.HideSearchClicked -> ChooseDealsFeature.Wish.HideSearch
                is ChooseDealsView.UiEvent.SearchClicked -> ChooseDealsFeature.Wish.SearchDeals(it.query)
                ChooseDealsView.UiEvent.LoadMoreRequested -> ChooseDealsFeature.Wish.LoadMoreDeals
                is ChooseDealsView.UiEvent.DealClicked -> ChooseDealsFeature.Wish.ChooseDeal(it.deal, it.isSelected)
                ChooseDealsView.UiEvent.DoneClicked -> ChooseDealsFeature.Wish.SaveSelection
            }
        })
    }
}
