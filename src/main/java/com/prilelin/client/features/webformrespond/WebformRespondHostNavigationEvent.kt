/*
 * Lists the navigation events the webform-respond host sends; a back click is the only one.
 */
package com.prilelin.client.features.webformrespond

import com.prilelin.client.common.navigation.NavigationEvent

sealed class WebformRespondHostNavigationEvent : NavigationEvent {
    data object BackClicked : WebformRespondHostNavigationEvent()
}
