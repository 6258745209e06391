/*
 * Connects ActivityNotificationsFeature to the rest of the app and to its view through MVICore
 * bindings. At construction, the feature's news stream goes to three consumers: the coordinator
 * for back navigation, the analytics sender for alert toggles, and the shared feature for settings
 * updates. Once setup receives the view, feature state is mapped to a view model and UI events are
 * mapped to wishes.
 */
package com.prilelin.client.features.notifications.activity

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.UpdateNotificationSettingsSharedEvent
import com.prilelin.client.domain.entities.NotificationType

/**
 * Only the shared-feature binding uses outEventId, and a null value stops the settings update
 * event from being sent.
 */
class ActivityNotificationsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: ActivityNotificationsFeature,
    analyticsSender: AnalyticsSender,
    sharedFeature: SharedFeature,
    outEventId: String?,
    coordinator: Coordinator
) : AndroidBindings<ActivityNotificationsView>(lifecycleOwner) {
    init {
        // Only BackClicked news becomes a navigation event; every other news item maps to null and
        // does not reach the coordinator.
        binder.bind(feature.news to coordinator using { news: ActivityNotificationsFeature.News ->
            return@using when (news) {
                ActivityNotificationsFeature.News.BackClicked -> ActivityNotificationsNavigationEvent.BackClicked
                else -> null
            }
        })
        // Each of the four alert-change news items becomes a NotificationToggle with the matching
        // NotificationType name and its enabled flag. For example, CallAlertChanged with enabled =
        // true yields NotificationToggle(Call's string, true).
        binder.bind(feature.news to analyticsSender using { news: ActivityNotificationsFeature.News ->
            when (news) {
                is ActivityNotificationsFeature.News.CallAlertChanged -> AnalyticsEvent.NotificationToggle(NotificationType.Call.toString(), news.enabled)
                is ActivityNotificationsFeature.News.CustomActivityAlertChanged -> AnalyticsEvent.NotificationToggle(NotificationType.Activity.toString(), news.enabled)
                is ActivityNotificationsFeature.News.BeforeMeetingAlertChanged -> AnalyticsEvent.NotificationToggle(NotificationType.Event.toString(), news.enabled)
                is ActivityNotificationsFeature.News.FollowUpAfterEventsAlertChanged -> AnalyticsEvent.NotificationToggle(NotificationType.FollowUp.toString(), news.enabled)
                else -> null
            }
        })
        binder.bind(feature.news to sharedFeature using { news: ActivityNotificationsFeature.News ->
            when (news) {
                is ActivityNotificationsFeature.News.NotificationSettingsUpdated -> outEventId?.let {
                    UpdateNotificationSettingsSharedEvent(it)
                }
                else -> null
            }
        })
    }

    override fun setup(view: ActivityNotificationsView) {
        binder.bind(feature to view using { state: ActivityNotificationsFeature.State ->
            val notificationSettings = state.notificationSettings
            ActivityNotificationsView.ViewModel(
                activityAlertBefore = notificationSettings?.activityAlertBefore ?: false,
                eventAlertTimeBefore = notificationSettings?.eventAlertTimeBefore ?: "",
                callAlertTimeBefore = notificationSettings?.callAlertTimeBefore ?: "",
                activityAlertTimeBefore = notificationSettings?.activityAlertTimeBefore ?: "",
                followUpAfterEventAlert = notificationSettings?.followUpAfterEventAlert ?: false,
                alertTimeBeforeVisible = state.alertTimeBeforeVisible,
                isLoading = state.isLoading,
                error = state.error
            )
        })

        // The when has no else branch, so adding a UiEvent subtype stops compilation until it is
        // mapped to a wish here.
        binder.bind(view to feature using { uiEvent: ActivityNotificationsView.UiEvent ->
            return@using when (uiEvent) {
                ActivityNotificationsView.UiEvent.BackClicked -> ActivityNotificationsFeature.Wish.NavigateBack
                is ActivityNotificationsView.UiEvent.NotificationTimeBeforeClicked -> ActivityNotificationsFeature.Wish.ShowAlertTimeBefore(uiEvent.type)
                is ActivityNotificationsView.UiEvent.NotificationTimeBeforeChanged -> ActivityNotificationsFeature.Wish.ChangeAlertTimeBefore(uiEvent.type)
                ActivityNotificationsView.UiEvent.NotificationTimeBeforeHidden -> ActivityNotificationsFeature.Wish.HideAlertTimeBefore
                is ActivityNotificationsView.UiEvent.FollowUpAfterEventsAlertChanged -> ActivityNotificationsFeature.Wish.ChangeFollowUpAfterEventsAlert(uiEvent.value)
            }
        })
    }
}
