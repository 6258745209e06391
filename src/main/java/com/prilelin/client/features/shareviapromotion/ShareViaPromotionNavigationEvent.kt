/*
 * Navigation events for this feature; being sealed, a when over them is exhaustive.
 */
package com.prilelin.client.features.shareviapromotion

import com.prilelin.client.common.navigation.NavigationEvent

sealed class ShareViaPromotionNavigationEvent : NavigationEvent {
  object ScreenClosed : ShareViaPromotionNavigationEvent()
}
