/*
 * Connects the deals feature to its view, the navigation coordinator, analytics and shared events
 * from other screens. The init block runs at construction: shared events become wishes that change
 * the filter or reload deals, and feature news is mapped to navigation events and one analytics
 * event. The view is only connected later, in setup, where each state is flattened into one list
 * of rows and each UI event is turned back into a wish. Every navigation event carries inEventId,
 * the same id the shared-event listener is registered under.
 */
package com.prilelin.client.features.deals

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.platform.recyclerview.stickyheaders.StickyHeaderHeterogeneousAdapter
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.DeleteActivitySharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateDealSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateDealsFilterShareEvent
import com.prilelin.client.common.sharedfeature.events.UpdateNewDealSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.domain.entities.name

internal class DealsBindings(
        lifecycleOwner: LifecycleOwner,
        private val feature: DealsFeature,
        sharedFeature: SharedFeature,
        inEventId: String,
        analyticsSender: AnalyticsSender,
        coordinator: Coordinator
) : AndroidBindings<DealsView>(lifecycleOwner) {

    init {
        // Filter updates become an UpdateFilter wish, while deal, new-deal and activity-deletion
        // events all trigger a reload; any other event maps to null and the safe call drops it.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, sharedEvent ->
            when(sharedEvent) {
                is UpdateDealsFilterShareEvent -> DealsFeature.Wish.UpdateFilter(sharedEvent.filter)
                is UpdateDealSharedEvent -> DealsFeature.Wish.LoadDeals
                is UpdateNewDealSharedEvent -> DealsFeature.Wish.LoadDeals
                is DeleteActivitySharedEvent -> DealsFeature.Wish.LoadDeals
                else -> null
            }?.let { wish -> feature.accept(wish) }
        }

        // News with no navigation meaning, such as DealsScreenShown, maps to null here and is not
        // passed on to the coordinator.
        binder.bind(feature.news to coordinator using { news: DealsFeature.News ->
            when(news) {
                DealsFeature.News.BackClicked -> DealsNavigationEvent.BackClicked
                is DealsFeature.News.AddNewDealToStageClicked -> DealsNavigationEvent.AddNewDealToStageClicked(news.pipeline, news.stage, inEventId)
                is DealsFeature.News.AddNewDealToNewStageClicked -> DealsNavigationEvent.AddNewDealToNewStageClicked(news.pipeline, news.stage, inEventId)
                is DealsFeature.News.ShowDealsFilterClicked -> DealsNavigationEvent.ShowDealsFilterClicked(news.filter, inEventId)
                is DealsFeature.News.ShowAllDealsByStageClicked -> DealsNavigationEvent.ShowAllDealsByStageClicked(news.stage, news.filter, inEventId)
                is DealsFeature.News.ShowAllDealsByNewStageClicked -> DealsNavigationEvent.ShowAllDealsByNewStageClicked(news.stage, news.filter, inEventId)
                is DealsFeature.News.ShowDealClicked -> DealsNavigationEvent.ShowDealClicked(news.deal, inEventId)
                is DealsFeature.News.ShowNewDealClicked -> DealsNavigationEvent.ShowNewDealClicked(news.deal, inEventId)
                else -> null
            }
        })

        // Only DealsScreenShown is reported, as OpenedDealTab; all other news maps to null.
        binder.bind(feature.news to analyticsSender using { news: DealsFeature.News ->
            when(news) {
                is DealsFeature.News.DealsScreenShown -> AnalyticsEvent.OpenedDealTab
                else -> null
            }
        })
    }

    /**
     * Called with the view once it exists; the mapper rebuilds the entire row list from scratch on
     * every state.
     */
    override fun setup(view: DealsView) {
        binder.bind(feature to view using { state: DealsFeature.State ->
            val dealItemList = mutableListOf<StickyHeaderHeterogeneousAdapter.Item>()
            // Each stage adds a header, then either a single empty-stage row or its deals followed
            // by an optional "more" row; two stages with 0 and 3 deals give header, empty, header,
            // deal, deal, deal.
            for (item in state.deals) {
                dealItemList.add(HeaderItem(item.stage.id, item.stage.label))

                if (item.deals.deals.isEmpty()) {
                    dealItemList.add(EmptyStageItem(item.stage.id, item.stage))
                } else {
                    for (d in item.deals.deals) {
                        dealItemList.add(DealItem(d.dealId, d))
                    }

                    // Compared with true so a null hasMore counts as no further deals.
                    if (item.deals.meta.hasMore == true) {
                        // The hidden count is the total minus one page, e.g. total 25 with perPage
                        // 10 shows 15 more.
                        val moreCount = item.deals.meta.total - state.perPage
                        dealItemList.add(MoreDealsItem(item.stage.id, item.stage, moreCount))
                    }
                }
            }

            // New-pipeline stages follow the same pattern but use stageId and name, and whether a
            // "more" row appears depends on a non-null nextPageUrl.
            for (item in state.newDeals) {
                dealItemList.add(HeaderItem(item.stage.stageId, item.stage.name))
                if(item.deals.isEmpty()) {
                    dealItemList.add(EmptyNewStageItem(item.stage.stageId, item.stage))
                } else {
                    for(d in item.deals) {
                        dealItemList.add(NewDealItem(d.dealId, d))
                    }
                    if(item.meta.nextPageUrl != null) {
                        // A missing total gives 0; e.g. total 30 with perPage 20 gives 10.
                        val dealCount = item.meta.totalDealsCount?.minus(state.perPage) ?: 0
                        dealItemList.add(MoreNewDealsItem(item.stage.stageId, item.stage, dealCount))
                    }
                }
            }
            // The stuck flag is true only when a filter exists and its stuck value is true.
            DealsView.ViewModel(dealItemList, state.filter?.stuck == true, state.isLoading, state.error)
        })

        // This when is an expression without else, so it must cover every UiEvent subtype; a new
        // UiEvent will not compile until it is mapped here.
        binder.bind(view to feature using { event: DealsView.UiEvent ->
            when(event) {
                DealsView.UiEvent.Created -> DealsFeature.Wish.ShowDealsScreen
                DealsView.UiEvent.BackClicked -> DealsFeature.Wish.NavigateBack
                DealsView.UiEvent.FilterClicked -> DealsFeature.Wish.ShowDealsFilter
                DealsView.UiEvent.AddNewDealClicked -> DealsFeature.Wish.AddNewDeal
                is DealsView.UiEvent.AddNewDealToStageClicked -> DealsFeature.Wish.AddNewDealToStage(event.stage)
                is DealsView.UiEvent.AddNewDealToNewStageClicked -> DealsFeature.Wish.AddNewDealToNewStage(event.stage)
                is DealsView.UiEvent.MoreDealsClicked -> DealsFeature.Wish.ShowAllDealsByStage(event.stage)
                is DealsView.UiEvent.MoreNewDealsClicked -> DealsFeature.Wish.ShowAllDealsByNewStage(event.stage)
                is DealsView.UiEvent.DealClicked -> DealsFeature.Wish.ShowDeal(event.deal)
                is DealsView.UiEvent.NewDealClicked -> DealsFeature.Wish.ShowNewDeal(event.deal)
            }
        })
    }
}
