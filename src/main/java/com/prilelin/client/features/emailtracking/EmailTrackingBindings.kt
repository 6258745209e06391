/*
 * Connects an email-tracking MVICore feature to its view, a navigation coordinator and a shared
 * event bus, all scoped to a LifecycleOwner. The init block binds shared events and feature news
 * once, whether or not a view exists. setup binds state to the view and UI events back to the
 * feature, and runs each time a view is attached. Navigation events built from news carry
 * inEventId, the same id the shared listener is registered under.
 */
package com.prilelin.client.features.emailtracking

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.UpdateUnreadNotificationsSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.features.emailtracking.EmailTrackingFeature.News
import com.prilelin.client.features.emailtracking.EmailTrackingFeature.State
import com.prilelin.client.features.emailtracking.EmailTrackingFeature.Wish
import com.prilelin.client.features.emailtracking.EmailTrackingView.TrackingEventItem
import com.prilelin.client.features.emailtracking.EmailTrackingView.UiEvent
import com.prilelin.client.features.emailtracking.EmailTrackingView.ViewModel

class EmailTrackingBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: EmailTrackingFeature,
    sharedFeature: SharedFeature,
    inEventId: String,
    coordinator: Coordinator
) : AndroidBindings<EmailTrackingView>(lifecycleOwner) {

    init {
        // Only UpdateUnreadNotificationsSharedEvent triggers a reload of unread notifications;
        // every other shared event is ignored.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is UpdateUnreadNotificationsSharedEvent -> feature.accept(Wish.LoadUnreadMessageNotifications)
                else -> {
                }
            }
        }

        binder.bind(feature.news to coordinator using { news: News ->
            when (news) {
                // Each news case maps to exactly one navigation event; MessageTrackingClicked and
                // MessageShown also pass inEventId along.
                News.BackClicked -> EmailTrackingNavigationEvent.BackClicked
                is News.MessageTrackingClicked -> EmailTrackingNavigationEvent.MessageTrackingClicked(
                    news.messageId,
                    news.trackedId,
                    news.messageSubject,
                    inEventId
                )
                is News.MessageShown -> EmailTrackingNavigationEvent.MessageShown(
                    news.messageId,
                    inEventId
                )
            }
        })
    }

    override fun setup(view: EmailTrackingView) {
        // Rebuilds the whole ViewModel on every state emission, wrapping each notification in a
        // TrackingEventItem; the other fields pass through unchanged.
        binder.bind(feature to view using { state: State ->
            val trackingEventItems = state.notifications.map { TrackingEventItem(it) }
            ViewModel(
                trackingEventItems,
                state.singleMessages,
                state.groupMessages,
                state.mutedMessages,
                state.filterVisible,
                state.isLoading,
                state.error
            )
        })

        // Every UI event becomes a wish, including filter open, close and change, so the view gets
        // filter visibility back only through State.filterVisible.
        binder.bind(view to feature using { uiEvent: UiEvent ->
            when (uiEvent) {
                is UiEvent.MessageTrackingEventClicked -> Wish.ShowMessageTrackingEvents(uiEvent.event)
                UiEvent.BackClicked -> Wish.NavigateBack
                UiEvent.FilterClicked -> Wish.ShowFilter
                UiEvent.FilterHidden -> Wish.HideFilter
                is UiEvent.FilterChanged -> Wish.ChangeFilter(uiEvent.type, uiEvent.value)
            }
        })
    }
}
