/*
 * Connects a company's contact list to its view and to the coordinator, and feeds results from
 * other screens back into the feature. inEventId serves both ways: the shared event listener waits
 * on it, and it rides along with the navigation events for a contact and for a custom
 * stay-in-touch choice. setup shows the contacts with a trailing progress row while more load, and
 * maps UI events to wishes.
 */
package com.prilelin.client.features.companycontacts

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.platform.recyclerview.ContactItem
import com.prilelin.client.common.platform.recyclerview.ProgressBarItem
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.DeleteContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateContactReminderSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateContactSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.features.contacts.remindPeriodTypeItems

class CompanyContactsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: CompanyContactsFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    coordinator: Coordinator
) : AndroidBindings<CompanyContactsView>(lifecycleOwner) {

    /**
     * Wishes from the shared listener go straight to feature.accept rather than through the
     * binder. An updated or deleted contact reloads the whole list through LoadContacts, and event
     * types not listed are ignored.
     */
    init {
        // A custom reminder period, or a contact changed or deleted on its profile, comes back on
        // inEventId.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is UpdateContactReminderSharedEvent -> CompanyContactsFeature.Wish.ChangeRemindPeriod(event.period)
                is UpdateContactSharedEvent, is DeleteContactSharedEvent -> CompanyContactsFeature.Wish.LoadContacts
                else -> null
            }?.let { feature.accept(it) }
        }

        // The when lists every News case, so each one reaches the coordinator; only the contact
        // and custom-period events carry inEventId.
        binder.bind(feature.news to coordinator using { news ->
            when (news) {
                is CompanyContactsFeature.News.ShowContactClicked -> CompanyContactsNavigationEvent.ShowContactClicked(news.contactId, inEventId)
                CompanyContactsFeature.News.CustomStayInTouchClicked -> CompanyContactsNavigationEvent.CustomStayInTouchClicked(inEventId)
                CompanyContactsFeature.News.BackClicked -> CompanyContactsNavigationEvent.BackClicked
            }
        })
    }

    override fun setup(view: CompanyContactsView) {
        // A ProgressBarItem is appended after the contacts only while more are loading. Reminder
        // values are built from the chosen contact's reminder, which is null when no contact is
        // chosen.
        binder.bind(feature to view using { state ->
            CompanyContactsView.ViewModel(
                items = state.contacts.map { ContactItem(it) } + if (state.isLoadingMore) listOf(ProgressBarItem()) else emptyList(),
                isLoading = state.isLoading,
                isLoadingMore = state.isLoadingMore,
                isEmpty = !state.isLoading && state.contacts.isEmpty(),
                areAllDataLoaded = state.areAllDataLoaded,
                reminderValuesVisible = state.reminderValuesVisible,
                reminderValues = remindPeriodTypeItems(state.chosenContact?.reminder),
                error = state.error
            )
        })

        // ReloadContactsRequested and a shared update both end in LoadContacts, so a manual reload
        // and a change made elsewhere take the same path. StayInTouchChanged carries the period
        // together with its date.
        binder.bind(view to feature using { event ->
            when (event) {
                is CompanyContactsView.UiEvent.ContactStayInTouchClicked -> CompanyContactsFeature.Wish.ShowStayInTouchValues(event.contact)
                is CompanyContactsView.UiEvent.ContactFavoriteClicked -> CompanyContactsFeature.Wish.ChangeContactImportance(event.contact)
                is CompanyContactsView.UiEvent.ContactClicked -> CompanyContactsFeature.Wish.ShowContact(event.contactId)
                is CompanyContactsView.UiEvent.StayInTouchChanged -> CompanyContactsFeature.Wish.ChangeStayInTouch(event.period, event.date)
                CompanyContactsView.UiEvent.LoadMoreContactsRequested -> CompanyContactsFeature.Wish.LoadMoreContacts
                CompanyContactsView.UiEvent.ReloadContactsRequested -> CompanyContactsFeature.Wish.LoadContacts
                CompanyContactsView.UiEvent.BackClicked -> CompanyContactsFeature.Wish.NavigateBack
                CompanyContactsView.UiEvent.StayInTouchValuesHidden -> CompanyContactsFeature.Wish.HideStayInTouchValues
            }
        })
    }
}
