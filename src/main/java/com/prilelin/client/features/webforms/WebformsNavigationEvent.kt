/*
 * Navigation events from the webforms screen: opening a chosen webform with an optional response
 * id and an outgoing event id, or going back.
 */
package com.prilelin.client.features.webforms

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.WebformEntity

sealed class WebformsNavigationEvent : NavigationEvent {
    data class WebformClicked(
        val webform: WebformEntity,
        val responseId: String?,
        val outEventId: String
    ) : WebformsNavigationEvent()

    data object BackClicked : WebformsNavigationEvent()
}
