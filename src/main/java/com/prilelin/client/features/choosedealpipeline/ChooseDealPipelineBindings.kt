/*
 * Wires the pipeline-chooser screen to its feature. Feature news become navigation events for the
 * coordinator, feature state becomes the view's model, and the view's UI events become feature
 * wishes. The news binding is made at construction, while the state and UI bindings are made only
 * once setup receives the view. The outEventId is captured once and added to both kinds of
 * pipeline-chosen navigation event.
 */
package com.prilelin.client.features.choosedealpipeline

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.features.deals.NewDealPipelineItem
import com.prilelin.client.features.deals.PipelineItem

class ChooseDealPipelineBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: ChooseDealPipelineFeature,
    outEventId: String?,
    coordinator: Coordinator
) : AndroidBindings<ChooseDealPipelineView>(lifecycleOwner) {
    init {
        // Bound in init, so navigation news reaches the coordinator without waiting for setup to
        // receive a view.
        binder.bind(feature.news to coordinator using { news: ChooseDealPipelineFeature.News ->
            when (news) {
                is ChooseDealPipelineFeature.News.BackClicked ->
                    ChooseDealPipelineNavigationEvent.BackClicked
                is ChooseDealPipelineFeature.News.PipelineChosen ->
                    ChooseDealPipelineNavigationEvent.PipelineChosen(
                        pipeline = news.pipeline,
                        contact = news.contact,
                        type = news.type,
                        outEventId = outEventId
                    )
                is ChooseDealPipelineFeature.News.NewDealPipelineChosen ->
                    ChooseDealPipelineNavigationEvent.NewDealPipelineChosen(
                        pipeline = news.pipeline,
                        contact = news.contact,
                        type = news.type,
                        stuck = news.stuck,
                        outEventId = outEventId
                    )
            }
        })
    }

    override fun setup(view: ChooseDealPipelineView) {
        // New pipelines come first, each paired with the count of the stuck entry whose type
        // equals its pipelineId, or an empty string if there is none; ordinary pipelines follow.
        // With new pipelines A and B and only B stuck with count 3, the list is A with an empty
        // count, B with count 3, then the pipelines.
        binder.bind(feature to view using { state: ChooseDealPipelineFeature.State ->
            val pipelineViewItems = state.newPipelines.map { newDealPipeline ->
                NewDealPipelineItem(
                    newDealPipeline,
                    state.stuckPipelines.find { it.type == newDealPipeline.pipelineId }?.count ?: ""
                )
            } + state.pipelines.map { PipelineItem(it) }
            // isEmpty stays false while loading and becomes true only when both lists are empty
            // after loading.
            ChooseDealPipelineView.ViewModel(
                items = pipelineViewItems,
                isLoading = state.isLoading,
                isEmpty = !state.isLoading && state.pipelines.isEmpty() && state.newPipelines.isEmpty(),
                error = state.error
            )
        })
        binder.bind(view to feature using { uiEvent: ChooseDealPipelineView.UiEvent ->
            when (uiEvent) {
                is ChooseDealPipelineView.UiEvent.PipelineClicked ->
                    ChooseDealPipelineFeature.Wish.ChoosePipeline(uiEvent.pipeline)
                is ChooseDealPipelineView.UiEvent.NewDealPipelineClicked ->
                    ChooseDealPipelineFeature.Wish.ChooseNewDealPipeline(uiEvent.pipeline)
                ChooseDealPipelineView.UiEvent.BackClicked ->
                    ChooseDealPipelineFeature.Wish.NavigateBack
                // Every resume of the screen requests the stuck pipelines again, so their counts
                // are refreshed when the user returns.
                ChooseDealPipelineView.UiEvent.ScreenResumed ->
                    ChooseDealPipelineFeature.Wish.LoadStuckPipelines
            }
        })
    }
}
