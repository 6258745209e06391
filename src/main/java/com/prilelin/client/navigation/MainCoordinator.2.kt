package com.prilelin.client.navigation

import com.prilelin.client.common.navigation.Coordinator
import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.ActivityType
import com.prilelin.client.domain.entities.FieldEntity
import com.prilelin.client.domain.entities.NotificationType
import io.reactivex.ObservableSource
import io.reactivex.Observer

// Screen subscriptions are forwarded to the router.
class MainCoordinator(
    private val router: NimbleRouter
) : Coordinator, ObservableSource<NimbleScreen> by router {

    /**
     * Sealed, so a when over these events can be exhaustive without an else branch; adding an
     * event makes every such when fail to compile until it handles the new case.
     */
    sealed class MainNavigationEvent : NavigationEvent {
        data class WebformShown(val webformId: String, val responseId: String?) : MainNavigationEvent()
        data class ActivityShown(val activityId: String, val activityType: ActivityType, val notificationType: NotificationType) : MainNavigationEvent()
        data class ContactShown(val contactId: String) : MainNavigationEvent()
        /**
         * vCardUri defaults to null, so ContactsShown() is valid with no argument.
         */
        data class ContactsShown(val vCardUri: String? = null) : MainNavigationEvent()
        data class EmailTrackingShown(val messageId: String?) : MainNavigationEvent()
        data class MessageTrackingShown(val trackedId: String, val messageId: String?, val messageSubject: String) : MainNavigationEvent()
        data class ScannedContactShown(val scanDataId: String, val fields: Map<String, List<FieldEntity>>) : MainNavigationEvent()
        data class LiveProfileShown(val link: String) : MainNavigationEvent()

        /**
         * Each data object is a single instance, so equality and type checks match alike, and
         * toString prints the plain name.
         */
        data object AgendaShown : MainNavigationEvent()
        data object DealsShown : MainNavigationEvent()
        data object WebformsShown : MainNavigationEvent()
        data object TasksShown : MainNavigationEvent()
        data object SettingsShown : MainNavigationEvent()
        data object MoreFeaturesShown : MainNavigationEvent()
        data object SignInShown : MainNavigationEvent()
        data object WorkflowLeadsShown : MainNavigationEvent()
    }

}
