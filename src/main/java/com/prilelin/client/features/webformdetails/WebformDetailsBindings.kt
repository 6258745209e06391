/*
 * Connects the webform details feature to its view, the shared event bus and the navigation
 * coordinator, with every binding tied to the given lifecycle owner. The init block links the
 * non-view parts as soon as the object is built. Shared events that arrive under inEventId trigger
 * a reload of responses, and the feature's news becomes either an outgoing shared event tagged
 * with outEventId or a navigation event. setup must then be called with the view to turn state
 * into view models and UI events into wishes. Any news that a mapping turns into null is not
 * forwarded.
 */
package com.prilelin.client.features.webformdetails

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.UpdateWebformSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.features.webformdetails.WebformDetailsFeature.News

class WebformDetailsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: WebformDetailsFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    outEventId: String,
    coordinator: Coordinator
) : AndroidBindings<WebformDetailsView>(lifecycleOwner) {

    init {
        // Only UpdateWebformSharedEvent is handled, and it reloads the responses. Other event
        // types under this id are ignored.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is UpdateWebformSharedEvent -> feature.accept(WebformDetailsFeature.Wish.LoadWebformResponses)
            }
        }

        // Only WebformResponsesUpdated leaves this screen as a shared event. It carries
        // outEventId, the id given by whoever created the screen.
        binder.bind(feature.news to sharedFeature using { news: News ->
            when (news) {
                News.WebformResponsesUpdated -> UpdateWebformSharedEvent(eventId = outEventId)
                else -> null
            }
        })

        binder.bind(feature.news to coordinator using { news: News ->
            when (news) {
                News.BackClicked -> WebformDetailsNavigationEvent.BackClicked
                is News.WebformRespondClicked -> WebformDetailsNavigationEvent.WebformRespondClicked(
                    webform = news.webform,
                    responses = news.responses,
                    respond = news.respond,
                    outEventId = inEventId
                )
                else -> null
            }
        })
    }

    override fun setup(view: WebformDetailsView) {
        // Rebuilt on every state change. The response list gets a trailing ShowMore item while not
        // all data is loaded, so 3 responses with areAllDataLoaded false give 4 items, with
        // ShowMore last. statuses is empty when the webform has no details.
        binder.bind(feature to view using { state: WebformDetailsFeature.State ->
            WebformDetailsView.ViewModel(
                webform = state.webform,
                reports = state.reports,
                responses = state.responses.map { WebformDetailsView.WebformResponseItem(it) } +
                    if (!state.areAllDataLoaded) listOf(WebformDetailsView.ShowMoreWebformResponseItem) else listOf(),
                notificationsEnabled = state.notificationsEnabled,
                notificationsButtonEnabled = state.notificationsButtonEnabled,
                isLoading = state.isLoading,
                isLoadingMore = state.isLoadingMore,
                statuses = state.webform.details?.statusOptions ?: listOf(),
                users = state.users,
                statusesVisible = state.statusesVisible,
                usersVisible = state.usersVisible,
                linkCopiedMessageVisible = state.linkCopiedMessageVisible,
                error = state.error
            )
        })

        // Each UI event maps to exactly one wish. The when is used as a value with no else, so
        // every event type must have a branch.
        binder.bind(view to feature using { event: WebformDetailsView.UiEvent ->
            when (event) {
                WebformDetailsView.UiEvent.BackClicked -> WebformDetailsFeature.Wish.NavigateBack
                WebformDetailsView.UiEvent.CopyWebformLinkClicked -> WebformDetailsFeature.Wish.CopyWebformLink
                WebformDetailsView.UiEvent.ChangeNotificationsClicked -> WebformDetailsFeature.Wish.ChangeNotifications
                is WebformDetailsView.UiEvent.RespondClicked -> WebformDetailsFeature.Wish.ShowWebformResponse(event.respond)
                is WebformDetailsView.UiEvent.RespondStatusClicked -> WebformDetailsFeature.Wish.ShowStatuses(event.respond)
                WebformDetailsView.UiEvent.StatusCanceled -> WebformDetailsFeature.Wish.HideStatuses
                is WebformDetailsView.UiEvent.StatusChanged -> WebformDetailsFeature.Wish.ChangeStatus(event.status)
                is WebformDetailsView.UiEvent.RespondAssignedToClicked -> WebformDetailsFeature.Wish.ShowUsers(event.respond)
                WebformDetailsView.UiEvent.AssignedToCanceled -> WebformDetailsFeature.Wish.HideUsers
                is WebformDetailsView.UiEvent.AssignedToChanged -> WebformDetailsFeature.Wish.ChangeAssignedTo(event.user)
                WebformDetailsView.UiEvent.MoreResponsesRequested -> WebformDetailsFeature.Wish.LoadMoreWebformResponses
            }
        })
    }
}
