/*
 * Connects the filter screen's feature to the shared event bus, the coordinator and its view.
 * Picks from the child pages reach the feature as ChangeFilter wishes, and its news fans out
 * twice: to the bus and to the coordinator. The listener and both news bindings are made in init,
 * but the view is bound only when setup receives it.
 */
package com.prilelin.client.features.contacts.filter

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.ContactsFilterSharedEvent
import com.prilelin.client.common.sharedfeature.events.ContactsFilterWorkflowSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.domain.entities.ContactsFilterEntity

/**
 * The pages (categories, saved searches, tags, workflows) answer on inEventId; the chosen filter
 * leaves on outEventId and closes the screen.
 */
class ContactsFilterBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: ContactsFilterFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    outEventId: String,
    coordinator: Coordinator
) : AndroidBindings<ContactsFilterView>(lifecycleOwner) {

    init {
        // The sender argument is ignored. A workflow event becomes a filter carrying only its
        // workflow and inAnyWorkflow flag. Any other event type maps to null and never reaches the
        // feature.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is ContactsFilterSharedEvent -> ContactsFilterFeature.Wish.ChangeFilter(event.filter)
                is ContactsFilterWorkflowSharedEvent -> ContactsFilterFeature.Wish.ChangeFilter(
                    ContactsFilterEntity(workflow = event.workflow, inAnyWorkflow = event.inAnyWorkflow)
                )
                else -> null
            }?.let { feature.accept(it) }
        }

        // Only FilterChanged is republished, stamped with outEventId; other news map to null,
        // which the binder drops.
        binder.bind(feature.news to sharedFeature using { news ->
            when (news) {
                is ContactsFilterFeature.News.FilterChanged -> ContactsFilterSharedEvent(outEventId, news.filter)
                else -> null
            }
        })

        // Every news kind navigates here, so a FilterChanged is both republished above and handed
        // to the coordinator.
        binder.bind(feature.news to coordinator using { news ->
            when (news) {
                ContactsFilterFeature.News.BackClicked -> ContactsFilterNavigationEvent.BackClicked
                is ContactsFilterFeature.News.FilterChanged -> ContactsFilterNavigationEvent.FilterChanged(news.filter)
            }
        })
    }

    override fun setup(view: ContactsFilterView) {
        binder.bind(feature to view using { state -> ContactsFilterView.ViewModel(state.filter) })

        binder.bind(view to feature using { event ->
            when (event) {
                ContactsFilterView.UiEvent.BackClicked -> ContactsFilterFeature.Wish.CloseScreen
            }
        })
    }
}
