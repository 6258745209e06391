/*
 * Connects the contacts list screen to ContactsFeature, to the shared event bus, to navigation and
 * to analytics. Answers from screens opened from the list arrive on inEventId and become wishes.
 * The feature's news becomes navigation steps carrying inEventId, so those screens know where to
 * answer. In setup, the state is drawn as a view model, and view events go both to the feature
 * and, for searches, to analytics. remindPeriodTypeItems builds the stay-in-touch choices shown
 * for the chosen contact.
 */
package com.prilelin.client.features.contacts

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.platform.recyclerview.ContactItem
import com.prilelin.client.common.platform.recyclerview.ProgressBarItem
import com.prilelin.client.common.platform.recyclerview.RemindPeriodTypeItem
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.common.sharedfeature.events.AddContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.ContactsFilterSharedEvent
import com.prilelin.client.common.sharedfeature.events.DeleteContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateContactReminderSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateContactSharedEvent
import com.prilelin.client.common.sharedfeature.events.UpdateShareViaPromotionVisibilitySharedEvent
import com.prilelin.client.domain.entities.RemindPeriodType
import com.prilelin.client.domain.entities.ReminderEntity
import com.prilelin.client.domain.entities.periodType

class ContactsBindings(
    viewLifecycle: LifecycleOwner,
    private val contactsFeature: ContactsFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    private val analytics: AnalyticsSender,
    coordinator: Coordinator
) : AndroidBindings<ContactsView>(viewLifecycle) {

    init {
        // Screens opened from the list answer on inEventId: a chosen filter, a custom reminder
        // period, a closed promotion, or a contact that was added, changed or deleted.
        sharedFeature.setSharedEventListener(inEventId, viewLifecycle) { _, event ->
            when (event) {
                is ContactsFilterSharedEvent -> ContactsFeature.Wish.ChangeFilter(event.filter)
                is UpdateContactReminderSharedEvent -> ContactsFeature.Wish.ChangeRemindPeriod(event.period)
                is UpdateShareViaPromotionVisibilitySharedEvent -> ContactsFeature.Wish.LoadShareViaPromotionVisibility
                is AddContactSharedEvent, is UpdateContactSharedEvent, is DeleteContactSharedEvent -> ContactsFeature.Wish.LoadContacts
                else -> null
            }?.let { contactsFeature.accept(it) }
        }

        // This when has no else, so each News kind needs a navigation step. Every step passes
        // inEventId, the channel the listener above hears.
        binder.bind(contactsFeature.news to coordinator using { news ->
            when (news) {
                is ContactsFeature.News.ShowContactClicked -> ContactsNavigationEvent.ShowContactClicked(news.contactId, inEventId)
                is ContactsFeature.News.AddContactClicked -> ContactsNavigationEvent.AddContactClicked(news.vCardUri, news.type, inEventId)
                is ContactsFeature.News.ShowFilterClicked -> ContactsNavigationEvent.ShowFilterClicked(news.filter, inEventId)
                // CustomStayInTouchClicked carries no contact. The number of days chosen comes
                // back as UpdateContactReminderSharedEvent and is applied to the feature's chosen
                // contact.
                ContactsFeature.News.CustomStayInTouchClicked -> ContactsNavigationEvent.CustomStayInTouchClicked(inEventId)
                // The promotion screen answers with UpdateShareViaPromotionVisibilitySharedEvent,
                // which reloads the promotion's visibility.
                ContactsFeature.News.ShareViaPromotionShown -> ContactsNavigationEvent.ShareViaPromotionShown(inEventId)
                is ContactsFeature.News.ScannedContactShown -> ContactsNavigationEvent.ScannedContactShown(news.scanDataId, news.fields, inEventId)
            }
        })
    }

    override fun setup(view: ContactsView) {
        // A ProgressBarItem follows the contacts only while a further page loads. isEmpty and
        // nothingFound are both false while loading. Otherwise, an empty list shows as isEmpty
        // when the query is empty, and as nothingFound with a query such as ann. The stay-in-touch
        // choices are built from the chosen contact's reminder.
        binder.bind(contactsFeature to view using { state ->
            ContactsView.ViewModel(
                filter = state.filter,
                items = state.contacts.map { ContactItem(it) } + if (state.isLoadingMore) listOf(ProgressBarItem()) else emptyList(),
                query = state.searchQuery,
                isLoading = state.isLoading,
                isLoadingMore = state.isLoadingMore,
                isSearchVisible = state.isSearchVisible,
                isEmpty = !state.isLoading && state.contacts.isEmpty() && state.searchQuery.isEmpty(),
                nothingFound = !state.isLoading && state.contacts.isEmpty() && state.searchQuery.isNotEmpty(),
                contactTypesVisible = state.contactTypesVisible,
                areAllDataLoaded = state.areAllDataLoaded,
                shareViaPromotionVisible = state.shareViaPromotionVisible,
                reminderValuesVisible = state.reminderValuesVisible,
                reminderValues = remindPeriodTypeItems(state.chosenContact?.reminder),
                error = state.error
            )
        })

        // This when has no else, so each UiEvent kind needs a wish. The same events also reach the
        // analytics binding below.
        binder.bind(view to contactsFeature using { event ->
            when (event) {
                // The add button shows the contact type choices; the type picked arrives later as
                // ContactTypeChosen.
                ContactsView.UiEvent.AddNewContactClicked -> ContactsFeature.Wish.ShowContactTypes
                ContactsView.UiEvent.FilterClicked -> ContactsFeature.Wish.ShowFilter
                // Reloading starts again from page 1 with the current filter and query.
                ContactsView.UiEvent.ReloadContactsRequested -> ContactsFeature.Wish.LoadContacts
                ContactsView.UiEvent.LoadMoreContactsRequested -> ContactsFeature.Wish.LoadMoreContacts
                ContactsView.UiEvent.ShowSearchClicked -> ContactsFeature.Wish.ShowSearch
                // Hiding the search clears the query and reloads the full list.
                ContactsView.UiEvent.HideSearchClicked -> ContactsFeature.Wish.HideSearch
                ContactsView.UiEvent.ContactTypesHidden -> ContactsFeature.Wish.HideContactTypes
                // Hiding the choices keeps the chosen contact in the feature's state.
                ContactsView.UiEvent.StayInTouchValuesHidden -> ContactsFeature.Wish.HideStayInTouchValues
                // The promotion itself is opened as navigation, through the ShareViaPromotionShown
                // news.
                ContactsView.UiEvent.ShareViaPromotionClicked -> ContactsFeature.Wish.ShowShareViaPromotion
                is ContactsView.UiEvent.ContactClicked -> ContactsFeature.Wish.ShowContact(event.contactId)
                is ContactsView.UiEvent.ContactTypeChosen -> ContactsFeature.Wish.AddContact(event.type)
                is ContactsView.UiEvent.SearchContactsClicked -> ContactsFeature.Wish.SearchContacts(event.query)
                is ContactsView.UiEvent.ContactFavoriteClicked -> ContactsFeature.Wish.ChangeContactImportance(event.contact)
                is ContactsView.UiEvent.ContactStayInTouchClicked -> ContactsFeature.Wish.ShowStayInTouchValues(event.contact)
                is ContactsView.UiEvent.StayInTouchChanged -> ContactsFeature.Wish.ChangeStayInTouch(event.period, event.date)
                is ContactsView.UiEvent.CardScannerClicked -> ContactsFeature.Wish.ScanBusinessCard(event.registryOwner)
            }
        })

        // Only a search sends an analytics event; every other view event maps to null and sends
        // nothing.
        binder.bind(view to analytics using { event ->
            when (event) {
                is ContactsView.UiEvent.SearchContactsClicked -> AnalyticsEvent.SearchContacts
                else -> null
            }
        })
    }
}

/**
 * The stay-in-touch choices for a contact's reminder, the one its period matches marked; Reset
 * and Remove are offered only when the contact has a reminder.
 */
internal fun remindPeriodTypeItems(reminder: ReminderEntity?): List<RemindPeriodTypeItem> =
    listOf(
        RemindPeriodTypeItem(RemindPeriodType.Weekly, reminder?.periodType == RemindPeriodType.Weekly),
        RemindPeriodTypeItem(RemindPeriodType.Monthly, reminder?.periodType == RemindPeriodType.Monthly),
        RemindPeriodTypeItem(RemindPeriodType.Quarterly, reminder?.periodType == RemindPeriodType.Quarterly),
        RemindPeriodTypeItem(RemindPeriodType.Annually, reminder?.periodType == RemindPeriodType.Annually),
        RemindPeriodTypeItem(RemindPeriodType.Custom, reminder?.periodType == RemindPeriodType.Custom, reminder?.period ?: 0)
    ) + if (reminder != null) {
        // Reset and Remove are never marked as chosen. With a reminder the list has seven items;
        // without one it has five, none marked, and Custom then carries 0.
        listOf(RemindPeriodTypeItem(RemindPeriodType.Reset, false), RemindPeriodTypeItem(RemindPeriodType.Remove, false))
    } else emptyList()
