/*
 * Lists the navigation events the edit deal data fields screen can emit: going back or saving the
 * fields.
 */
package com.prilelin.client.features.editdealdatafields

import com.prilelin.client.common.navigation.NavigationEvent

sealed class EditDealDataFieldsNavigationEvent : NavigationEvent {
    object BackClicked : EditDealDataFieldsNavigationEvent()
    object SaveFieldsClicked : EditDealDataFieldsNavigationEvent()
}
