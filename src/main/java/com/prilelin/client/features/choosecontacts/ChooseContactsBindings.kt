/*
 * Wires the choose-contacts feature to its view, to the shared feature that returns the chosen
 * contacts under outEventId, and to the navigation coordinator. Bindings made in init follow the
 * lifecycle owner, while setup adds the state and UI-event bindings for the view. For single
 * selection, the feature's own state is fed back to it, so a pick saves at once.
 */
package com.prilelin.client.features.choosecontacts

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.ChooseContactsSharedEvent
import com.prilelin.client.domain.entities.SelectionType
import io.reactivex.Observable

class ChooseContactsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: ChooseContactsFeature,
    outFeature: SharedFeature,
    outEventId: String,
    selectionType: SelectionType,
    coordinator: Coordinator
) : AndroidBindings<ChooseContactsView>(lifecycleOwner) {

    init {
        // Only ContactsChosen is forwarded, tagged with outEventId; mapping to null sends nothing
        // for the other news.
        binder.bind(feature.news to outFeature using {
            when (it) {
                is ChooseContactsFeature.News.ContactsChosen -> ChooseContactsSharedEvent(eventId = outEventId, contacts = it.contacts)
                else -> null
            }
        })

        binder.bind(feature.news to coordinator using {
            when (it) {
                // The when covers every News case without an else, so a new News case must be
                // mapped here too.
                ChooseContactsFeature.News.BackClicked -> ChooseContactsNavigationEvent.BackClicked
                is ChooseContactsFeature.News.ContactsChosen -> ChooseContactsNavigationEvent.ContactsChosen(it.contacts)
            }
        })

        // A single choice is final: once a contact is chosen, the selection is saved.
        if (selectionType == SelectionType.Single) {
            // distinctUntilChanged drops repeats of the same list, skip(1) drops the list present
            // when the binding subscribes, and the filter ignores removals down to nothing.
            // Example: [] then [A] sends SaveSelection once, while [A] to [] sends nothing.
            binder.bind(Observable.wrap(feature)
                .map { it.contacts }
                .distinctUntilChanged()
                .skip(1)
                .filter { it.isNotEmpty() } to feature using { ChooseContactsFeature.Wish.SaveSelection })
        }
    }

    override fun setup(view: ChooseContactsView) {
        binder.bind(feature to view using { state ->
            // The "add without contact" row follows the suggestions while something is typed.
            val addWithout = if (state.addWithoutContact && state.searchQuery.isNotBlank()) {
                // Example: a query of only spaces counts as blank, so no row shows even when
                // addWithoutContact is set.
                listOf(ChooseContactsView.AddWithoutContactItem)
            } else emptyList()
            // Every chosen contact is shown enabled; each suggestion carries requireEmail from the
            // state.
            ChooseContactsView.ViewModel(
                items = state.contacts.map { ChooseContactsView.ChooseContactItem(it, isEnabled = true) },
                suggestions = state.suggestedContacts.map { ChooseContactsView.SuggestionItem(it, state.requireEmail) } + addWithout,
                query = state.searchQuery,
                isLoading = state.isLoading,
                maxContactCount = state.maxContactCount,
                addWithContactAvailable = state.addWithoutContact,
                error = state.error
            )
        })

        binder.bind(view to feature using {
            when (it) {
                ChooseContactsView.UiEvent.BackClicked -> ChooseContactsFeature.Wish.NavigateBack
                // Done sends the same SaveSelection wish that the single-selection binding sends.
                ChooseContactsView.UiEvent.DoneClicked -> ChooseContactsFeature.Wish.SaveSelection
                is ChooseContactsView.UiEvent.SearchClicked -> ChooseContactsFeature.Wish.SearchContacts(it.query)
                is ChooseContactsView.UiEvent.SuggestionClicked -> ChooseContactsFeature.Wish.ChooseContact(it.contact)
                is ChooseContactsView.UiEvent.ContactClicked -> ChooseContactsFeature.Wish.RemoveContact(it.contact)
                is ChooseContactsView.UiEvent.AddWithoutClicked -> ChooseContactsFeature.Wish.AddWithoutContact(it.name)
            }
        })
    }
}
