/*
 * Connects TaskNotificationsFeature to its consumers. The constructor fans the feature's news out
 * to the coordinator, analytics and the shared feature, and setup later links the feature's state
 * and the view's UI events in both directions. Every mapper returns null for inputs it does not
 * handle, and the binder does not deliver null results. All bindings follow the lifecycleOwner
 * passed to AndroidBindings, and setup must be called with the view before the screen can render
 * or send wishes.
 */
package com.prilelin.client.features.notifications.task

import androidx.lifecycle.LifecycleOwner
import com.badoo.binder.using
import com.badoo.mvicore.android.AndroidBindings
import com.prilelin.client.analytics.AnalyticsEvent
import com.prilelin.client.analytics.AnalyticsSender
import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.sharedfeature.SharedFeature
import com.prilelin.client.common.sharedfeature.events.UpdateNotificationSettingsSharedEvent
import com.prilelin.client.domain.entities.NotificationType
import com.prilelin.client.features.notifications.task.TaskNotificationsFeature.News
import com.prilelin.client.features.notifications.task.TaskNotificationsFeature.Wish
import com.prilelin.client.features.notifications.task.TaskNotificationsView.UiEvent

class TaskNotificationsBindings(
    lifecycleOwner: LifecycleOwner,
    private val feature: TaskNotificationsFeature,
    analyticsSender: AnalyticsSender,
    sharedFeature: SharedFeature,
    outEventId: String?,
    coordinator: Coordinator
) : AndroidBindings<TaskNotificationsView>(lifecycleOwner) {

    init {
        // Only BackClicked news becomes navigation; all other news maps to null and never reaches
        // the coordinator.
        binder.bind(
            feature.news to coordinator using { news: News ->
                when (news) {
                    News.BackClicked ->
                        TaskNotificationsNavigationEvent.BackClicked
                    else -> null
                }
            }
        )

        // Each handled toggle is reported with the NotificationType name and the news value, so a
        // due-time change and an assignee change are logged as separate types.
        binder.bind(
            feature.news to analyticsSender using { news: News ->
                when (news) {
                    is News.DueTaskAlertTimeChanged ->
                        AnalyticsEvent.NotificationToggle(
                            NotificationType.TaskDue.toString(),
                            news.value
                        )
                    is News.AssigneeChangeAlertChanged ->
                        AnalyticsEvent.NotificationToggle(
                            NotificationType.TaskAssignee.toString(),
                            news.value
                        )
                    else -> null
                }
            })

        // The shared event is emitted only when outEventId is non-null; with a null id, settings
        // updates produce nothing here.
        binder.bind(
            feature.news to sharedFeature using { news: News ->
                when (news) {
                    is News.NotificationSettingsUpdated ->
                        outEventId?.let { UpdateNotificationSettingsSharedEvent(it) }
                    else -> null
                }
            }
        )
    }

    /**
     * Missing notificationSettings still renders: both toggles fall back to false and the due time
     * to an empty string, while loading and error pass straight through from the state.
     */
    override fun setup(view: TaskNotificationsView) {
        binder.bind(
            feature to view using { state: TaskNotificationsFeature.State ->
                TaskNotificationsView.ViewModel(
                    dueTaskAlert = state.notificationSettings?.dueTaskAlert ?: false,
                    dueTaskAlertTime = state.notificationSettings?.dueTaskAlertTime.orEmpty(),
                    alertDueTaskTimeVisible = state.alertDueTaskTimeVisible,
                    taskAssigneeAlert = state.notificationSettings?.taskAssigneeAlert ?: false,
                    isLoading = state.isLoading,
                    error = state.error
                )
            }
        )

        // The when has no else branch, so the compiler requires a case for every UiEvent; adding a
        // UI event forces a matching Wish here.
        binder.bind(
            view to feature using { event: TaskNotificationsView.UiEvent ->
                when (event) {
                    UiEvent.BackClicked -> Wish.NavigateBack
                    UiEvent.NotificationDueTaskTimeHidden -> Wish.HideDueTaskAlertTime
                    UiEvent.NotificationDueTaskTimeClicked -> Wish.ShowDueTaskAlertTime
                    is UiEvent.NotificationDueTaskTimeChanged ->
                        Wish.ChangeDueTaskAlertTime(time = event.time, never = event.never)
                    is UiEvent.AssigneeChangeAlertChanged ->
                        Wish.ChangeAssigneeChangeAlert(value = event.value)
                }
            }
        )
    }
}
