/*
 * Defines sign-up's two navigation events as singleton objects under one sealed type.
 */
package com.prilelin.client.features.signup

import com.prilelin.client.common.navigation.NavigationEvent

sealed class SignUpNavigationEvent : NavigationEvent {
    object SignInClicked : SignUpNavigationEvent()
    object UserSignedUp : SignUpNavigationEvent()
}
