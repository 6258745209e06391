/*
 * Navigation events for the webform details screen: going back, or opening one response along with
 * its webform, its response list and an optional event id.
 */
package com.prilelin.client.features.webformdetails

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.WebformEntity
import com.prilelin.client.domain.entities.WebformResponseEntity

/**
 * Sealed, so a when over these events can be exhaustive without an else branch.
 */
sealed class WebformDetailsNavigationEvent : NavigationEvent {
    data object BackClicked : WebformDetailsNavigationEvent()

    data class WebformRespondClicked(
        val webform: WebformEntity,
        val responses: List<WebformResponseEntity>,
        val respond: WebformResponseEntity,
        val outEventId: String?
    ) : WebformDetailsNavigationEvent()
}
