/*
 * Connects the notifications screen's MVI feature to its view, to navigation, to analytics and to
 * settings-update events from the shared feature. The constructor sets up the feature-side links:
 * a shared-event listener and two subscriptions to the feature's news, one for the coordinator and
 * one for the analytics sender. The view is joined later, in setup, which sends feature state to
 * the view and view events to the feature. The value of inEventId is both the id the listener
 * registers under and the value passed into the navigation events that open sub-screens.
 */
package com.prilelin.client.features.notifications

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.UpdateNotificationSettingsSharedEvent
import com.prilelin.client.common.sharedfeature.setSharedEventListener
import com.prilelin.client.domain.entities.NotificationType

/**
 * AndroidBindings ties the binder's connections to the given lifecycleOwner, so every connection
 * made here depends on the owner's lifecycle.
 */
internal class NotificationsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: NotificationsFeature,
    analyticsSender: AnalyticsSender,
    sharedFeature: SharedFeature,
    inEventId: String,
    coordinator: Coordinator
) : AndroidBindings<NotificationsView>(lifecycleOwner) {

    init {
        // Listens for shared events addressed to inEventId. An
        // UpdateNotificationSettingsSharedEvent makes the feature reload its settings, and any
        // other event type is ignored.
        sharedFeature.setSharedEventListener(inEventId, lifecycleOwner) { _, event ->
            when (event) {
                is UpdateNotificationSettingsSharedEvent -> feature.accept(NotificationsFeature.Wish.LoadNotificationSettings)
            }
        }

        // Turns news into navigation events for the coordinator. The three sub-screen events carry
        // inEventId, the same id the listener above is registered under.
        binder.bind(feature.news to coordinator using {
            when (it) {
                NotificationsFeature.News.BackClicked -> NotificationsNavigationEvent.BackClicked

                NotificationsFeature.News.ActivitiesClicked -> NotificationsNavigationEvent.ActivitiesNotificationsClicked(inEventId)

                NotificationsFeature.News.DailyAlertClicked -> NotificationsNavigationEvent.DailyAlertNotificationsClicked(inEventId)

                NotificationsFeature.News.TasksClicked -> NotificationsNavigationEvent.TasksNotificationsClicked(inEventId)

                else -> null
            }
        })

        // Each alert-toggle news item becomes a NotificationToggle holding the type's string form
        // and the new value. For example, WatchedEmailAlertChanged with value true sends
        // NotificationToggle(NotificationType.WatchedEmail.toString(), true). Any other news maps
        // to null and sends nothing.
        binder.bind(feature.news to analyticsSender using {
            when (it) {
                is NotificationsFeature.News.MessageOpensClicksAlertChanged -> {
                    AnalyticsEvent.NotificationToggle(
                        NotificationType.MessageOpens.toString(),
                        it.value
                    )
                }

                is NotificationsFeature.News.WatchedEmailAlertChanged -> {
                    AnalyticsEvent.NotificationToggle(
                        NotificationType.WatchedEmail.toString(),
                        it.value
                    )
                }
                is NotificationsFeature.News.AssigneeChangeAlertChanged -> {
                    AnalyticsEvent.NotificationToggle(
                        NotificationType.ResponseAssignee.toString(),
                        it.value
                    )
                }
                is NotificationsFeature.News.NewWebFormResponseAlertChanged -> {
                    AnalyticsEvent.NotificationToggle(
                        NotificationType.NewResponse.toString(),
                        it.value
                    )
                }
                else -> null
            }
        })
    }

    /**
     * Called by the fragment in onCreate with its injected view; it connects state and UI events
     * in both directions.
     */
    override fun setup(view: NotificationsView) {
        binder.bind(feature to view using {
            NotificationsView.ViewModel(
                notificationAlert = (it.notificationSettings?.getAnyAlertEnabled()) ?: false,
                messageAlert = (it.notificationSettings?.messageAlert) ?: false,
                watchedEmailAlert = (it.notificationSettings?.watchedEmailAlert) ?: false,
                webformAlert = (it.notificationSettings?.webformAlert) ?: false,
                newResponseAlert = (it.notificationSettings?.newResponseAlert) ?: false,
                activitiesCount = (it.notificationSettings?.getActivitiesCount()) ?: 0,
                dailyAlertCount = (it.notificationSettings?.getDailyAlertCount()) ?: 0,
                taskCount = (it.notificationSettings?.getTaskCount()) ?: 0,
                isLoading = it.isLoading,
                error = it.error
            )
        })

        // Every UiEvent maps to a Wish. This when has no else branch, so a new UiEvent subtype
        // will not compile until a branch is added here.
        binder.bind(view to feature using {
            when (it) {
                NotificationsView.UiEvent.BackClicked -> NotificationsFeature.Wish.NavigateBack

                NotificationsView.UiEvent.ActivitiesClicked -> NotificationsFeature.Wish.ShowActivities

                NotificationsView.UiEvent.DailyAlertClicked -> NotificationsFeature.Wish.ShowDailyAlert

                NotificationsView.UiEvent.TasksClicked -> NotificationsFeature.Wish.ShowTasks

                is NotificationsView.UiEvent.NotificationAlertChanged -> NotificationsFeature.Wish.ChangeNotificationAlert(
                    it.value
                )

                is NotificationsView.UiEvent.MessageAlertChanged -> NotificationsFeature.Wish.ChangeMessageAlert(
                    it.value
                )

                is NotificationsView.UiEvent.WatchedEmailAlertChanged -> NotificationsFeature.Wish.ChangeWatchedEmailAlert(
                    it.value
                )

                is NotificationsView.UiEvent.WebformAlertChanged -> NotificationsFeature.Wish.ChangeWebformAlert(
                    it.value
                )

                is NotificationsView.UiEvent.NewResponseAlertChanged -> NotificationsFeature.Wish.ChangeNewResponseAlert(
                    it.value
                )
            }
        })
    }
}
