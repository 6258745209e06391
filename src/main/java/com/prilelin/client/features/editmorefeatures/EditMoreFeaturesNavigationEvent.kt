/*
 * Navigation events the bindings send to the coordinator when the feature reports a back or save
 * click.
 */
package com.prilelin.client.features.editmorefeatures

import com.prilelin.client.common.navigation.NavigationEvent

sealed class EditMoreFeaturesNavigationEvent : NavigationEvent {

    data object BackClicked : EditMoreFeaturesNavigationEvent()

    data object SaveClicked : EditMoreFeaturesNavigationEvent()

}
