/*
 * Connects the tracking-history feature to its view, the shared feature and the navigation
 * coordinator through a binder tied to the lifecycle owner. News bindings are created once in
 * init, while the state-to-view and view-to-feature bindings are created in setup when a view is
 * attached. A mapper lambda that returns null emits nothing for that item, so each target receives
 * only the news that concerns it.
 */
package com.prilelin.client.features.trackinghistory

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.UpdateUnreadNotificationsSharedEvent

class TrackingHistoryBindings(
  lifecycleOwner: LifecycleOwner,
  private val feature: TrackingHistoryFeature,
  sharedFeature: SharedFeature,
  outEventId: String?,
  coordinator: Coordinator
) : AndroidBindings<TrackingHistoryView>(lifecycleOwner) {

  init {
    // Only NotificationAsReadMarked with a non-null outEventId becomes an unread-notifications
    // update for that id; any other news, or a null id, maps to null.
    binder.bind(feature.news to sharedFeature using { news: TrackingHistoryFeature.News ->
      if (news == TrackingHistoryFeature.News.NotificationAsReadMarked && outEventId != null) {
        UpdateUnreadNotificationsSharedEvent(outEventId)
      } else {
        null
      }
    })

    // Back and show-message news become navigation events; NotificationAsReadMarked is left to the
    // shared-feature binding above and yields null here.
    binder.bind(feature.news to coordinator using { news: TrackingHistoryFeature.News ->
      when (news) {
        TrackingHistoryFeature.News.BackClicked -> TrackingHistoryNavigationEvent.BackClicked
        is TrackingHistoryFeature.News.ShowMessageClicked -> TrackingHistoryNavigationEvent.ShowMessageClicked(news.message, news.contact)
        TrackingHistoryFeature.News.NotificationAsReadMarked -> null
      }
    })
  }

  override fun setup(view: TrackingHistoryView) {
    // Each new state is rebuilt into a fresh view model, with every tracking event wrapped in its
    // own item.
    binder.bind(feature to view using { state: TrackingHistoryFeature.State ->
      TrackingHistoryView.ViewModel(
        items = state.trackingEvents.map { TrackingHistoryView.TrackingEventItem(it) },
        messageSubject = state.messageSubject,
        messageLoaded = state.message != null,
        mutePeriodVisible = state.mutePeriodVisible,
        isMuted = state.isThreadMuted,
        optionsMenuVisible = state.optionsMenuVisible,
        optionsMenuButtonVisible = state.messageId?.isNotEmpty() == true,
        isLoading = state.isLoading,
        error = state.error
      )
    })

    // Maps each UI event one-to-one onto a feature wish; only MutePeriodChanged carries data, its
    // period.
    binder.bind(view to feature using { uiEvent: TrackingHistoryView.UiEvent ->
      when (uiEvent) {
        TrackingHistoryView.UiEvent.BackClicked -> TrackingHistoryFeature.Wish.NavigateBack
        TrackingHistoryView.UiEvent.OptionsMenuClicked -> TrackingHistoryFeature.Wish.ShowOptionsMenu
        TrackingHistoryView.UiEvent.OptionsMenuCanceled -> TrackingHistoryFeature.Wish.HideOptionsMenu
        TrackingHistoryView.UiEvent.MuteClicked -> TrackingHistoryFeature.Wish.MuteThread
        TrackingHistoryView.UiEvent.ShowMessageClicked -> TrackingHistoryFeature.Wish.ShowMessage
        TrackingHistoryView.UiEvent.MutePeriodHidden -> TrackingHistoryFeature.Wish.HideMutePeriod
        is TrackingHistoryView.UiEvent.MutePeriodChanged -> TrackingHistoryFeature.Wish.ChangeMutePeriod(uiEvent.period)
      }
    })
  }
}
