/*
 * Wires the data fields screen to its feature, the shared event bus and the coordinator. An
 * UpdateContactSharedEvent arriving on inEventId makes the feature reload its data fields. The
 * feature's ContactUpdated news is re-sent under outEventId so the profile gets the new contact.
 * Back and edit news become navigation events, and the edit event carries inEventId so the edit
 * screen's answer returns to this listener. The view bindings are made only when setup is called.
 */
package com.prilelin.client.features.contactdatafields

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.UpdateContactSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener

/**
 * The edit screen answers on inEventId; a changed contact leaves on outEventId for the profile.
 */
class ContactDataFieldsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: ContactDataFieldsFeature,
    sharedFeature: SharedFeature,
    outEventId: String,
    inEventId: String,
    coordinator: Coordinator
) : AndroidBindings<ContactDataFieldsView>(lifecycleOwner) {

    init {
        // The listener is tied to lifecycleOwner. The event's contact is not read here; it only
        // triggers a reload. Any other event type maps to null and nothing is sent to the feature.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is UpdateContactSharedEvent -> ContactDataFieldsFeature.Wish.LoadContactDataFields
                else -> null
            }?.let { feature.accept(it) }
        }

        // News mapped to null is not forwarded, so only ContactUpdated reaches the shared bus.
        binder.bind(feature.news to sharedFeature using { news ->
            when (news) {
                is ContactDataFieldsFeature.News.ContactUpdated -> UpdateContactSharedEvent(outEventId, news.contact)
                else -> null
            }
        })

        // The same news stream also feeds the shared bus above; each binding picks out its own
        // news types.
        binder.bind(feature.news to coordinator using { news ->
            when (news) {
                ContactDataFieldsFeature.News.BackClicked -> ContactDataFieldsNavigationEvent.BackClicked
                is ContactDataFieldsFeature.News.EditContactClicked ->
                    ContactDataFieldsNavigationEvent.EditContactClicked(news.contact, news.currentTab.tabId, inEventId)
                else -> null
            }
        })
    }

    override fun setup(view: ContactDataFieldsView) {
        binder.bind(feature to view using { state ->
            ContactDataFieldsView.ViewModel(
                contact = state.contact,
                tabs = state.contactTabs,
                users = state.users,
                isLoading = state.isLoading,
                error = state.error
            )
        })

        // Back closes the screen through the feature; edit carries the selected tab, whose tabId
        // opens the edit screen on that tab.
        binder.bind(view to feature using { event ->
            when (event) {
                ContactDataFieldsView.UiEvent.BackClicked -> ContactDataFieldsFeature.Wish.CloseScreen
                is ContactDataFieldsView.UiEvent.EditContactInfoClicked -> ContactDataFieldsFeature.Wish.EditContactInfo(event.currentTab)
            }
        })
    }
}
