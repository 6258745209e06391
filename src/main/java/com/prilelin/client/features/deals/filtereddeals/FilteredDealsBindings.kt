/*
 * Connects the deals feature to its view, to shared app-wide events and to navigation through
 * MVICore bindings tied to a lifecycle owner. The constructor wires the parts that need no view:
 * matching shared events trigger a reload, and feature news becomes navigation events. setup adds
 * the view pair, mapping each state to a ViewModel and each UI event back to a wish. Both halves
 * share one binder, so every connection follows the owner's lifecycle.
 */
package com.prilelin.client.features.deals.filtereddeals

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.DeleteActivitySharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateDealSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.features.deals.DealItem
import com.prilelin.client.features.deals.NewDealItem

class FilteredDealsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: FilteredDealsFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    coordinator: Coordinator
) : AndroidBindings<FilteredDealsView>(lifecycleOwner) {
    init {
        // Only deal updates and activity deletions cause a reload; any other event maps to null,
        // so the let skips it and the feature receives nothing.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, e ->
            when (e) {
                is UpdateDealSharedEvent -> FilteredDealsFeature.Wish.LoadDeals
                is DeleteActivitySharedEvent -> FilteredDealsFeature.Wish.LoadDeals
                else -> null
            }?.let { feature.accept(it) }
        }
        // The show events carry inEventId, the same id the shared listener above subscribes to, so
        // the target screen is told which id this screen listens on.
        binder.bind(feature.news to coordinator using { news ->
            when (news) {
                is FilteredDealsFeature.News.BackClicked -> FilteredDealsNavigationEvent.BackClicked
                is FilteredDealsFeature.News.ShowDealClicked -> FilteredDealsNavigationEvent.ShowDealClicked(news.deal, inEventId)
                is FilteredDealsFeature.News.ShowNewDealClicked -> FilteredDealsNavigationEvent.ShowNewDealClicked(news.deal, inEventId)
            }
        })
    }

    override fun setup(view: FilteredDealsView) {
        // Existing deals come first, then new deals, in one list keyed by dealId; for example, 3
        // deals and 2 new deals give 5 items, with the new ones at positions 3 and 4.
        binder.bind(feature to view using { state ->
            FilteredDealsView.ViewModel(
                items = state.deals.map { DealItem(it.dealId, it) }
                    + state.newDeals.map { NewDealItem(it.dealId, it) },
                stageName = state.stageName,
                isLoading = state.isLoading,
                isLoadingMore = state.isLoadingMore,
                areAllDataLoaded = state.areAllDataLoaded,
                error = state.error
            )
        })

        // Each UI event maps to exactly one wish; the when has no else branch, so it lists every
        // UI event case.
        binder.bind(view to feature using { uiEvent ->
            when (uiEvent) {
                is FilteredDealsView.UiEvent.BackClicked -> FilteredDealsFeature.Wish.NavigateBack
                is FilteredDealsView.UiEvent.DealClicked -> FilteredDealsFeature.Wish.ShowDeal(uiEvent.deal)
                is FilteredDealsView.UiEvent.NewDealClicked -> FilteredDealsFeature.Wish.ShowNewDeal(uiEvent.deal)
                is FilteredDealsView.UiEvent.LoadMoreRequested -> FilteredDealsFeature.Wish.LoadMoreDeals
            }
        })
    }
}
