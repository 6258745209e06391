/*
 * Navigation events that the more-features screen emits to its coordinator. Every case but one is
 * a data object with no payload, so it compares equal by type alone.
 */
package com.prilelin.client.features.morefeatures

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.FieldEntity

sealed class MoreFeaturesNavigationEvent : NavigationEvent {

    data object UserLoggedOut : MoreFeaturesNavigationEvent()

    data object WebformsClicked : MoreFeaturesNavigationEvent()

    data object SettingsClicked : MoreFeaturesNavigationEvent()

    data object ContactsShown : MoreFeaturesNavigationEvent()

    data object DealsShown : MoreFeaturesNavigationEvent()

    data object TasksClicked : MoreFeaturesNavigationEvent()

    data object AgendaShown : MoreFeaturesNavigationEvent()

    data object EmailTrackingClicked : MoreFeaturesNavigationEvent()

    data object WorkflowLeadsShown : MoreFeaturesNavigationEvent()

    data object EditMoreFeaturesClicked : MoreFeaturesNavigationEvent()

    /**
     * The only event with a payload: the scan data id plus the scanned fields grouped under string
     * keys.
     */
    data class ScannedContactShown(val scanDataId: String, val fields: Map<String, List<FieldEntity>>) : MoreFeaturesNavigationEvent()
}
