/*
 * Navigation events of the deal chooser: a bare BackClicked, or DealsChosen carrying the chosen
 * deals.
 */
package com.prilelin.client.features.choosedeals

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.DealEntity

sealed class ChooseDealsNavigationEvent : NavigationEvent {

    object BackClicked : ChooseDealsNavigationEvent()

    class DealsChosen(val deals: List<DealEntity>) : ChooseDealsNavigationEvent()
}
