/*
 * Connects the daily alert notifications feature to its view, the coordinator, analytics and the
 * shared feature through an MVICore binder built over the given lifecycle owner. The init block
 * sends feature news outward. A back press becomes a navigation event, a daily alert toggle
 * becomes an analytics event, and a settings update is passed on as a shared event when an
 * outEventId is present. setup must then be called with the view to map state to view models and
 * UI events to wishes.
 */
package com.prilelin.client.features.notifications.dailyalert

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.UpdateNotificationSettingsSharedEvent
import com.prilelin.client.domain.entities.NotificationType

class DailyAlertNotificationsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: DailyAlertNotificationsFeature,
    analyticsSender: AnalyticsSender,
    sharedFeature: SharedFeature,
    outEventId: String?,
    coordinator: Coordinator
) : AndroidBindings<DailyAlertNotificationsView>(lifecycleOwner) {


    /**
     * News bindings are made at construction, before any view exists. Each consumer gets its own
     * binding over the same news stream.
     */
    init {
        binder.bind(
            (
                feature.news to coordinator
            ).using { news: DailyAlertNotificationsFeature.News ->
                when (news) {
                    // The lambda returns null for any other news, and the binder does not forward
                    // nulls. Only BackClicked reaches the coordinator.
                    DailyAlertNotificationsFeature.News.BackClicked -> {
                        DailyAlertNotificationsNavigationEvent.BackClicked
                    }
                    else -> null
                }
            }
        )
        binder.bind(
            (
                feature.news to analyticsSender
            ).using { news: DailyAlertNotificationsFeature.News ->
                when (news) {
                    is DailyAlertNotificationsFeature.News.DailyAlertChanged -> {
                        // The type is the string form of NotificationType.DailyAlert, and enabled
                        // carries the toggle's new value.
                        AnalyticsEvent.NotificationToggle(
                            type = NotificationType.DailyAlert.toString(),
                            enabled = news.value
                        )
                    }
                    else -> null
                }
            }
        )
        binder.bind(
            (
                feature.news to sharedFeature
            ).using { news: DailyAlertNotificationsFeature.News ->
                when {
                    // With a null outEventId this news is dropped. With an id of "abc", the shared
                    // feature receives UpdateNotificationSettingsSharedEvent("abc"). The smart
                    // cast holds because outEventId is a constructor value that never changes.
                    news is DailyAlertNotificationsFeature.News.NotificationSettingsUpdated && outEventId != null -> {
                        UpdateNotificationSettingsSharedEvent(outEventId)
                    }
                    else -> null
                }
            }
        )
    }

    /**
     * Called by the fragment in onCreate. It adds two view-facing bindings to the same binder that
     * already holds the news bindings.
     */
    override fun setup(view: DailyAlertNotificationsView) {
        binder.bind(
            (
                feature to view
            ).using { state: DailyAlertNotificationsFeature.State ->
                DailyAlertNotificationsView.ViewModel(
                    dailyAlert = state.notificationSettings?.dailyAlert ?: false,
                    dailyAlertTime = state.notificationSettings?.dailyAlertTime ?: "",
                    dailyAlertWorkdays = state.notificationSettings?.dailyAlertWorkdays
                        ?: emptyList(),
                    dailyAlertWorkdaysVisible = state.dailyAlertWorkdaysVisible,
                    dailyTimeVisible = state.dailyTimeVisible,
                    isLoading = state.isLoading,
                    error = state.error
                )
            }
        )

        // The when has no else branch and is used as a value, so it must cover every UiEvent. The
        // time, never, day and checked payloads pass through to the matching wishes unchanged.
        binder.bind(view to feature using { uiEvent: DailyAlertNotificationsView.UiEvent ->
            when (uiEvent) {
                DailyAlertNotificationsView.UiEvent.BackClicked ->
                    DailyAlertNotificationsFeature.Wish.NavigateBack
                DailyAlertNotificationsView.UiEvent.NotificationDailyTimeClicked ->
                    DailyAlertNotificationsFeature.Wish.ShowDailyAlertTime
                is DailyAlertNotificationsView.UiEvent.NotificationDailyTimeChanged ->
                    DailyAlertNotificationsFeature.Wish.ChangeDailyAlertTime(uiEvent.time, uiEvent.never)
                DailyAlertNotificationsView.UiEvent.NotificationDailyTimeHidden ->
                    DailyAlertNotificationsFeature.Wish.HideDailyAlertTime
                DailyAlertNotificationsView.UiEvent.DailyAlertWorkdaysClicked ->
                    DailyAlertNotificationsFeature.Wish.ShowDailyAlertWorkdays

                is DailyAlertNotificationsView.UiEvent.DailyAlertWorkdaysChanged ->
                    DailyAlertNotificationsFeature.Wish.ChangeDailyAlertWorkdays(uiEvent.day, uiEvent.checked)
                DailyAlertNotificationsView.UiEvent.DailyAlertWorkdaysHidden ->
                    DailyAlertNotificationsFeature.Wish.HideDailyAlertWorkdays
            }
        })

    }

}
