/*
 * Publishes the screens to display by handing each subscriber to a NimbleRouter, and declares the
 * main flow's navigation events as one sealed family. The router reference is the only state held
 * here.
 */
package com.prilelin.client.common.navigation

import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.NotificationType
import io.reactivex.ObservableSource
import io.reactivex.Observer

class MainCoordinator(
    private val router: NimbleRouter,
) : Coordinator, ObservableSource<NimbleScreen> {

    // Screens to show are published by the router
    override fun subscribe(observer: Observer<in NimbleScreen>) {
        // No subscriber list is kept here, so each subscription lives entirely on the router.
        router.subscribe(observer)
    }

    /**
     * Because the class is sealed, a when over these events can be exhaustive without an else
     * branch, so adding an event forces every such when to change.
     */
    sealed class MainNavigationEvent : NavigationEvent {
        data class ContactsShown(val vCardUri: String? = null) : MainNavigationEvent()
        data class ContactShown(val contactId: String) : MainNavigationEvent()
        data object AgendaShown : MainNavigationEvent()
        data object TasksShown : MainNavigationEvent()
        data object DealsShown : MainNavigationEvent()
        data object SignInShown : MainNavigationEvent()
        data object MoreFeaturesShown : MainNavigationEvent()
        data object SettingsShown : MainNavigationEvent()
        /**
         * responseId is nullable but has no default, so callers must pass null explicitly.
         */
        data class WebformShown(val webformId: String, val responseId: String?) :
            MainNavigationEvent()

        data object WebformsShown : MainNavigationEvent()
        data class ActivityShown(
            val activityId: String,
            val activityType: ActivityType,
            val notificationType: NotificationType,
        ) : MainNavigationEvent()

        data object WorkflowLeadsShown : MainNavigationEvent()
        data class EmailTrackingShown(val messageId: String?) : MainNavigationEvent()
        data class MessageTrackingShown(val trackedId: String, val messageSubject: String) :
            MainNavigationEvent()

        data class LiveProfileShown(val link: String) : MainNavigationEvent()
    }

}
