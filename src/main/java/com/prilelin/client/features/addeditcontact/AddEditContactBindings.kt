/*
 * Turns the form feature's inputs and outputs into bindings, all tied to the lifecycle owner
 * passed in. Shared events from the form's pages become wishes. Each News item is fanned out by
 * three separate bindings, to the shared feature, the coordinator and analytics, and each binding
 * picks what it needs from the item. The news bindings are made in init, while the state-to-view
 * and view-to-wish bindings are made only in setup, which receives the view.
 */
package com.prilelin.client.features.addeditcontact

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.platform.recyclerview.ContactDuplicateItem
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.AddContactAvatarSharedEvent
import com.prilelin.client.common.sharedfeature.events.AddContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.ChangeDataFieldsSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateLiveProfileSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.features.addeditcontact.AddEditContactFeature.News
import com.prilelin.client.features.addeditcontact.AddEditContactFeature.Wish
import com.prilelin.client.features.addeditcontact.AddEditContactView.UiEvent

/**
 * Connects the contact form with its view, with its pages (their fields and photo come back as
 * shared events under inEventId), with the screen that opened it (under outEventId), with the
 * coordinator and with analytics.
 */
internal class AddEditContactBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: AddEditContactFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    outEventId: String?,
    analyticsSender: AnalyticsSender,
    coordinator: Coordinator
) : AndroidBindings<AddEditContactView>(lifecycleOwner) {

    /**
     * Shared events of any other type fall through the when and are dropped. A page reports its
     * whole field list, and the feature merges it by field id, so a repeated report replaces the
     * earlier fields instead of adding to them.
     */
    init {
        // The pages send their changes under the form's own event id.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is ChangeDataFieldsSharedEvent -> feature.accept(Wish.ChangeFields(event.fields))
                is AddContactAvatarSharedEvent -> feature.accept(Wish.AddAvatar(event.attachment))
                is UpdateContactSharedEvent -> feature.accept(Wish.UpdateContact(event.contact))
            }
        }
        // A null outEventId sends nothing back.
        binder.bind(feature.news to sharedFeature using { news: News ->
            outEventId?.let {
                // Each outcome goes back under outEventId: a created contact, an updated one, or,
                // for the Custom screen that saves nothing, the edited fields together with the
                // avatar picked in the form.
                when (news) {
                    is News.ContactCreated -> AddContactSharedEvent(outEventId, news.contact)
                    is News.ContactUpdated -> UpdateContactSharedEvent(outEventId, news.contact)
                    is News.ContactFieldsEdited -> UpdateLiveProfileSharedEvent(outEventId, news.fields, news.avatar)
                    // Going back carries no result for the opening screen; the coordinator binding
                    // below is what handles it.
                    News.BackClicked -> null
                }
            }
        })
        // Every news item navigates. All three result kinds, including fields edited without a
        // save, count as ContactSaved.
        binder.bind(feature.news to coordinator using { news: News ->
            when (news) {
                News.BackClicked -> AddEditContactNavigationEvent.BackClicked
                is News.ContactCreated, is News.ContactUpdated, is News.ContactFieldsEdited -> AddEditContactNavigationEvent.ContactSaved
            }
        })
        // Only real creates and updates are tracked. Edited fields and back map to null.
        binder.bind(feature.news to analyticsSender using { news: News ->
            when (news) {
                is News.ContactCreated -> AnalyticsEvent.CrateContact
                is News.ContactUpdated -> AnalyticsEvent.EditContact
                else -> null
            }
        })
    }

    /**
     * Called with the view once it exists; from then on each State becomes a ViewModel and each
     * UiEvent becomes a Wish.
     */
    override fun setup(view: AddEditContactView) {
        // A duplicate is shown as selected when a chosen duplicate has the same id, so the match
        // does not depend on the object instance. The tab bar is shown only with two or more tabs,
        // and a null selected tab id is passed as an empty string.
        binder.bind(feature to view using { state: AddEditContactFeature.State ->
            AddEditContactView.ViewModel(
                contact = state.contact,
                photoPath = state.photoPath,
                tabs = state.tabs,
                selectedTabId = state.selectedTabId.orEmpty(),
                users = state.users,
                socialProfileAvatars = state.socialProfileAvatars,
                duplicatesItems = state.duplicates.map { duplicate ->
                    ContactDuplicateItem(duplicate, state.chosenDuplicates.any { it.id == duplicate.id })
                },
                maxContactCount = state.maxContactCount,
                tabsVisible = state.tabs.size > 1,
                isDuplicatesVisible = state.isDuplicatesVisible,
                isLoading = state.isLoading,
                error = state.error
            )
        })
        // Back goes through the feature as CloseScreen instead of navigating directly, so it
        // returns as News.BackClicked to the coordinator binding in init.
        binder.bind(view to feature using { event: UiEvent ->
            when (event) {
                UiEvent.BackClicked -> Wish.CloseScreen
                UiEvent.SaveContactClicked -> Wish.SaveContact
                // Carries no data: the feature merges the duplicates already held in its state as
                // chosen.
                UiEvent.MergeDuplicateClicked -> Wish.MergeContactDuplicates
                UiEvent.SkipMergingDuplicatesClicked -> Wish.SkipMergingDuplicates
                is UiEvent.ContactDuplicateClicked -> Wish.ChooseContactDuplicate(event.contact, event.isSelected)
            }
        })
    }
}
