/*
 * Binds the saved-search page's feature to its view and to the shared event bus. A click becomes a
 * ChooseSearch wish, and the resulting SearchChosen news leaves under outEventId as a filter
 * holding only the saved search.
 */
package com.prilelin.client.features.contacts.filter.savedsearches

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.ContactsFilterSharedEvent
import com.prilelin.client.domain.entities.ContactsFilterEntity

class ContactsSavedSearchesBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: ContactsSavedSearchesFeature,
    sharedFeature: SharedFeature,
    outEventId: String
) : AndroidBindings<ContactsSavedSearchesView>(lifecycleOwner) {

    init {
        // A chosen search replaces the whole filter.
        binder.bind(feature.news to sharedFeature using { news ->
            when (news) {
                is ContactsSavedSearchesFeature.News.SearchChosen ->
                    ContactsFilterSharedEvent(outEventId, ContactsFilterEntity(savedSearch = news.search))
            }
        })
    }

    override fun setup(view: ContactsSavedSearchesView) {
        // isEmpty needs loading to be over. While loading with no searches yet it is false, so
        // only the spinner shows; after a load that returns zero searches it turns true. Selection
        // uses equality with chosenSearch.
        binder.bind(feature to view using { state ->
            ContactsSavedSearchesView.ViewModel(
                items = state.searches.map { ContactsSavedSearchesView.SearchItem(it, it == state.chosenSearch) },
                isLoading = state.isLoading,
                isEmpty = !state.isLoading && state.searches.isEmpty(),
                error = state.error
            )
        })

        binder.bind(view to feature using { event ->
            when (event) {
                is ContactsSavedSearchesView.UiEvent.SearchClicked -> ContactsSavedSearchesFeature.Wish.ChooseSearch(event.search)
            }
        })
    }
}
