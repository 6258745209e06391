/*
 * Connects the tag editor to its view, to the shared event bus and to navigation. State becomes
 * the view model and view events become wishes. A save both publishes the tags under eventId, so
 * the screen waiting for them can pick them up, and navigates away carrying the same tags. Back
 * only navigates.
 */
package com.prilelin.client.features.addedittags

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.UpdateTagsSharedEvent

class AddEditTagsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: AddEditTagsFeature,
    sharedFeature: SharedFeature,
    eventId: String,
    coordinator: Coordinator
) : AndroidBindings<AddEditTagsView>(lifecycleOwner) {

    init {
        // BackClicked maps to null, so nothing is published on the bus for it.
        binder.bind(feature.news to sharedFeature using {
            when (it) {
                is AddEditTagsFeature.News.SaveClicked -> UpdateTagsSharedEvent(eventId = eventId, tags = it.tags)
                else -> null
            }
        })

        // This when has no else, so the compiler makes it cover every News type, and each one
        // needs a navigation event here.
        binder.bind(feature.news to coordinator using {
            when (it) {
                AddEditTagsFeature.News.BackClicked -> AddEditTagsNavigationEvent.BackClicked
                is AddEditTagsFeature.News.SaveClicked -> AddEditTagsNavigationEvent.SaveClicked(it.tags)
            }
        })
    }

    override fun setup(view: AddEditTagsView) {
        // Every tag and every suggested tag is wrapped in its own TagItem, and searchQuery reaches
        // the view as its query.
        binder.bind(feature to view using { state ->
            AddEditTagsView.ViewModel(
                items = state.tags.map { AddEditTagsView.TagItem(it) },
                suggestions = state.suggestedTags.map { AddEditTagsView.TagItem(it) },
                query = state.searchQuery,
                isLoading = state.isLoading,
                error = state.error
            )
        })

        // Search, add and delete carry their text or tag into the wish; back and save carry
        // nothing.
        binder.bind(view to feature using {
            when (it) {
                AddEditTagsView.UiEvent.BackClicked -> AddEditTagsFeature.Wish.NavigateBack
                AddEditTagsView.UiEvent.SaveClicked -> AddEditTagsFeature.Wish.SaveTags
                is AddEditTagsView.UiEvent.SearchClicked -> AddEditTagsFeature.Wish.SearchTags(it.query)
                is AddEditTagsView.UiEvent.AddTagClicked -> AddEditTagsFeature.Wish.AddTag(it.tag)
                is AddEditTagsView.UiEvent.DeleteTagClicked -> AddEditTagsFeature.Wish.DeleteTag(it.tag)
            }
        })
    }
}
