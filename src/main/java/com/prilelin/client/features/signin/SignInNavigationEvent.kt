package com.prilelin.client.features.signin

import com.prilelin.client.common.navigation.NavigationEvent

/**
 * Holds the closed set of sign-in navigation events, each a data-less singleton object.
 */
sealed class SignInNavigationEvent : NavigationEvent {
    object OnboardingShown : SignInNavigationEvent()
    object SignUpClicked : SignInNavigationEvent()
    object ResetPasswordClicked : SignInNavigationEvent()
    object UserSignedIn : SignInNavigationEvent()
}
