/*
 * Binds the category page's feature to its view and to the shared event bus. A click becomes a
 * ChooseCategory wish, and the resulting CategoryChosen news goes out under outEventId for
 * whichever listener uses that id.
 */
package com.prilelin.client.features.contacts.filter.categories

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.ContactsFilterSharedEvent
import com.prilelin.client.domain.entities.ContactsFilterEntity

class ContactsCategoriesBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: ContactsCategoriesFeature,
    sharedFeature: SharedFeature,
    outEventId: String
) : AndroidBindings<ContactsCategoriesView>(lifecycleOwner) {

    init {
        // A chosen category replaces the whole filter.
        binder.bind(feature.news to sharedFeature using { news ->
            when (news) {
                is ContactsCategoriesFeature.News.CategoryChosen ->
                    ContactsFilterSharedEvent(outEventId, ContactsFilterEntity(category = news.category))
            }
        })
    }

    override fun setup(view: ContactsCategoriesView) {
        // Each item is marked selected by equality with state.category, so when nothing is chosen
        // no item is marked. Loading and error stay fixed because the list is built from enum
        // values and never fetched.
        binder.bind(feature to view using { state ->
            ContactsCategoriesView.ViewModel(
                items = state.categories.map { ContactsCategoriesView.CategoryItem(it, it == state.category) },
                isLoading = false,
                error = null
            )
        })

        binder.bind(view to feature using { event ->
            when (event) {
                is ContactsCategoriesView.UiEvent.CategoryClicked -> ContactsCategoriesFeature.Wish.ChooseCategory(event.category)
            }
        })
    }
}
