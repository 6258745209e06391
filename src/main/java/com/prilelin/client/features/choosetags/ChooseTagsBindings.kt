/*
 * Connects a tag chooser's feature to its view, the shared event bus and the coordinator. A chosen
 * list flows out twice, as a shared event tagged with outEventId and as a navigation event. Going
 * back reaches only the coordinator. setup turns state into a view model and UI events into
 * wishes.
 */
package com.prilelin.client.features.choosetags

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.ChooseTagsSharedEvent

class ChooseTagsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: ChooseTagsFeature,
    sharedFeature: SharedFeature,
    outEventId: String,
    coordinator: Coordinator
) : AndroidBindings<ChooseTagsView>(lifecycleOwner) {

    init {
        // BackClicked maps to null, so only a chosen list becomes a shared event.
        binder.bind(feature.news to sharedFeature using {
            when (it) {
                is ChooseTagsFeature.News.TagsChosen -> ChooseTagsSharedEvent(eventId = outEventId, tags = it.tags)
                else -> null
            }
        })

        binder.bind(feature.news to coordinator using {
            when (it) {
                ChooseTagsFeature.News.BackClicked -> ChooseTagsNavigationEvent.BackClicked
                is ChooseTagsFeature.News.TagsChosen -> ChooseTagsNavigationEvent.TagsChosen(it.tags)
            }
        })
    }

    override fun setup(view: ChooseTagsView) {
        // The list shows the chosen tags, and suggestions come from state.tags. isEmpty therefore
        // means no tag is chosen yet, not that a search found nothing.
        binder.bind(feature to view using { state ->
            ChooseTagsView.ViewModel(
                items = state.chosenTags.map { ChooseTagsView.TagItem(it) },
                suggestions = state.tags.map { ChooseTagsView.TagItem(it) },
                query = state.searchQuery,
                isLoading = state.isLoading,
                isSearching = state.isSearching,
                isEmpty = !state.isLoading && state.chosenTags.isEmpty(),
                error = state.error
            )
        })

        // Choosing and removing each carry the tag, and the typed query travels only with
        // SearchClicked.
        binder.bind(view to feature using {
            when (it) {
                ChooseTagsView.UiEvent.BackClicked -> ChooseTagsFeature.Wish.NavigateBack
                ChooseTagsView.UiEvent.DoneClicked -> ChooseTagsFeature.Wish.SaveSelection
                is ChooseTagsView.UiEvent.SearchClicked -> ChooseTagsFeature.Wish.SearchTags(it.query)
                is ChooseTagsView.UiEvent.ChooseTagClicked -> ChooseTagsFeature.Wish.ChooseTag(it.tag)
                is ChooseTagsView.UiEvent.RemoveTagClicked -> ChooseTagsFeature.Wish.RemoveTag(it.tag)
            }
        })
    }
}
