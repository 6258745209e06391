/*
 * Connects the webform response details screen to its feature, to shared app events and to
 * navigation. In init, the feature's news feeds two outputs: a response update becomes a shared
 * event when an id was given, and a contact click becomes a navigation event. Once setup receives
 * the view, feature state is turned into the view's model and every view event is turned into a
 * feature wish. Mappers return null for news they ignore, so the binder passes nothing on for
 * those.
 */
package com.prilelin.client.features.webformrespond.page

import androidx.lifecycle.LifecycleOwner

import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.platform.recyclerview.adapters.HeterogeneousAdapter
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.UpdateWebformSharedEvent
import com.prilelin.client.domain.entities.ContactEntity
import com.prilelin.client.domain.entities.RelatedContactEntity

class WebformRespondDetailsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: WebformRespondDetailsFeature,
    sharedFeature: SharedFeature,
    outEventId: String?,
    coordinator: Coordinator
) : AndroidBindings<WebformRespondDetailsView>(lifecycleOwner) {

    init {
        // A RespondUpdated news reaches sharedFeature only when the screen was opened with an
        // outEventId. Every other news item maps to null and emits nothing.
        binder.bind(feature.news to sharedFeature using { news: WebformRespondDetailsFeature.News ->
            when (news) {
                is WebformRespondDetailsFeature.News.RespondUpdated -> {
                    if (outEventId != null) UpdateWebformSharedEvent(outEventId) else null
                }
                else -> null
            }
        })

        // The same news stream is read a second time here. Only ContactClicked produces a
        // navigation event, and it carries the clicked contact to the coordinator.
        binder.bind(feature.news to coordinator using { news: WebformRespondDetailsFeature.News ->
            when (news) {
                is WebformRespondDetailsFeature.News.ContactClicked -> WebformRespondDetailsNavigationEvent.ContactClicked(news.contact)
                else -> null
            }
        })
    }

    override fun setup(view: WebformRespondDetailsView) {
        // The item list is built as one row per response value, followed by the assignee row and
        // then the status row. With two values, assignee and status are items three and four. A
        // field's label falls back to its fieldName, and a null value shows as "<empty>". The flag
        // after suggestedContacts is true when the webform is not completely configured.
        binder.bind(feature to view using { it: WebformRespondDetailsFeature.State ->
            WebformRespondDetailsView.ViewModel(
                it.respond.receivedAt,
                it.respond.responseValues
                    .map { r -> RespondFieldValueItem(r.field.fieldDefinition.iconId, r.field.fieldDefinition.label ?: r.field.fieldDefinition.fieldName, r.value ?: "<empty>") } +
                    listOf<HeterogeneousAdapter.Item>(RespondAssigneeItem(it.respond.assignee), RespondStatusItem(it.respond.status)),
                it.respond.linkedContact,
                it.webform.details?.statusOptions ?: listOf(),
                it.users,
                it.existingContacts.map { contact -> RelatedContactEntity(contact) },
                it.searchQuery,
                it.suggestedContacts,
                !it.webform.isCompletelyConfigured,
                it.statusesVisible,
                it.usersVisible,
                it.isLoading,
                it.error
            )
        })

        // Each UiEvent type maps to exactly one wish. The contact events turn the row back into a
        // ContactEntity through the contact extension below, and a null row id becomes an empty
        // string.
        binder.bind(view to feature using { uiEvent: WebformRespondDetailsView.UiEvent ->
            when (uiEvent) {
                is WebformRespondDetailsView.UiEvent.AssignedToClicked -> WebformRespondDetailsFeature.Wish.ShowUsers
                is WebformRespondDetailsView.UiEvent.AssignedToCanceled -> WebformRespondDetailsFeature.Wish.HideUsers
                is WebformRespondDetailsView.UiEvent.AssignedToChanged -> WebformRespondDetailsFeature.Wish.ChangeAssignedTo(uiEvent.user)
                is WebformRespondDetailsView.UiEvent.StatusClicked -> WebformRespondDetailsFeature.Wish.ShowStatuses
                is WebformRespondDetailsView.UiEvent.StatusCanceled -> WebformRespondDetailsFeature.Wish.HideStatuses
                is WebformRespondDetailsView.UiEvent.SearchQueryChanged -> WebformRespondDetailsFeature.Wish.ChangeSearchQuery(uiEvent.query)
                is WebformRespondDetailsView.UiEvent.CreateContactClicked -> WebformRespondDetailsFeature.Wish.CreateContact
                is WebformRespondDetailsView.UiEvent.StatusChanged -> WebformRespondDetailsFeature.Wish.ChangeStatus(uiEvent.status)
                is WebformRespondDetailsView.UiEvent.ContactClicked -> WebformRespondDetailsFeature.Wish.ShowContact(uiEvent.contact.contact)
                is WebformRespondDetailsView.UiEvent.LinkContactClicked -> WebformRespondDetailsFeature.Wish.LinkContact(uiEvent.contact.contact)
                is WebformRespondDetailsView.UiEvent.UnlinkContactClicked -> WebformRespondDetailsFeature.Wish.UnlinkContact(uiEvent.contact.contact)
            }
        })
    }
}

/**
 * The contact a row stands for, as the feature's wishes take it; they use its id.
 */
private val RelatedContactEntity.contact: ContactEntity
    get() = ContactEntity(id = id.orEmpty(), name = name, avatarUrl = avatarUrl, recordType = contactType)
