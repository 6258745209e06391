/*
 * Sealed navigation events from the webform response details screen, so a `when` over them can be
 * exhaustive.
 */
package com.prilelin.client.features.webformrespond.page

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.ContactEntity

sealed class WebformRespondDetailsNavigationEvent : NavigationEvent {
    /**
     * Carries the clicked contact entity for the navigation handler.
     */
    data class ContactClicked(val contact: ContactEntity) : WebformRespondDetailsNavigationEvent()
}
