/*
 * Binds the tag page's feature to its view and to the shared event bus. A clicked tag becomes a
 * ChooseTag wish, and the TagChosen news leaves under outEventId as a filter holding only that
 * tag.
 */
package com.prilelin.client.features.contacts.filter.tags

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.ContactsFilterSharedEvent
import com.prilelin.client.domain.entities.ContactsFilterEntity

class ContactsTagsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: ContactsTagsFeature,
    sharedFeature: SharedFeature,
    outEventId: String
) : AndroidBindings<ContactsTagsView>(lifecycleOwner) {

    init {
        // A chosen tag replaces the whole filter.
        binder.bind(feature.news to sharedFeature using { news ->
            when (news) {
                is ContactsTagsFeature.News.TagChosen -> ContactsFilterSharedEvent(outEventId, ContactsFilterEntity(tag = news.tag))
            }
        })
    }

    override fun setup(view: ContactsTagsView) {
        // A tag is marked selected when its tagName equals the chosen tag's. A preselected tag
        // from the caller therefore marks the loaded tag with the same name even when the objects
        // differ. As on the other pages, isEmpty waits until loading ends.
        binder.bind(feature to view using { state ->
            ContactsTagsView.ViewModel(
                items = state.tags.map { ContactsTagsView.TagItem(it, it.tagName == state.tag?.tagName) },
                isLoading = state.isLoading,
                isEmpty = !state.isLoading && state.tags.isEmpty(),
                error = state.error
            )
        })

        binder.bind(view to feature using { event ->
            when (event) {
                is ContactsTagsView.UiEvent.TagClicked -> ContactsTagsFeature.Wish.ChooseTag(event.tag)
            }
        })
    }
}
