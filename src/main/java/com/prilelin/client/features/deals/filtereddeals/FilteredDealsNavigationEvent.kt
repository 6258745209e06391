/*
 * Defines the navigation events the filtered deals screen can emit: going back, or opening an
 * existing or a new deal together with an outgoing event id.
 */
package com.prilelin.client.features.deals.filtereddeals

import com.prilelin.client.common.navigation.NavigationEvent
import com.prilelin.client.domain.entities.DealEntity
import com.prilelin.client.domain.entities.NewDealEntity

sealed class FilteredDealsNavigationEvent : NavigationEvent {
    object BackClicked : FilteredDealsNavigationEvent()
    class ShowDealClicked(val deal: DealEntity, val outEventId: String) : FilteredDealsNavigationEvent()
    class ShowNewDealClicked(val deal: NewDealEntity, val outEventId: String) : FilteredDealsNavigationEvent()
}
