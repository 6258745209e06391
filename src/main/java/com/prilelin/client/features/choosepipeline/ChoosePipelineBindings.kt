/*
 * Connects a pipeline-choosing feature to its view, a shared feature and a navigation coordinator
 * through the MVICore binder. The news bindings in init exist from construction, before any view
 * is attached. News goes two ways: to the shared feature as a shared event and to the coordinator
 * as a navigation event. Once a view arrives, setup renders feature state into a view model and
 * turns UI events into wishes.
 */
package com.prilelin.client.features.choosepipeline

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.ChoosePipelineSharedEvent

internal class ChoosePipelineBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: ChoosePipelineFeature,
    sharedFeature: SharedFeature,
    outEventId: String?,
    coordinator: Coordinator
): AndroidBindings<ChoosePipelineView>(lifecycleOwner) {

    init {
        binder.bind(feature.news to sharedFeature using {
            // The mapper yields null for any other news, or when no outEventId was given.
            if (it is ChoosePipelineFeature.News.PipelineChosen && outEventId != null) {
                ChoosePipelineSharedEvent(
                    eventId = outEventId,
                    pipeline = it.pipeline
                )
            } else {
                null
            }
        })

        binder.bind(feature.news to coordinator using {
            // The when is an expression, so it must cover every news case. PipelineChosen passes
            // stuck and assignedTo through to navigation.
            when (it) {
                ChoosePipelineFeature.News.BackClicked -> ChoosePipelineNavigationEvent.BackClicked
                is ChoosePipelineFeature.News.PipelineChosen -> ChoosePipelineNavigationEvent.PipelineChosen(
                    pipeline = it.pipeline,
                    stuck = it.stuck,
                    assignedTo = it.assignedTo
                )
            }
        })
    }

    override fun setup(view: ChoosePipelineView) {
        binder.bind(feature to view using {
            // Selection matches by pipelineId. The stuck count comes from the stuck entry whose
            // type equals that id, or "" when none matches. isEmpty stays false while loading, so
            // the empty state never shows during a load.
            ChoosePipelineView.ViewModel(
                items = it.pipelines.map { pipeline ->
                    ChoosePipelineView.PipelineItem(
                        pipeline = pipeline,
                        isSelected = it.chosenPipelines.any { p -> p.pipelineId == pipeline.pipelineId },
                        stuckCount = it.stuckPipelines.firstOrNull { p -> p.type == pipeline.pipelineId }?.count ?: ""
                    )
                },
                isLoading = it.isLoading,
                isEmpty = !it.isLoading && it.pipelines.isEmpty(),
                error = it.error
            )
        })

        binder.bind(view to feature using {
            when (it) {
                is ChoosePipelineView.UiEvent.PipelineClicked -> ChoosePipelineFeature.Wish.ChoosePipeline(
                    it.pipeline,
                    it.isSelected
                )
                ChoosePipelineView.UiEvent.BackClicked -> ChoosePipelineFeature.Wish.NavigateBack
                // Stuck counts are reloaded on every resume.
                ChoosePipelineView.UiEvent.ScreenResumed -> ChoosePipelineFeature.Wish.LoadStuckPipelines
            }
        })
    }
}
